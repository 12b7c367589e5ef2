/*
 * Tracks a single interaction being recorded on one thread against a container execution.
 * Construction registers the context with its execution and binds it to the current thread;
 * setInteraction later unbinds it and stores the result, so both must run on the same thread in
 * that order. Meanwhile the context records which provider and proxy instances belong to the
 * container and its embedded executions, keyed by identity hash code, and hands out numbered
 * object ids. toInteraction turns the stored interaction into the final one through the
 * execution's output strategy.
 */
package de.elveza.contract.interaction;

import de.elveza.contract.Interaction;
import de.elveza.contract.execution.Execution;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.execution.RecordingEmbeddedExecution;
import de.elveza.contract.execution.RecordingExecution;
import de.elveza.contract.invocation.InvocationContext;
import de.elveza.contract.object.ObjectId;
import de.elveza.contract.provider.state.ParameterizedProviderState;
import de.elveza.contract.util.LazyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

public class InteractionContext extends InvocationContext<RecordingContainerExecution<?>> {

    /**
     * At most one context is bound per thread at a time: binding an already bound thread, or
     * unbinding an unbound one, throws IllegalStateException.
     */
    public static final ThreadLocal<InteractionContext> threadContext = new ThreadLocal<>();

    public String description;
    public ParameterizedProviderState providerState;

    /**
     * Identity hash codes of the original and augmented instances of each execution passed to add;
     * isKnown answers from this set.
     */
    private final Set<Integer> knownProxyAndProviderIdentityHashcodes = new HashSet<>();
    /**
     * Insertion order is kept, so stop stops embedded executions in the order they were added.
     */
    private final Set<RecordingEmbeddedExecution<?>> embeddedExecutions = new LinkedHashSet<>();
    /**
     * Both the original instance, when present, and the augmented instance of an embedded
     * execution map to it; a later registration under an equal identity hash code replaces the
     * earlier entry.
     */
    private final Map<Integer, RecordingEmbeddedExecution<?>> embeddedExecutionsByParticipantIdentityHashcode = new HashMap<>();
    private LazyValue<Interaction> interaction = new LazyValue<>();

    /**
     * Starts at 0 and each createObjectId takes the current value, so the first id gets index 0,
     * the next 1, and so on.
     */
    protected final AtomicLong nextObjectReferenceIndex = new AtomicLong(0);
    protected final List<ObjectId> objectIds = new ArrayList<>();

    /**
     * Registers the container's providers as known and adds itself to the execution's contexts
     * before binding the thread, so if the thread is already bound the constructor throws after
     * those registrations.
     */
    public InteractionContext(final RecordingContainerExecution<?> execution) {
        super(execution);
        add(execution);
        execution.interactionContexts.add(this);

        setThreadContext();
    }

    private void setThreadContext() {
        if (threadContext.get() != null) {
            throw new IllegalStateException(
                    "Cannot set interaction context of current thread: it is still set to another interaction context");
        }
        threadContext.set(this);
    }

    @Override
    public InteractionContext interactionContext() {
        return this;
    }

    @SuppressWarnings("unchecked")
    public <E extends Execution<?>> Optional<E> getExecution(final Object participant) {
        // The container's own provider instances are matched by reference; any other participant
        // is looked up among embedded executions by identity hash code, giving empty when none was
        // registered.
        if (this.execution.augmentedProviderInstance == participant) {
            return (Optional<E>) Optional.of(this.execution);
        } else if (this.execution.originalProviderInstance.filter(originalProvider -> originalProvider == participant)
                .isPresent()) {
            return (Optional<E>) Optional.of(this.execution);
        } else {
            final int identityHashcode = System.identityHashCode(participant);
            return (Optional<E>) Optional.ofNullable(embeddedExecutionsByParticipantIdentityHashcode.get(identityHashcode));
        }
    }

    public void addEmbeddedExecution(final RecordingEmbeddedExecution<?> embeddedExecution) {
        embeddedExecutions.add(embeddedExecution);
        embeddedExecution.originalProviderInstance.ifPresent(original -> {
            embeddedExecutionsByParticipantIdentityHashcode.put(System.identityHashCode(original), embeddedExecution);
        });
        embeddedExecutionsByParticipantIdentityHashcode
                .put(System.identityHashCode(embeddedExecution.augmentedProviderInstance), embeddedExecution);
    }

    public Set<RecordingEmbeddedExecution<?>> getEmbeddedExecutions() {
        return Collections.unmodifiableSet(embeddedExecutions);
    }

    public Optional<RecordingEmbeddedExecution<?>> getEmbeddedExecution(final Object providerInstance) {
        return Optional.ofNullable(embeddedExecutionsByParticipantIdentityHashcode.get(System.identityHashCode(providerInstance)));
    }

    protected long nextObjectReferenceIndex() {
        return nextObjectReferenceIndex.getAndIncrement();
    }

    public ObjectId createObjectId(final String idWithoutIndex) {
        final ObjectId id = new ObjectId(nextObjectReferenceIndex(), idWithoutIndex);
        this.objectIds.add(id);
        return id;
    }

    @Override
    public void add(final Execution<?> execution) {
        execution.originalProviderInstance
                .ifPresent(provider -> knownProxyAndProviderIdentityHashcodes.add(System.identityHashCode(provider)));
        knownProxyAndProviderIdentityHashcodes.add(System.identityHashCode(execution.augmentedProviderInstance));
    }

    @Override
    public boolean isKnown(final Object providerOrProxy) {
        return knownProxyAndProviderIdentityHashcodes.contains(System.identityHashCode(providerOrProxy));
    }

    /**
     * Stops only the embedded executions, not the container execution.
     */
    public void stop() {
        embeddedExecutions.forEach(RecordingExecution::stop);
    }

    @Override
    public boolean isComplete() {
        return interaction.isPresent();
    }

    public void setProviderState(final ParameterizedProviderState providerState) {
        // Builds a fresh LazyValue around a copy carrying the new provider state instead of
        // changing the stored interaction; the public providerState field stays as it is.
        final Interaction newInteraction = this.interaction.get().withProviderState(providerState);
        this.interaction = new LazyValue<>(newInteraction);
    }

    public void setInteraction(final Interaction interaction) {
        // Unbinds the thread before storing, so calling this on a thread with no bound context
        // throws and stores nothing.
        resetThreadContext();
        this.interaction.set(interaction);
    }

    private static void resetThreadContext() {
        if (threadContext.get() == null) {
            throw new IllegalStateException("Cannot reset interaction context of current thread: it is not set");
        }
        threadContext.set(null);
    }

    public <T> CapturedInteraction toInteraction(final RecordingContainerExecution<T> containerExecution) {
        return new CapturedInteraction(containerExecution, this, toInteraction());
    }

    public Interaction toInteraction() {
        // The container execution's output strategy derives the final interaction from this
        // context and the stored interaction.
        return this.execution.context.outputStrategy.fromInteractionContext(this, this.interaction.get());
    }

    public Stream<ObjectId> getObjectIds() {
        return objectIds.stream();
    }

}
