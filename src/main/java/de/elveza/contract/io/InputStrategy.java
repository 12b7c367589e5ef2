/*
 * Turns one interaction node of a pact into an interaction that generators may still change. The
 * pact mapper reads the structural fields (class, object references, generators, parameter types,
 * stack trace), while a separate payload mapper reads arguments and return value. The static
 * methods do the work, and the abstract ones let an implementation bind them to its own mappers.
 * Provider states are read apart from the interaction, either as a named state with parameters or
 * as a fields state. Matching rules are read from the node's "matchingRules" object, by category
 * and then by path.
 */
package de.elveza.contract.io;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.elveza.contract.interaction.json.InteractionToBeModifiedByGenerators;
import de.elveza.contract.object.ObjectId;
import de.elveza.contract.object.ObjectReference;
import de.elveza.contract.pact.Category;
import de.elveza.contract.pact.PactInputContext;
import de.elveza.contract.pact.generator.ProviderStateContextLookup;
import de.elveza.contract.pact.matching.MatchingRule;
import de.elveza.contract.provider.state.FieldsProviderState;
import de.elveza.contract.provider.state.ParameterizedProviderState;
import de.elveza.contract.provider.state.ProviderState;
import de.elveza.contract.repository.pact.PactIo;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads interactions in the layout that {@link JsonOutput} writes.
 */
public interface InputStrategy {

    Module deserializerModule(List<ObjectId> idsOfObjectReferences, boolean resolveEmbeddedReferences,
            AtomicReference<PactInputContext> inputContext) throws JsonMappingException;

    InteractionToBeModifiedByGenerators preloadInteraction(ObjectNode interactionNode, ObjectMapper pactMapper)
            throws IOException;

    ProviderState deserializeProviderState(JsonNode providerStateNode, ObjectMapper pactMapper)
            throws JsonProcessingException;

    Object[] deserializeArguments(ObjectNode interactionNode, ObjectMapper pactMapper) throws JsonProcessingException;

    Object deserializeReturnValue(ObjectNode interactionNode, ObjectMapper pactMapper) throws JsonProcessingException;

    /**
     * The provider state and the instance are attached later. The node itself is kept, because
     * generators change it in place before arguments and return value are read again.
     */
    static InteractionToBeModifiedByGenerators preloadInteraction(final ObjectNode interactionNode,
            final ObjectMapper pactMapper, final ObjectMapper payloadMapper) throws IOException {
        final Class<?> clazz;
        try {
            // An unknown class name is rethrown as IllegalArgumentException, with the
            // ClassNotFoundException kept as its cause.
            clazz = Class.forName(interactionNode.get("clazz").textValue());
        } catch (final ClassNotFoundException e) {
            throw new IllegalArgumentException("Failed to load instance type", e);
        }
        // Defaults differ by field: absent or null "objectReferences" give null, "generators" an
        // empty map, "parameterTypes" an empty array and "throwableStackTrace" null.
        final LinkedHashSet<ObjectReference> objectReferences = read(interactionNode, "objectReferences",
                new TypeReference<>() {
                }, pactMapper, null);
        final Map<Category, Map<String, ProviderStateContextLookup>> generators = read(interactionNode,
                "generators", new TypeReference<>() {
                }, pactMapper, Map.of());
        // Description and method name are read through path, so a missing field gives null text
        // instead of an exception.
        return new InteractionToBeModifiedByGenerators(interactionNode.path("description").textValue(),
                objectReferences, null, clazz, interactionNode.path("methodName").textValue(),
                read(interactionNode, "parameterTypes", new TypeReference<Class<?>[]>() {
                }, pactMapper, new Class<?>[0]), deserializeArgumentsInternal(interactionNode, payloadMapper),
                deserializeReturnValueInternal(interactionNode, payloadMapper),
                read(interactionNode, "throwableStackTrace", new TypeReference<String[]>() {
                }, pactMapper, null), null, generators, readMatchingRules(interactionNode), interactionNode);
    }

    /**
     * A missing field and an explicit JSON null both return the caller's default; any other node
     * is bound to the requested type by the given mapper.
     */
    private static <T> T read(final ObjectNode interactionNode, final String field, final TypeReference<T> type,
            final ObjectMapper mapper, final T absent) throws IOException {
        final JsonNode node = interactionNode.get(field);
        if (node == null || node.isNull()) {
            return absent;
        }
        return mapper.readerFor(type).readValue(node);
    }

    /**
     * Takes each path's "matchers" of {"body": {path: {"combine": "AND", "matchers": [...]}}}.
     */
    private static Map<Category, Map<String, List<MatchingRule>>> readMatchingRules(final ObjectNode interactionNode) {
        final Map<Category, Map<String, List<MatchingRule>>> matchingRules = new LinkedHashMap<>();
        // With no "matchingRules", path returns a missing node whose fields iterator is empty, so
        // the result is an empty map. LinkedHashMap keeps the JSON order of categories and paths.
        interactionNode.path("matchingRules").fields().forEachRemaining(category -> {
            final Map<String, List<MatchingRule>> rules = new LinkedHashMap<>();
            // Rules are converted by the shared PactIo mapper, not by the pact or payload mapper
            // passed in, so default typing of those mappers plays no part.
            category.getValue().fields().forEachRemaining(path -> rules.put(path.getKey(),
                    PactIo.OBJECT_MAPPER.convertValue(path.getValue().path("matchers"),
                            new TypeReference<List<MatchingRule>>() {
                            })));
            // Category.valueOf throws IllegalArgumentException for any key that is not exactly the
            // name of a constant.
            matchingRules.put(Category.valueOf(category.getKey()), rules);
        });
        return matchingRules;
    }

    /**
     * {"name": ..., "params": {...}} is a parameterized state, anything else a fields state. Matchers
     * and parameters carry no type information, so the plain pact mapper reads them.
     */
    static ProviderState deserializeProviderState(final JsonNode providerStateNode, final ObjectMapper pactMapper,
            final ObjectMapper payloadMapper) throws JsonProcessingException {
        // The presence of "name" alone decides the kind, e.g. {"name": "user exists", "params":
        // {"id": 1}} gives a parameterized state with params {id=1}.
        if (providerStateNode.has("name")) {
            final Map<String, Object> params = PactIo.OBJECT_MAPPER.convertValue(providerStateNode.path("params"),
                    new TypeReference<>() {
                    });
            // A null conversion result becomes an empty immutable map, so the state never holds
            // null parameters.
            return new ParameterizedProviderState(providerStateNode.get("name").asText(),
                    params == null ? Map.of() : params);
        }
        // Any other node is bound to FieldsProviderState by the pact mapper; the payload mapper is
        // not involved.
        return pactMapper.treeToValue(providerStateNode, FieldsProviderState.class);
    }

    /**
     * Absent or null "arguments" give an empty array. Otherwise each element is read as Object by
     * the given mapper, e.g. a plain [42, "x"] without type information gives an Integer and a
     * String.
     */
    static Object[] deserializeArgumentsInternal(final ObjectNode interactionNode, final ObjectMapper mapper)
            throws JsonProcessingException {
        final JsonNode argumentsNode = interactionNode.get("arguments");
        if (argumentsNode == null || argumentsNode.isNull()) {
            return new Object[0];
        }
        // The array is sized from the node, and each element keeps its JSON position.
        final Object[] arguments = new Object[argumentsNode.size()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = mapper.treeToValue(argumentsNode.get(i), Object.class);
        }
        return arguments;
    }

    static Object deserializeReturnValueInternal(final ObjectNode interactionNode, final ObjectMapper mapper)
            throws JsonProcessingException {
        final JsonNode returnValueNode = interactionNode.get("returnValue");
        // Unlike arguments, only an absent field gives null here; an explicit JSON null is still
        // passed to the mapper.
        if (returnValueNode == null) {
            return null;
        }
        return mapper.treeToValue(returnValueNode, Object.class);
    }
}
