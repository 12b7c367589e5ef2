package de.elveza.contract.provider.redefine;

import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingExecution;
import de.elveza.contract.interaction.InteractionContext;
import de.elveza.contract.util.LazyValue;

import java.util.Optional;

public interface ClassRedefinition {

    static <T> Runnable redefineClassesAndStartCapture(final T providerInstance,
            final Optional<InteractionContext> interactionContext,
            final LazyValue<? extends RecordingExecution<?, ?>> execution, final ExecutionContext context) {
        throw new UnsupportedOperationException("TODO");
    }
}
