/*
 * Provides reading of object references for pacts. Its module wraps the deserializer for the bean
 * class Object with a deserializer for provider instance references. That deserializer either
 * resolves references against the given object ids and input context, or leaves them unresolved.
 * Preloading, provider state, arguments and return value are all read through static InputStrategy
 * helpers. Where a helper takes two mappers, both receive the same pact mapper.
 */
package de.elveza.contract.io;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.elveza.contract.interaction.json.InteractionToBeModifiedByGenerators;
import de.elveza.contract.object.ObjectId;
import de.elveza.contract.pact.PactInputContext;
import de.elveza.contract.pact.reference.NonResolvingProviderInstanceReferenceDeserializer;
import de.elveza.contract.pact.reference.ResolvingProviderInstanceReferenceDeserializer;
import de.elveza.contract.provider.state.ProviderState;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

public class ObjectReferencesInput implements InputStrategy {

	@Override
	public com.fasterxml.jackson.databind.Module deserializerModule(
			final List<ObjectId> idsOfObjectReferences, final boolean resolveEmbeddedReferences,
			final AtomicReference<PactInputContext> inputContext)
			throws JsonMappingException {
		final SimpleModule module = new SimpleModule(ObjectReferencesInput.class.getSimpleName());
		module.setDeserializerModifier(objectDeserializerModifier(
				deserializer -> providerInstanceReferenceDeserializer(resolveEmbeddedReferences, deserializer, idsOfObjectReferences, inputContext)));
		return module;
	}

	@Override
	public InteractionToBeModifiedByGenerators preloadInteraction(final ObjectNode interactionNode,
			final ObjectMapper pactMapper) throws IOException {
		// The pact mapper is passed for both mapper parameters.
		return InputStrategy.preloadInteraction(interactionNode, pactMapper, pactMapper);
	}

	@Override
	public ProviderState deserializeProviderState(final JsonNode providerStateNode,
			final ObjectMapper pactMapper)
			throws JsonProcessingException {
		// The same pact mapper again fills both mapper parameters.
		return InputStrategy.deserializeProviderState(providerStateNode, pactMapper, pactMapper);
	}

	private JsonDeserializer<Object> providerInstanceReferenceDeserializer(final boolean resolveEmbeddedReferences, final JsonDeserializer<Object> delegate,
			final List<ObjectId> idsOfObjectReferences, final AtomicReference<PactInputContext> inputContext) {
		if (resolveEmbeddedReferences) {
			// Resolves references using the listed object ids and the shared input context, and
			// passes other content to the original deserializer.
			return new ResolvingProviderInstanceReferenceDeserializer(idsOfObjectReferences, inputContext, delegate);
		} else {
			// Only the original deserializer is kept; the ids and context are not used in this
			// mode.
			return new NonResolvingProviderInstanceReferenceDeserializer(delegate);
		}
	}

	private BeanDeserializerModifier objectDeserializerModifier(final UnaryOperator<JsonDeserializer<Object>> modifier) {
		return new BeanDeserializerModifier() {

			// Maps each original deserializer to its wrapper, so asking again for the same
			// original returns the same wrapper instead of building a new one.
			private final Map<JsonDeserializer, JsonDeserializer> deserializerCache = new HashMap<>();

			@Override
			public JsonDeserializer modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc,
					JsonDeserializer deserializer) {
				// Only the exact class Object is wrapped; every other bean class keeps the
				// deserializer it was given.
				if (beanDesc.getBeanClass() == Object.class) {
					return deserializerCache.computeIfAbsent(deserializer, key -> modifier.apply(key));
				}
				return deserializer;
			}
		};
	}

	@Override
	public Object[] deserializeArguments(final ObjectNode interactionNode,
			final ObjectMapper pactMapper)
			throws JsonProcessingException {
		// The arguments and return value are read entirely through the pact mapper, so they pass
		// through this module's deserializers.
		return InputStrategy.deserializeArgumentsInternal(interactionNode, pactMapper);
	}

	@Override
	public Object deserializeReturnValue(final ObjectNode interactionNode,
			final ObjectMapper pactMapper) throws JsonProcessingException {
		return InputStrategy.deserializeReturnValueInternal(interactionNode, pactMapper);
	}

}
