package de.elveza.contract.environment.direct.consumer;

import de.elveza.contract.Consumer;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.provider.Instantiation.ProviderResult;
import de.elveza.contract.util.LazyValue;

import java.util.Optional;

public interface Instantiation {

    /**
     * Starts recording the calls on the provider instance for the consumer. The returned
     * execution's augmented instance is what the consumer calls.
     */
    @SuppressWarnings("unchecked")
    static <T> RecordingContainerExecution<T> objectProxy(final T providerInstance, final String providerName,
            final String consumerName, final ExecutionContext context) {
        // Set before any call, because every captured call reads the execution from it.
        final LazyValue<RecordingContainerExecution<T>> execution = new LazyValue<>();
        final Class<T> proxyType = (Class<T>) context.configuration.translateProxyType(providerInstance.getClass());
        final ProviderResult<T> result = de.elveza.contract.provider.Instantiation.objectProvider(Optional.empty(),
                execution, providerName, proxyType, providerInstance, context);
        execution.set(new RecordingContainerExecution<>(result.provider, new Consumer(consumerName),
                providerInstance.getClass(), Optional.of(providerInstance), result.augmentedProviderInstance, context,
                result.stopListener));
        return execution.get();
    }
}
