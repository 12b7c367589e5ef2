package de.elveza.contract.invocation;

import de.elveza.contract.Invocation;
import de.elveza.contract.execution.Execution;
import de.elveza.contract.execution.RecordingEmbeddedExecution;
import de.elveza.contract.interaction.InteractionContext;

/**
 * A call on an object embedded in an interaction. The recorded invocation goes to the embedded
 * execution; everything else is delegated to the context of the interaction.
 */
public class ObjectReferenceInvocationContext extends InvocationContext<RecordingEmbeddedExecution<?>> {

    private final InteractionContext containerContext;
    private Invocation invocation;

    public ObjectReferenceInvocationContext(final InteractionContext containerContext,
            final RecordingEmbeddedExecution<?> execution) {
        super(execution);
        this.containerContext = containerContext;
    }

    @Override
    public InteractionContext interactionContext() {
        return containerContext;
    }

    @Override
    public void add(final Execution<?> execution) {
        containerContext.add(execution);
    }

    @Override
    public boolean isKnown(final Object providerOrProxy) {
        return containerContext.isKnown(providerOrProxy);
    }

    @Override
    public boolean isComplete() {
        return invocation != null;
    }

    public void setInvocation(final Invocation invocation) {
        this.invocation = invocation;
        execution.addInvocation(invocation);
    }
}
