package de.elveza.contract.execution;

import java.util.Optional;

/**
 * Pairs an optional original provider instance with its augmented instance, which is either a
 * proxy or the redefined original. Creating one registers it with its execution context.
 */
public class Execution<T> {

    public final Class<?> providerType;
    public final Optional<Object> originalProviderInstance;
    public final T augmentedProviderInstance;
    public final ExecutionContext context;

    public Execution(final Class<?> providerType, final Optional<Object> originalProviderInstance,
            final T augmentedProviderInstance, final ExecutionContext context) {
        this.providerType = providerType;
        this.originalProviderInstance = originalProviderInstance;
        this.augmentedProviderInstance = augmentedProviderInstance;
        this.context = context;
        context.register(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [providerType=" + providerType + "]";
    }
}
