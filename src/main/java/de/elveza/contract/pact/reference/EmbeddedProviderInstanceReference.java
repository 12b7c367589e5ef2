package de.elveza.contract.pact.reference;

/**
 * A reference with an index of an embedded participant.
 */
public class EmbeddedProviderInstanceReference implements ProviderInstanceReference {

    public final int index;

    public EmbeddedProviderInstanceReference(final int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return "EmbeddedProviderInstanceReference#" + index;
    }

}
