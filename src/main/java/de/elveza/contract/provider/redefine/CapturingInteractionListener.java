package de.elveza.contract.provider.redefine;

import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingExecution;
import de.elveza.contract.interaction.InteractionContext;
import de.elveza.contract.invocation.InvocationContext;
import de.elveza.contract.provider.Capture;
import de.elveza.contract.provider.Wrapping;
import de.elveza.contract.util.LazyValue;

import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Records the outermost calls on one provider instance of a redefined class through Capture. Calls
 * that the instance makes on itself during such a call belong to it.
 */
public class CapturingInteractionListener extends InteractionListener {

    private final Optional<InteractionContext> interactionContext;
    private final LazyValue<? extends RecordingExecution<?, ?>> execution;
    private final ExecutionContext context;
    /**
     * Set on the thread from the start to the end of an outermost call.
     */
    private final ThreadLocal<InvocationContext<?>> currentContext = new ThreadLocal<>();

    public CapturingInteractionListener(final Optional<InteractionContext> interactionContext,
            final LazyValue<? extends RecordingExecution<?, ?>> execution, final ExecutionContext context) {
        this.interactionContext = interactionContext;
        this.execution = execution;
        this.context = context;
    }

    @Override
    protected boolean enter() {
        if (currentContext.get() != null) {
            return false;
        }
        // The context is opened before the method runs, so that answers of mocks called by it
        // find it, e.g. to set the description.
        currentContext.set(Capture.newContext(interactionContext, execution.get()));
        return true;
    }

    @Override
    protected void exit(final Object provider, final Method method, final Object[] args, final Object returnValue,
            final Throwable throwable) {
        // Cleared only after capture, so calls that capture makes on the instance are not recorded.
        try {
            Capture.captureRedefinedInvocation(execution.get(), currentContext.get(), provider, method, args,
                    returnValue, throwable, context.configuration.recordingTransformations, Wrapping.wrapper(context));
        } finally {
            currentContext.remove();
        }
    }
}
