package de.elveza.contract;

import java.util.Objects;

/**
 * The provider of a pact, known by its name only; its JSON is {"name": ...}.
 */
public final class Provider {

    public final String name;

    /**
     * Used only through reflection.
     */
    @SuppressWarnings("unused")
    private Provider() {
        this(null);
    }

    public Provider(final String name) {
        this.name = name;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof Provider && Objects.equals(name, ((Provider) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "Provider [name=" + name + "]";
    }
}
