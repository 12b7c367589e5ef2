/*
 * Value object naming a pact by provider and consumer. Equality and hash use both fields through
 * Objects, which accepts nulls, so instances can serve as map keys for pacts.
 */
package de.elveza.contract.pact;

import de.elveza.contract.Consumer;
import de.elveza.contract.Provider;

import java.util.Objects;

/**
 * Names a pact by its provider and consumer.
 */
public final class PactName {

    public final Provider provider;
    public final Consumer consumer;

    /**
     * Used only through reflection.
     */
    @SuppressWarnings("unused")
    private PactName() {
        // Delegates with nulls, so an instance created by reflection starts with both fields null.
        this(null, null);
    }

    public PactName(final Provider provider, final Consumer consumer) {
        this.provider = provider;
        this.consumer = consumer;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof PactName && Objects.equals(provider, ((PactName) obj).provider)
                && Objects.equals(consumer, ((PactName) obj).consumer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(provider, consumer);
    }

    @Override
    public String toString() {
        return "PactName [provider=" + provider + ", consumer=" + consumer + "]";
    }
}
