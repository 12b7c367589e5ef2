package de.elveza.contract.reenactment.reference;

/**
 * Interface for references to provider instances.
 */
public interface ProviderInstanceReference {

}
