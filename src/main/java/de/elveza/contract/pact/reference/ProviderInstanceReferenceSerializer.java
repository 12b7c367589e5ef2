/*
 * Writes a provider instance as a one-field reference object instead of its properties. It writes
 * {"@self-reference": true} when the instance is the container execution's original or augmented
 * provider instance. Otherwise it writes {"@object-reference": n}, where n is the index of the
 * embedded execution that the current interaction context holds for the instance. Both
 * AtomicReferences are read on every call, so they must be set before serialization starts and can
 * be switched between runs.
 */
package de.elveza.contract.pact.reference;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import de.elveza.contract.execution.EmbeddedExecution;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.execution.RecordingEmbeddedExecution;
import de.elveza.contract.interaction.InteractionContext;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class ProviderInstanceReferenceSerializer extends JsonSerializer<Object> implements ProviderInstanceReferencing {

	private final AtomicReference<InteractionContext> interactionContext;
	private final AtomicReference<RecordingContainerExecution<?>> containerExecution;

	public ProviderInstanceReferenceSerializer(final AtomicReference<InteractionContext> interactionContext,
			final AtomicReference<RecordingContainerExecution<?>> containerExecution) {
		this.interactionContext = interactionContext;
		this.containerExecution = containerExecution;
	}

	@Override
	public void serializeWithType(final Object value, final JsonGenerator gen, final SerializerProvider serializers,
			final TypeSerializer typeSer) throws IOException {
		// Type information is never written, so the deserializer finds the marker field first,
		// with no type id in front of it.
		serialize(value, gen, serializers);
	}

	@Override
	public void serialize(final Object providerInstance, final JsonGenerator gen, final SerializerProvider serializers)
			throws IOException {
		gen.writeStartObject();
		writeReferenceBody(gen, serializers, providerInstance);
		gen.writeEndObject();
	}

	protected void writeReferenceBody(final JsonGenerator gen, final SerializerProvider serializers,
			final Object providerInstance) throws IOException {
		if (isSelfReference(providerInstance)) {
			writeSelfReferenceBody(gen);
		} else {
			// orElseThrow raises NoSuchElementException when the context holds no embedded
			// execution for the instance, and the cast requires that execution to be a
			// RecordingEmbeddedExecution.
			final RecordingEmbeddedExecution<?> execution = (RecordingEmbeddedExecution<?>) interactionContext.get()
					.getEmbeddedExecution(providerInstance)
					.orElseThrow();
			writeEmbeddedReferenceBody(execution, gen, serializers);
		}
	}

	protected boolean isSelfReference(final Object providerInstance) {
		// The comparison is by identity, so an object that is equal to the provider instance but
		// distinct from it is treated as embedded.
		return (containerExecution.get().augmentedProviderInstance == providerInstance)
				|| containerExecution.get().originalProviderInstance.filter(original -> original == providerInstance).isPresent();
	}

	protected void writeSelfReferenceBody(final JsonGenerator gen) throws IOException {
		gen.writeBooleanField(SELF_REFERENCE_FIELD_NAME, true);
	}

	protected void writeEmbeddedReferenceBody(final EmbeddedExecution embeddedExecution, final JsonGenerator gen,
			final SerializerProvider serializers) throws IOException {
		// ResolvingProviderInstanceReferenceDeserializer reads this long back as an int and uses
		// it to pick an ObjectId from its list.
		final long index = embeddedExecution.getId().index;
		gen.writeNumberField(OBJECT_REFERENCE_FIELD_NAME, index);
	}

}
