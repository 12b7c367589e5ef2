/*
 * Provider labelled with the kind KIND and the spied class's fully qualified name plus an optional
 * state. The class argument must not be null.
 */
package de.elveza.contract.provider.spied;

import de.elveza.contract.Provider;

public class SpiedObjectProvider<T> extends Provider<T> {
    public static final String KIND = "spied object";

    private SpiedObjectProvider() {
        this(null, null);
    }

    public SpiedObjectProvider(final Class<T> classToSpyOn, final String state) {
        super(KIND, classToSpyOn.getName(), state);
    }
}
