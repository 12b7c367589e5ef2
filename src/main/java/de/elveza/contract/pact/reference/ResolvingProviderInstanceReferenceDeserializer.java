/*
 * Turns reference markers back into live objects using the shared PactInputContext. An embedded
 * reference's index selects an ObjectId from idsOfObjectReferences, and the participant for that
 * id comes from the context, which prefers one still being loaded. A self-reference yields the
 * context's container instance. The input context is read through its AtomicReference on each
 * call, so it must be set before parsing.
 */
package de.elveza.contract.pact.reference;

import com.fasterxml.jackson.databind.JsonDeserializer;

import de.elveza.contract.object.ObjectId;
import de.elveza.contract.pact.PactInputContext;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public class ResolvingProviderInstanceReferenceDeserializer extends ProviderInstanceReferenceDeserializer {

	private static final long serialVersionUID = 1L;

	/**
	 * Indexed by the integers written in object-reference markers, so its order must match the
	 * order in which the serializer assigned those indices.
	 */
	private final List<ObjectId> idsOfObjectReferences;
	private final AtomicReference<PactInputContext> inputContext;

	public ResolvingProviderInstanceReferenceDeserializer(final List<ObjectId> idsOfObjectReferences,
			final AtomicReference<PactInputContext> inputContext, final JsonDeserializer<Object> delegatee) {
		super(delegatee);
		this.idsOfObjectReferences = idsOfObjectReferences;
		this.inputContext = inputContext;
	}

	@Override
	protected Object deserializeEmbeddedPactReference(final int index) {
		// For example, index 1 with ids [a, b] resolves id b; an index outside the list throws
		// IndexOutOfBoundsException.
		final ObjectId id = idsOfObjectReferences.get(index);
		return loadingParticipant(id)
				.orElseGet(() -> inputContext.get().getEmbeddedParticipantForId(id));
	}

	protected Optional<Object> loadingParticipant(final ObjectId id) {
		// A participant whose loading is still in progress is returned by the context as it is, in
		// preference to getEmbeddedParticipantForId.
		if (inputContext.get().isLoading(id)) {
			return inputContext.get().loadingParticipant(id);
		}
		return Optional.empty();
	}

	@Override
	protected Object deserializeSelfReference() {
		return inputContext.get().containerInstance;
	}

}
