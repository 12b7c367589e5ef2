/*
 * Converts between the flat interaction JSON of the repository and Pact's model. toRequestBody and
 * toResponse split a flat interaction into a request body describing the call and an HTTP response
 * whose status encodes the outcome. That is 200 with the return value, 500 with the stack trace,
 * or 200 with a missing body. fromPactIo reverses this: it lifts each interaction's request body
 * content back to top-level fields and rewrites response generator and matching-rule paths under
 * $.returnValue. It then prints the rebuilt tree and parses it with PactInput.fromJSON.
 */
package de.elveza.contract.repository.pact.json;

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
import de.elveza.contract.repository.pact.PactIo;
import de.elveza.contract.repository.pact.PactIoSerialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public class PactJsonSerialization implements PactIoSerialization {

    @Override
    public OptionalBody toRequestBody(final CapturedInteraction interaction,
            final ObjectNode interactionNode) {
        // Removals happen on a deep copy, so the caller's interaction node keeps every field.
        final ObjectNode bodyInput = interactionNode.deepCopy();
        bodyInput.remove(PactIo.PROVIDER_STATE_FIELD);
        bodyInput.remove(PactIo.DESCRIPTION_FIELD);
        bodyInput.remove(PactIo.RETURN_VALUE_FIELD);
        bodyInput.remove(PactIo.THROWABLE_STACKTRACE_FIELD);
        // generators and matchingRules are read by toResponse, so they are kept out of the request
        // body along with provider state, description, return value and stack trace.
        bodyInput.remove("generators");
        bodyInput.remove("matchingRules");
        ensureOnlyFieldNames(bodyInput, PactIo.OBJECT_REFERENCES_FIELD, PactIo.CLAZZ_FIELD,
                PactIo.METHOD_NAME_FIELD, PactIo.PARAMETER_TYPES_FIELD, PactIo.ARGUMENTS_FIELD);
        return body(bodyInput);
    }

    @Override
    public HttpResponse toResponse(final JsonNode interactionNode) {
        // The return value is checked before the stack trace. So a node holding both gives a 200
        // response carrying the return value.
        final JsonNode generatorsNode = interactionNode.get("generators");
        final JsonNode matchingRulesNode = interactionNode.get("matchingRules");
        final JsonNode returnValueNode = interactionNode.get(PactIo.RETURN_VALUE_FIELD);
        if (isPresent(returnValueNode)) {
            return response(200, returnValueNode, generatorsNode,
                    matchingRulesNode);
        }
        final JsonNode stackTraceNode = interactionNode
                .get(PactIo.THROWABLE_STACKTRACE_FIELD);
        if (isPresent(stackTraceNode)) {
            return response(500, stackTraceNode, generatorsNode,
                    matchingRulesNode);
        }
        // With neither field present, the response is 200 with a missing body rather than an empty
        // one.
        return response(200, OptionalBody.missing(), generatorsNode,
                matchingRulesNode);
    }

    @Override
    public Pact fromPactIo(final JsonValue.Object input,
            final Configuration configuration) {
        // The document is rebuilt with only four fields: provider, consumer, recording
        // transformations taken from metadata, and the flattened interactions.
        final JsonValue.Object mappedPactNodes = new JsonValue.Object(
                Map.of(PactIo.PROVIDER_FIELD, input.get(PactIo.PROVIDER_FIELD),
                        PactIo.CONSUMER_FIELD, input.get(PactIo.CONSUMER_FIELD),
                        PactIo.RECORDING_TRANSFORMATIONS_FIELD,
                        mapRecordingTransformations(input.get("metadata")),
                        PactIo.INTERACTIONS_FIELD,
                        mapInteractions(input.get(PactIo.INTERACTIONS_FIELD))));
        // PactInput.fromJSON takes text, so the rebuilt tree is serialised first.
        final var mappedJson = mappedPactNodes.prettyPrint(0, false);
        return PactInput.fromJSON(mappedJson, configuration, true);
    }

    private static JsonValue mapRecordingTransformations(
            final JsonValue metadata) {
        // Missing metadata gives an explicit JSON null for recording transformations instead of
        // leaving the field out.
        if (metadata == null || metadata.isNull()) {
            return JsonValue.Null.INSTANCE;
        }
        return metadata.get(PactIo.RECORDING_TRANSFORMATIONS_FIELD);
    }

    private static JsonValue.Array mapInteractions(
            final JsonValue interactions) {
        // A missing or null interactions field yields an empty array. Any other value is cast to
        // an array.
        if (interactions == null || interactions.isNull()) {
            return new JsonValue.Array();
        }
        return mapInteractions((JsonValue.Array) interactions);
    }

    private static JsonValue.Array mapInteractions(
            final JsonValue.Array interactions) {
        return new JsonValue.Array(mapInteractions(interactions.getValues()));
    }

    private static List<JsonValue> mapInteractions(
            final List<JsonValue> interactions) {
        return interactions.stream()
                .map(interaction -> mapInteraction(
                        (JsonValue.Object) interaction))
                .collect(Collectors.toList());
    }

    private static JsonValue mapInteraction(
            final JsonValue.Object interaction) {
        // String.replace rewrites every literal dollar sign, not only the leading one. So $.name
        // becomes $.returnValue.name and a bare $ becomes $.returnValue.
        final UnaryOperator<String> returnValuePathTranslation = jsonPath -> jsonPath.replace("$",
                "$.returnValue");
        final JsonValue.Object interactionNode = new JsonValue.Object();
        // Fields are added in a fixed order. The provider state keeps only the first entry of
        // Pact's providerStates array.
        interactionNode.add(PactIo.DESCRIPTION_FIELD,
                interaction.get(PactIo.DESCRIPTION_FIELD));

        // add provider state
        interactionNode.add(PactIo.PROVIDER_STATE_FIELD, mapProviderState(interaction));

        // add generators
        interactionNode.add(PactIo.GENERATORS_FIELD,
                getGenerators(interaction, returnValuePathTranslation));

        // flatten request body content
        interactionNode.add(PactIo.OBJECT_REFERENCES_FIELD, interaction.get("request")
                .get("body")
                .get("content")
                .get(PactIo.OBJECT_REFERENCES_FIELD));
        interactionNode.add(PactIo.CLAZZ_FIELD, interaction.get("request")
                .get("body")
                .get("content")
                .get(PactIo.CLAZZ_FIELD));
        interactionNode.add(PactIo.METHOD_NAME_FIELD, interaction.get("request")
                .get("body")
                .get("content")
                .get(PactIo.METHOD_NAME_FIELD));
        interactionNode.add(PactIo.PARAMETER_TYPES_FIELD, interaction.get("request")
                .get("body")
                .get("content")
                .get(PactIo.PARAMETER_TYPES_FIELD));
        interactionNode.add(PactIo.ARGUMENTS_FIELD, interaction.get("request")
                .get("body")
                .get("content")
                .get(PactIo.ARGUMENTS_FIELD));

        // add matching rules
        final JsonValue matchingRules = getMatchingRules(
                interaction.get("response"), returnValuePathTranslation);
        // Matching rules come only from the response. Unlike generators, which are set to JSON
        // null, the field is left out entirely when there are none.
        if (matchingRules != null) {
            interactionNode.add(PactIo.MATCHING_RULES_FIELD, matchingRules);
        }

        // add eventual return value or throwable stack trace
        interactionNode.add(PactIo.RETURN_VALUE_FIELD,
                mapReturnValue(interaction.get("response")));
        // Both fields are always added. For statuses other than 200 and 500, or a 200 with a null
        // body, both hold JSON null.
        interactionNode.add(PactIo.THROWABLE_STACKTRACE_FIELD,
                mapThrowableStackTrace(interaction.get("response")));

        return interactionNode;
    }

    private static JsonValue getGenerators(
            final JsonValue.Object interaction,
            final UnaryOperator<String> returnValuePathTranslation) {
        // LinkedHashMap keeps request generators ahead of response ones. A later put with an
        // existing path replaces the value but keeps the original position.
        final LinkedHashMap<String, JsonValue> generators = new LinkedHashMap<>();
        addGenerators(Generator.Part.Request, interaction, generators,
                UnaryOperator.identity());
        addGenerators(Generator.Part.Response, interaction, generators,
                returnValuePathTranslation);
        // With no generators in either part, the field becomes JSON null instead of an empty body
        // object.
        if (generators.isEmpty()) {
            return JsonValue.Null.INSTANCE;
        }
        return new JsonValue.Object(
                Map.of("body", new JsonValue.Object(generators)));
    }

    private static void addGenerators(final Generator.Part part,
            final JsonValue.Object interaction,
            final Map<String, JsonValue> generators,
            final UnaryOperator<String> jsonPathTranslation) {
        // The part name is lower-cased to find the section, so Request reads request and Response
        // reads response.
        final JsonValue responseNode = interaction
                .get(part.name().toLowerCase());
        if (responseNode == null || responseNode.isNull()) {
            return;
        }
        final JsonValue generatorsNode = responseNode.get("generators");
        if (generatorsNode == null || generatorsNode.isNull()) {
            return;
        }
        final JsonValue bodyNode = generatorsNode.get("body");
        if (bodyNode == null || bodyNode.isNull()) {
            return;
        }
        // Each generator is keyed by its translated JSON path and stored as part, mapped data type
        // and expression strings.
        bodyNode.asObject()
                .getEntries()
                .forEach((jsonPath, generatorNode) -> {
                    final String translatedPath = jsonPathTranslation
                            .apply(jsonPath);
                    final DataType dataType = mapDataType(
                            generatorNode
                                    .get("dataType")
                                    .asString());
                    final String expression = generatorNode
                            .get("expression")
                            .asString();
                    generators.put(translatedPath,
                            new JsonValue.Object(Map.of("part",
                                    new JsonValue.StringValue(part.name()),
                                    "dataType",
                                    new JsonValue.StringValue(dataType.name()),
                                    "expression",
                                    new JsonValue.StringValue(expression))));
                });
    }

    private static DataType mapDataType(final String pactDataType) {
        // Pact's RAW type becomes OBJECT. Any other name must match a DataType constant exactly,
        // or valueOf throws IllegalArgumentException.
        if (pactDataType.equals(au.com.dius.pact.core.support.expressions.DataType.RAW.name())) {
            return DataType.OBJECT;
        } else {
            return DataType.valueOf(pactDataType);
        }
    }

    private static JsonValue getMatchingRules(
            final JsonValue response,
            final UnaryOperator<String> returnValuePathTranslation) {
        // Only the response's matching rules are collected here, each under its path rewritten by
        // the translation.
        final LinkedHashMap<String, JsonValue> matchingRules = new LinkedHashMap<>();
        addMatchingRules(response.get("matchingRules"), matchingRules,
                returnValuePathTranslation);
        if (matchingRules.isEmpty()) {
            return null;
        }
        return new JsonValue.Object(
                Map.of("body", new JsonValue.Object(matchingRules)));
    }

    private static void addMatchingRules(
            final JsonValue matchingRulesNode,
            final LinkedHashMap<String, JsonValue> matchingRules,
            final UnaryOperator<String> returnValuePathTranslation) {
        if (matchingRulesNode == null || matchingRulesNode.isNull()) {
            return;
        }
        final JsonValue bodyNode = matchingRulesNode.get("body");
        if (bodyNode == null || bodyNode.isNull()) {
            return;
        }
        bodyNode.asObject()
                .getEntries()
                .forEach((jsonPath, matchingRuleGroupNode) -> {
                    final String translatedPath = returnValuePathTranslation
                            .apply(jsonPath);
                    matchingRules.put(translatedPath, matchingRuleGroupNode);
                });
    }

    private static JsonValue mapProviderState(
            final JsonValue.Object interaction) {
        final JsonValue providerStatesJson = interaction.get("providerStates");
        if (providerStatesJson == JsonValue.Null.INSTANCE) {
            return JsonValue.Null.INSTANCE;
        }
        final JsonValue.Array providerStatesArray = providerStatesJson
                .asArray();
        // An empty array is treated like a null field and yields JSON null.
        if (providerStatesArray.size() == 0) {
            return JsonValue.Null.INSTANCE;
        }
        return providerStatesArray.get(0);
    }

    private static JsonValue mapReturnValue(final JsonValue response) {
        // A return value exists only for status 200 with a non-null body. For example, body
        // {content: 42} gives 42.
        if (response.get("status").asNumber().intValue() == 200
                && !response.get("body").isNull()) {
            return response.get("body").get("content");
        }
        return JsonValue.Null.INSTANCE;
    }

    private static JsonValue mapThrowableStackTrace(final JsonValue response) {
        // Any other status, such as 404, leaves the stack trace as JSON null.
        if (response.get("status").asNumber().intValue() == 500) {
            return response.get("body").get("content");
        }
        return JsonValue.Null.INSTANCE;
    }

}
