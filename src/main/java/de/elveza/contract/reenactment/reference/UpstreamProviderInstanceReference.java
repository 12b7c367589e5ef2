package de.elveza.contract.reenactment.reference;

/**
 * A reference with an index of the upstream pact's provider.
 */
public class UpstreamProviderInstanceReference implements ProviderInstanceReference {

    public final int index;

    public UpstreamProviderInstanceReference(final int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return "UpstreamProviderInstanceReference#" + index;
    }

}
