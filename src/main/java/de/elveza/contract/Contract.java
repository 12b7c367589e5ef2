/*
 * Keeps a read-only copy of a list of pacts; a null list becomes empty, and later changes to the
 * caller's list are not seen here.
 */
package de.elveza.contract;

import static java.util.Collections.emptyList;
import static java.util.Collections.unmodifiableList;
import static java.util.Optional.ofNullable;

import java.util.ArrayList;
import java.util.List;

public class Contract<T> {

    public final List<Pact> pacts;

    @SuppressWarnings("unused")
    private Contract() {
        this(null);
    }

    public Contract(final List<Pact> pacts) {
        this.pacts = unmodifiableList(new ArrayList<>(ofNullable(pacts).orElse(emptyList())));
    }
}
