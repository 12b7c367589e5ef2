package de.elveza.contract.provider.factory;

import de.elveza.contract.Provider;

/**
 * Implementations turn a provider definition into an instance; the unchecked
 * InstantiationException reports failures.
 */
public interface ProviderFactory<T> {
    /**
     * Instantiates a provider.
     *
     * @param provider The definition of the provider to instantiate
     * @return The instance of the provider
     * @throws InstantiationException In case the provider could not be
     *                                instantiated
     */
    T getInstance(Provider provider) throws InstantiationException;
}
