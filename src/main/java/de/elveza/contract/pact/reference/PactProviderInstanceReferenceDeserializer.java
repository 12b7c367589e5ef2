package de.elveza.contract.pact.reference;

import com.fasterxml.jackson.databind.JsonDeserializer;

import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.internal.InternalExecutionContext;

import java.util.List;
import java.util.Optional;

/**
 * Deserializes provider instance references for pact deserialization.
 */
public class PactProviderInstanceReferenceDeserializer extends ProviderInstanceReferenceDeserializer {

    private static final long serialVersionUID = 1L;

    private final List<PactReference> upstreamPactReferences;
    private final ExecutionContext executionContext;
    private final Object providerInstance;

    /**
     * Creates a {PactProviderInstanceReferenceDeserializer}.
     *
     * @param upstreamPactReferences The list from which upstream pact references
     *                               are resolved by index.
     * @param executionContext       The context used to resolve participants.
     * @param delegatee              Delegatee to use for deserializing
     *                               non-self-references.
     * @param providerInstance       The instance returned for self-references.
     */
    public PactProviderInstanceReferenceDeserializer(final List<PactReference> upstreamPactReferences,
            final ExecutionContext executionContext,
            final JsonDeserializer<Object> delegatee, final Object providerInstance) {
        super(delegatee);
        this.upstreamPactReferences = upstreamPactReferences;
        this.executionContext = executionContext;
        this.providerInstance = providerInstance;
    }

    /**
     * Index refers to the shared upstream reference list filled by the pact deserializer; an index
     * beyond its size throws from List.get.
     */
    @Override
    protected Object deserializeEmbeddedPactReference(final int index) {
        final PactReference upstreamReference = upstreamPactReferences.get(index);
        // A participant of a pact still being loaded is preferred, which lets references resolve
        // while that pact is not yet registered; otherwise the context resolves it.
        return loadingParticipant(upstreamReference).orElseGet(() -> executionContext
                .getParticipantForPactReference(upstreamReference));
    }

    /**
     * Empty unless the context is internal and reports the referenced pact id as loading.
     */
    protected Optional<Object> loadingParticipant(final PactReference upstreamReference) {
        if (executionContext instanceof InternalExecutionContext
                && ((InternalExecutionContext) executionContext).isLoading(upstreamReference.toPactId())) {
            return ((InternalExecutionContext) executionContext)
                    .loadingParticipant(upstreamReference.toPactId());
        }
        return Optional.empty();
    }

    @Override
    protected Object deserializeSelfReference() {
        return providerInstance;
    }

}
