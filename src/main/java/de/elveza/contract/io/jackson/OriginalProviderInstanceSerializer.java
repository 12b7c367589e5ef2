/*
 * Serializes values through a swap: if the interaction context knows an embedded execution for the
 * value, and that execution holds an original provider instance, that instance is written in place
 * of the value. The chosen object is then compared by identity with the container execution's
 * augmented provider instance. On a match, a bean serializer is built for its class; otherwise the
 * provider's default serialization is used. Both atomic references are read on each call, so they
 * must hold non-null values before writing starts, and they may be swapped between writes.
 */
package de.elveza.contract.io.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory;

import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.execution.RecordingEmbeddedExecution;
import de.elveza.contract.interaction.InteractionContext;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Serializes the original provider instance in place of values that belong to an
 * embedded execution. The {@link RecordingContainerExecution#augmentedProviderInstance}
 * is serialized with a bean serializer, all other values with the default serializer.
 */
public class OriginalProviderInstanceSerializer extends JsonSerializer<Object> {

	/**
	 * Read through get() on each call; getEmbeddedExecution is consulted for every value
	 * serialized here.
	 */
	private final AtomicReference<InteractionContext> interactionContext;
	private final AtomicReference<RecordingContainerExecution<?>> containerExecution;

	public OriginalProviderInstanceSerializer(final AtomicReference<InteractionContext> interactionContext,
	                                          final AtomicReference<RecordingContainerExecution<?>> containerExecution) {
		this.interactionContext = interactionContext;
		this.containerExecution = containerExecution;
	}

	@Override
	public void serializeWithType(final Object value,
	                              final JsonGenerator generator,
	                              final SerializerProvider serializers,
	                              final TypeSerializer typeSer) throws IOException {
		final Object valueToSerialize = getValueToSerialize(value);
		// Reference comparison, not equals: only the very same object counts as the augmented
		// instance.
		if (valueToSerialize == containerExecution.get().augmentedProviderInstance) {
			// Built from introspection of the runtime class rather than fetched through the
			// provider's lookup, so each matching call creates a new serializer.
			final JsonSerializer<Object> serializer = createBeanSerializer(valueToSerialize.getClass(), serializers);
			serializer.serializeWithType(valueToSerialize, generator, serializers, typeSer);
		} else {
			serializers.defaultSerializeValue(valueToSerialize, generator);
		}
	}

	@Override
	public void serialize(final Object value, final JsonGenerator generator,
	                      final SerializerProvider serializers) throws IOException {
		final Object valueToSerialize = getValueToSerialize(value);
		if (valueToSerialize == containerExecution.get().augmentedProviderInstance) {
			final JsonSerializer<Object> serializer = createBeanSerializer(valueToSerialize.getClass(), serializers);
			serializer.serialize(valueToSerialize, generator, serializers);
		} else {
			serializers.defaultSerializeValue(valueToSerialize, generator);
		}
	}

	/**
	 * Falls back to the value itself when no embedded execution is found, or when the execution
	 * found holds no original instance.
	 */
	protected Object getValueToSerialize(final Object value) {
		final Optional<RecordingEmbeddedExecution<?>> optionalExecution
			= interactionContext.get().getEmbeddedExecution(value);
		return optionalExecution.flatMap(execution -> execution.originalProviderInstance)
			.orElse(value);
	}

	@SuppressWarnings("rawtypes")
	protected JsonSerializer<Object> createBeanSerializer(final Class beanClass,
	                                                      final SerializerProvider serializers) throws JsonMappingException {
		final JavaType type = serializers.getConfig().getTypeFactory().constructType(beanClass);
		final BeanDescription beanDescription = serializers.getConfig().introspect(type);
		// Passing false for static typing lets the serializer follow the runtime types of
		// properties.
		return BeanSerializerFactory.instance.findBeanOrAddOnSerializer(serializers, type, beanDescription, false);
	}
}
