package de.elveza.contract.invocation;

import de.elveza.contract.execution.Execution;
import de.elveza.contract.interaction.InteractionContext;

/**
 * The context of one recorded call on the augmented instance of an execution.
 */
public abstract class InvocationContext<E extends Execution<?>> {

    public final E execution;

    protected InvocationContext(final E execution) {
        this.execution = execution;
    }

    /**
     * The context of the top-level call that this call belongs to.
     */
    public abstract InteractionContext interactionContext();

    /**
     * Makes the instances of the execution known in this context.
     */
    public abstract void add(Execution<?> execution);

    public abstract boolean isKnown(Object providerOrProxy);

    public abstract boolean isComplete();
}
