/*
 * Belongs to one container execution and records, under its object id, the calls made on an
 * embedded object. toObjectReference turns the calls collected so far into an ObjectReference.
 */
package de.elveza.contract.execution;

import de.elveza.contract.Invocation;
import de.elveza.contract.invocation.ObjectReferenceInvocationContext;
import de.elveza.contract.object.ObjectId;
import de.elveza.contract.object.ObjectReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * An object embedded in an interaction, such as an argument, a return value or a lambda. It
 * collects the calls that the container's provider makes on it.
 */
public class RecordingEmbeddedExecution<T> extends RecordingExecution<T, ObjectReferenceInvocationContext>
        implements EmbeddedExecution {

    public final RecordingContainerExecution<?> containerExecution;
    private final ObjectId id;
    /**
     * Guarded by this object's lock, which both addInvocation and toObjectReference take.
     */
    private final List<Invocation> invocations = new ArrayList<>();

    public RecordingEmbeddedExecution(final RecordingContainerExecution<?> containerExecution,
            final Class<T> providerType, final ObjectId id, final Optional<Object> originalProviderInstance,
            final T augmentedProviderInstance, final ExecutionContext context, final Runnable stopListener) {
        super(providerType, originalProviderInstance, augmentedProviderInstance, context, stopListener);
        this.containerExecution = containerExecution;
        this.id = id;
    }

    @Override
    public ObjectId getId() {
        return id;
    }

    /**
     * Shares the lock with toObjectReference, so a snapshot never sees an add that is only half
     * done.
     */
    public synchronized void addInvocation(final Invocation invocation) {
        invocations.add(invocation);
    }

    public synchronized ObjectReference toObjectReference() {
        // The list is copied, so calls added later do not change a reference already returned.
        return new ObjectReference(providerType, id, new ArrayList<>(invocations));
    }
}
