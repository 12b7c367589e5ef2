/*
 * Hands out variable names that are unique within one Names instance by appending a counter to
 * repeated base names.
 */
package de.elveza.contract.repository.pact.java;

import java.util.HashMap;
import java.util.Map;

public class Names {

    public final Map<String, Integer> namesWithIndices = new HashMap<>();

    public String uniqueName(final String desiredName) {
        // Trailing digits are stripped first. The requests value, value and value2 therefore yield
        // value, value0 and value1, with -1 marking the bare name as taken.
        final var normalizedName = desiredName.replaceFirst("\\d+$", "");
        final Integer currentIndex = namesWithIndices.get(normalizedName);
        if (currentIndex == null) {
            namesWithIndices.put(normalizedName, -1);
            return normalizedName;
        } else {
            final int nextIndex = currentIndex + 1;
            namesWithIndices.put(normalizedName, nextIndex);
            return normalizedName + nextIndex;
        }
    }

}
