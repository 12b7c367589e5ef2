package de.elveza.contract.pact.reference;

/**
 * A self-reference equals a reference to the pact's provider.
 */
public class ProviderInstanceSelfReference implements ProviderInstanceReference {

    @Override
    public String toString() {
        return "ProviderInstanceSelfReference";
    }

}
