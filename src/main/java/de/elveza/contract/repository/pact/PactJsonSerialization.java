/*
 * Maps between the internal captured-interaction JSON (call fields, return value, throwable stack
 * trace) and Pact's HTTP-shaped request/response model. On the way out, toRequestBody strips
 * everything except the call-describing fields into the request body. toResponse encodes the
 * outcome as a status: a return value gives 200 with that body, a stack trace gives 500, and
 * neither gives 200 with no body. On the way in, fromPactIo reverses this per interaction: call
 * fields come from request.body.content, the outcome is recovered from the response status, and
 * response generator and matching-rule paths are re-rooted under "$.returnValue". The rebuilt
 * document is then printed and handed to PactInput.fromJSON.
 */
package de.elveza.contract.repository.pact;

import au.com.dius.pact.core.model.HttpResponse;
import au.com.dius.pact.core.model.OptionalBody;
import au.com.dius.pact.core.support.json.JsonValue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.elveza.contract.Pact;
import de.elveza.contract.config.Configuration;
import de.elveza.contract.interaction.CapturedInteraction;
import de.elveza.contract.pact.PactInput;
import de.elveza.contract.pact.generator.DataType;
import de.elveza.contract.pact.generator.Generator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public class PactJsonSerialization implements PactIoSerialization {

    /** {@inheritDoc} */
    @Override
    public OptionalBody toRequestBody(final CapturedInteraction interaction, final ObjectNode interactionNode) {
        // The deep copy keeps the removals away from the caller's node, which still holds the
        // return value, stack trace, generators and matching rules that toResponse reads.
        final var bodyInput = interactionNode.deepCopy();
        bodyInput.remove(PactIo.PROVIDER_STATE_FIELD);
        bodyInput.remove(PactIo.DESCRIPTION_FIELD);
        bodyInput.remove(PactIo.RETURN_VALUE_FIELD);
        bodyInput.remove(PactIo.THROWABLE_STACKTRACE_FIELD);
        bodyInput.remove("generators");
        bodyInput.remove("matchingRules");
        ensureOnlyFieldNames(bodyInput, PactIo.OBJECT_REFERENCES_FIELD, PactIo.CLAZZ_FIELD, PactIo.METHOD_NAME_FIELD,
                PactIo.PARAMETER_TYPES_FIELD, PactIo.ARGUMENTS_FIELD);
        return body(bodyInput);
    }

    /** {@inheritDoc} */
    @Override
    public HttpResponse toResponse(final JsonNode interactionNode) {
        final JsonNode generatorsNode = interactionNode.get("generators");
        final JsonNode matchingRulesNode = interactionNode.get("matchingRules");
        final JsonNode returnValueNode = interactionNode.get(PactIo.RETURN_VALUE_FIELD);
        // A return value takes precedence, so a node holding both a return value and a stack trace
        // is written as a 200 response.
        if (isPresent(returnValueNode)) {
            return response(200, returnValueNode, generatorsNode, matchingRulesNode);
        }
        final JsonNode stackTraceNode = interactionNode.get(PactIo.THROWABLE_STACKTRACE_FIELD);
        if (isPresent(stackTraceNode)) {
            return response(500, stackTraceNode, generatorsNode, matchingRulesNode);
        }
        return response(200, OptionalBody.missing(), generatorsNode, matchingRulesNode);
    }

    /** {@inheritDoc} */
    @Override
    public Pact fromPactIo(final JsonValue.Object input, final Configuration configuration) {
        // Map.of gives no fixed key order, so the field order of the printed JSON is not fixed
        // either.
        final JsonValue.Object mappedPactNodes = new JsonValue.Object(Map.of(PactIo.PROVIDER_FIELD,
                input.get(PactIo.PROVIDER_FIELD), PactIo.CONSUMER_FIELD, input.get(PactIo.CONSUMER_FIELD),
                PactIo.RECORDING_TRANSFORMATIONS_FIELD, mapRecordingTransformations(input.get("metadata")),
                PactIo.INTERACTIONS_FIELD, mapInteractions(input.get(PactIo.INTERACTIONS_FIELD))));
        // The object is printed to a string because PactInput.fromJSON takes JSON text rather than
        // a JsonValue.
        final String mappedJson = mappedPactNodes.prettyPrint(0, false);
        return PactInput.fromJSON(mappedJson, configuration, true);
    }

    /**
     * A missing or null metadata object yields JSON null; otherwise the recordingTransformations
     * entry inside metadata is passed through unchanged.
     */
    private static JsonValue mapRecordingTransformations(final JsonValue metadata) {
        if (metadata == null || metadata.isNull()) {
            return JsonValue.Null.INSTANCE;
        } else {
            return metadata.get(PactIo.RECORDING_TRANSFORMATIONS_FIELD);
        }
    }

    private static JsonValue.Array mapInteractions(final JsonValue interactions) {
        // A missing or null interactions field becomes an empty array; any other value is cast to
        // an array.
        if (interactions == null || interactions.isNull()) {
            return new JsonValue.Array();
        } else {
            return mapInteractions((JsonValue.Array) interactions);
        }
    }

    private static JsonValue.Array mapInteractions(final JsonValue.Array interactions) {
        return new JsonValue.Array(mapInteractions(interactions.getValues()));
    }

    private static List<JsonValue> mapInteractions(final List<JsonValue> interactions) {
        return interactions.stream().map(interaction -> mapInteraction((JsonValue.Object) interaction))
                .collect(Collectors.toList());
    }

    /**
     * Rebuilds one internal interaction: description, first provider state, merged request and
     * response generators, the five call fields from request.body.content, optional matching
     * rules, and return value or stack trace chosen by the response status.
     */
    private static JsonValue mapInteraction(final JsonValue.Object interaction) {
        // Response paths are relative to the return value of the interaction
        final UnaryOperator<String> returnValuePathTranslation = jsonPath -> jsonPath.replace("$", "$.returnValue");
        // String.replace rewrites every "$" in a path, so "$.name" becomes "$.returnValue.name"
        // and "$" becomes "$.returnValue".
        final JsonValue.Object interactionNode = new JsonValue.Object();
        interactionNode.add(PactIo.DESCRIPTION_FIELD, interaction.get(PactIo.DESCRIPTION_FIELD));
        interactionNode.add(PactIo.PROVIDER_STATE_FIELD, mapProviderState(interaction));
        interactionNode.add(PactIo.GENERATORS_FIELD, getGenerators(interaction, returnValuePathTranslation));
        interactionNode.add(PactIo.OBJECT_REFERENCES_FIELD,
                interaction.get("request").get("body").get("content").get(PactIo.OBJECT_REFERENCES_FIELD));
        interactionNode.add(PactIo.CLAZZ_FIELD,
                interaction.get("request").get("body").get("content").get(PactIo.CLAZZ_FIELD));
        interactionNode.add(PactIo.METHOD_NAME_FIELD,
                interaction.get("request").get("body").get("content").get(PactIo.METHOD_NAME_FIELD));
        interactionNode.add(PactIo.PARAMETER_TYPES_FIELD,
                interaction.get("request").get("body").get("content").get(PactIo.PARAMETER_TYPES_FIELD));
        interactionNode.add(PactIo.ARGUMENTS_FIELD,
                interaction.get("request").get("body").get("content").get(PactIo.ARGUMENTS_FIELD));
        final var matchingRules = getMatchingRules(interaction.get("response"), returnValuePathTranslation);
        // Matching rules are left out entirely when there are none, whereas generators are always
        // added, as JSON null when empty.
        if (matchingRules != null) {
            interactionNode.add(PactIo.MATCHING_RULES_FIELD, matchingRules);
        }
        interactionNode.add(PactIo.RETURN_VALUE_FIELD, mapReturnValue(interaction.get("response")));
        interactionNode.add(PactIo.THROWABLE_STACKTRACE_FIELD, mapThrowableStackTrace(interaction.get("response")));
        return interactionNode;
    }

    private static JsonValue getGenerators(final JsonValue.Object interaction,
            final UnaryOperator<String> returnValuePathTranslation) {
        // Insertion order keeps request generators first; a response path that translates to the
        // same key as a request path overwrites that entry's value.
        final var generators = new LinkedHashMap<String, JsonValue>();
        addGenerators(Generator.Part.Request, interaction, generators, UnaryOperator.identity());
        addGenerators(Generator.Part.Response, interaction, generators, returnValuePathTranslation);
        if (generators.isEmpty()) {
            return JsonValue.Null.INSTANCE;
        } else {
            return new JsonValue.Object(Map.of("body", new JsonValue.Object(generators)));
        }
    }

    private static void addGenerators(final Generator.Part part, final JsonValue.Object interaction,
            final Map<String, JsonValue> generators, final UnaryOperator<String> jsonPathTranslation) {
        // Lower-casing the part name selects the "request" or "response" node, and a missing node,
        // generators object or body contributes nothing.
        final var responseNode = interaction.get(part.name().toLowerCase());
        if (responseNode == null || responseNode.isNull()) {
            return;
        }
        final var generatorsNode = responseNode.get("generators");
        if (generatorsNode == null || generatorsNode.isNull()) {
            return;
        }
        final var bodyNode = generatorsNode.get("body");
        if (bodyNode == null || bodyNode.isNull()) {
            return;
        }
        bodyNode.asObject().getEntries().forEach((jsonPath, generatorNode) -> {
            final var translatedPath = jsonPathTranslation.apply(jsonPath);
            final var dataType = mapDataType(generatorNode.get("dataType").asString());
            final var expression = generatorNode.get("expression").asString();
            // Each entry records its part, the mapped data type and the expression, keyed by the
            // translated path.
            generators.put(translatedPath, new JsonValue.Object(Map.of("part", new JsonValue.StringValue(part.name()),
                    "dataType", new JsonValue.StringValue(dataType.name()), "expression",
                    new JsonValue.StringValue(expression))));
        });
    }

    /**
     * Pact's RAW type maps to OBJECT; any other name must match a DataType constant exactly, or
     * valueOf throws IllegalArgumentException.
     */
    private static DataType mapDataType(final String pactDataType) {
        if (pactDataType.equals(au.com.dius.pact.core.support.expressions.DataType.RAW.name())) {
            return DataType.OBJECT;
        } else {
            return DataType.valueOf(pactDataType);
        }
    }

    /**
     * This returns Java null rather than JSON null so that mapInteraction can omit the field.
     */
    private static JsonValue getMatchingRules(final JsonValue response,
            final UnaryOperator<String> returnValuePathTranslation) {
        final var matchingRules = new LinkedHashMap<String, JsonValue>();
        addMatchingRules(response.get("matchingRules"), matchingRules, returnValuePathTranslation);
        if (matchingRules.isEmpty()) {
            return null;
        } else {
            return new JsonValue.Object(Map.of("body", new JsonValue.Object(matchingRules)));
        }
    }

    private static void addMatchingRules(final JsonValue matchingRulesNode,
            final LinkedHashMap<String, JsonValue> matchingRules,
            final UnaryOperator<String> returnValuePathTranslation) {
        if (matchingRulesNode == null || matchingRulesNode.isNull()) {
            return;
        }
        final var bodyNode = matchingRulesNode.get("body");
        if (bodyNode == null || bodyNode.isNull()) {
            return;
        }
        bodyNode.asObject().getEntries().forEach((jsonPath, matchingRuleGroupNode) -> {
            final var translatedPath = returnValuePathTranslation.apply(jsonPath);
            // Only the path is rewritten; the rule group itself is copied unchanged.
            matchingRules.put(translatedPath, matchingRuleGroupNode);
        });
    }

    private static JsonValue mapProviderState(final JsonValue.Object interaction) {
        final var providerStatesJson = interaction.get("providerStates");
        // Only the first provider state is kept, and both the null singleton and an empty array
        // map to JSON null.
        if (providerStatesJson == JsonValue.Null.INSTANCE) {
            return JsonValue.Null.INSTANCE;
        } else {
            final var providerStatesArray = providerStatesJson.asArray();
            if (providerStatesArray.size() == 0) {
                return JsonValue.Null.INSTANCE;
            } else {
                return providerStatesArray.get(0);
            }
        }
    }

    private static JsonValue mapReturnValue(final JsonValue response) {
        // A 200 response with a null body, which toResponse produces when there is no return
        // value, maps back to a null return value.
        if (response.get("status").asNumber().intValue() == 200 && !response.get("body").isNull()) {
            return response.get("body").get("content");
        } else {
            return JsonValue.Null.INSTANCE;
        }
    }

    private static JsonValue mapThrowableStackTrace(final JsonValue response) {
        // Status 500 reverses toResponse's stack-trace branch; any other status, including 200,
        // gives a null stack trace.
        if (response.get("status").asNumber().intValue() == 500) {
            return response.get("body").get("content");
        } else {
            return JsonValue.Null.INSTANCE;
        }
    }
}
