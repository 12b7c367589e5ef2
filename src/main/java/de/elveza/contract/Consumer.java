package de.elveza.contract;

import java.util.Objects;

/**
 * The consumer of a pact, known by its name only; its JSON is {"name": ...}.
 */
public final class Consumer {

    public final String name;

    /**
     * Used only through reflection.
     */
    @SuppressWarnings("unused")
    private Consumer() {
        this(null);
    }

    public Consumer(final String name) {
        this.name = name;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof Consumer && Objects.equals(name, ((Consumer) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "Consumer [name=" + name + "]";
    }
}
