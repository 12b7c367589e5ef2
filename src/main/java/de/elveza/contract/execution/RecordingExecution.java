package de.elveza.contract.execution;

import de.elveza.contract.invocation.InvocationContext;

import java.util.Optional;

/**
 * An execution whose calls are recorded in invocation contexts of type X until it is stopped.
 */
public abstract class RecordingExecution<T, X extends InvocationContext<?>> extends Execution<T> {

    private final Runnable stopListener;

    protected RecordingExecution(final Class<?> providerType, final Optional<Object> originalProviderInstance,
            final T augmentedProviderInstance, final ExecutionContext context, final Runnable stopListener) {
        super(providerType, originalProviderInstance, augmentedProviderInstance, context);
        this.stopListener = stopListener;
    }

    /**
     * Switches capture off for good.
     */
    public void stop() {
        stopListener.run();
    }
}
