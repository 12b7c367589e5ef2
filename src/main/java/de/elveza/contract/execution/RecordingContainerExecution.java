/*
 * Adds the provider and consumer names, the interaction contexts and the example values that the
 * provider state supplies at verification. ExecutionContext asks every container for a value's
 * expression and takes the first one that is not null.
 */
package de.elveza.contract.execution;

import de.elveza.contract.Consumer;
import de.elveza.contract.Provider;
import de.elveza.contract.interaction.InteractionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The recording of one provider instance for one consumer: every top-level call on it gets an
 * interaction context.
 */
public class RecordingContainerExecution<T> extends RecordingExecution<T, InteractionContext> {

    public final Provider provider;
    public final Consumer consumer;
    /**
     * Persistence filters these contexts and converts them into interactions when saving.
     */
    public final List<InteractionContext> interactionContexts = new ArrayList<>();
    /**
     * Kept in registration order, so when one example is registered twice the first expression
     * wins.
     */
    private final List<ValueFromProviderState> valuesFromProviderState = new ArrayList<>();

    public RecordingContainerExecution(final Provider provider, final Consumer consumer, final Class<?> providerType,
            final Optional<Object> originalProviderInstance, final T augmentedProviderInstance,
            final ExecutionContext context, final Runnable stopListener) {
        super(providerType, originalProviderInstance, augmentedProviderInstance, context, stopListener);
        this.provider = provider;
        this.consumer = consumer;
    }

    public void registerValueFromProviderState(final ValueFromProviderState value) {
        valuesFromProviderState.add(value);
    }

    /**
     * The expression registered for this very value, or null.
     */
    public String getExpressionForValueFromProviderState(final Object value) {
        // Compares with ==, so an equal value that is a different object finds no expression and
        // yields null.
        return valuesFromProviderState.stream().filter(registered -> registered.example == value)
                .map(registered -> registered.expression).findFirst().orElse(null);
    }
}
