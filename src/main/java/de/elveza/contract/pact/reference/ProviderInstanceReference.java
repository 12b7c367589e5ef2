package de.elveza.contract.pact.reference;

/**
 * A marker interface for objects that only serve as place-holders during
 * deserialization of a contract. The ProviderInstanceSelfReference is used for
 * the container instance, while the EmbeddedProviderInstanceReference is used
 * for embedded participants.
 */
public interface ProviderInstanceReference {

}
