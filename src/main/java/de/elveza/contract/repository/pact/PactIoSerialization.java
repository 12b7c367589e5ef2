/*
 * Converts between the JSON node of a captured interaction and the request and response of a pact
 * file, and reads a whole pact back from the pact's JSON object. Implementers supply those three
 * conversions. The default methods provide shared pieces: a field-name check, a pretty-printed
 * JSON body, a null-or-missing test, and response assembly. That assembly copies matching rules
 * and provider-state generators out of the node's "body" entries and rewrites paths under
 * $.returnValue to the response root.
 */
package de.elveza.contract.repository.pact;

import au.com.dius.pact.core.model.ContentType;
import au.com.dius.pact.core.model.HttpResponse;
import au.com.dius.pact.core.model.OptionalBody;
import au.com.dius.pact.core.model.generators.Category;
import au.com.dius.pact.core.model.generators.Generators;
import au.com.dius.pact.core.model.generators.ProviderStateGenerator;
import au.com.dius.pact.core.model.matchingrules.MatchingRuleGroup;
import au.com.dius.pact.core.model.matchingrules.MatchingRulesImpl;
import au.com.dius.pact.core.support.expressions.DataType;
import au.com.dius.pact.core.support.json.JsonParser;
import au.com.dius.pact.core.support.json.JsonValue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.elveza.contract.Pact;
import de.elveza.contract.config.Configuration;
import de.elveza.contract.interaction.CapturedInteraction;
import de.elveza.contract.pact.generator.Generator;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Maps the JSON of a captured interaction to the request and response of a pact file, and a pact
 * file back to a {@link Pact}.
 */
public interface PactIoSerialization {

    OptionalBody toRequestBody(CapturedInteraction interaction, ObjectNode interactionNode);

    HttpResponse toResponse(JsonNode interactionNode);

    Pact fromPactIo(JsonValue.Object input, Configuration configuration);

    /**
     * Throws on the first field of the node whose name is not listed. An empty node passes; with
     * no valid names given, any field fails.
     */
    default void ensureOnlyFieldNames(final ObjectNode node, final String... validFieldNames) {
        final List<String> validFieldNamesList = Arrays.asList(validFieldNames);
        node.fieldNames().forEachRemaining(fieldName -> {
            if (!validFieldNamesList.contains(fieldName)) {
                throw new IllegalArgumentException("Unexpected field name " + fieldName);
            }
        });
    }

    default OptionalBody body(final JsonNode bodyNode) {
        // The bytes are the pretty-printed JSON in UTF-8, tagged as JSON content.
        return OptionalBody.body(bodyNode.toPrettyString().getBytes(StandardCharsets.UTF_8), ContentType.getJSON());
    }

    default boolean isPresent(final JsonNode node) {
        // A JSON null counts as absent, the same as a missing field for which get returned null.
        return node != null && !node.isNull();
    }

    default HttpResponse response(final int status, final JsonNode bodyNode, final JsonNode generatorsNode,
            final JsonNode matchingRulesNode) {
        return response(status, body(bodyNode), generatorsNode, matchingRulesNode);
    }

    /**
     * The response gets the generators of the response part and the matching rules, both with
     * paths relative to the return value.
     */
    default HttpResponse response(final int status, final OptionalBody body, final JsonNode generatorsNode,
            final JsonNode matchingRulesNode) {
        // String.replace rewrites every occurrence, so "$.returnValue.name" becomes "$.name".
        // Paths that do not contain the prefix pass through unchanged.
        final UnaryOperator<String> returnValuePathTranslation = jsonPath -> jsonPath.replace("$.returnValue", "$");
        final MatchingRulesImpl matchingRules = new MatchingRulesImpl();
        if (isPresent(matchingRulesNode)) {
            // The rules are reparsed from the Jackson node's text into pact's own JSON types. Only
            // the "body" entries are read, and each path gets its rule group under the translated
            // path.
            JsonParser.parseString(matchingRulesNode.toString()).get("body").asObject().getEntries()
                    .forEach((jsonPath, rules) -> matchingRules.addCategory("body")
                            .setRules(returnValuePathTranslation.apply(jsonPath), MatchingRuleGroup.fromJson(rules)));
        }
        return new HttpResponse(status, Map.of("Content-Type", List.of("application/json")), body, matchingRules,
                generators(generatorsNode, Generator.Part.Response, returnValuePathTranslation));
    }

    /**
     * Turns the provider-state lookups of the given part into pact provider-state generators.
     */
    default Generators generators(final JsonNode generatorsNode, final Generator.Part part,
            final UnaryOperator<String> pathTranslation) {
        final Generators generators = new Generators();
        if (isPresent(generatorsNode)) {
            JsonParser.parseString(generatorsNode.toString()).get("body").asObject().getEntries()
                    .forEach((jsonPath, lookup) -> {
                        // Generators recorded for the other part are skipped, so one generators
                        // node serves both the request and the response.
                        if (part.name().equals(lookup.get("part").asString())) {
                            // Only the exact text "STRING" selects DataType.STRING; any other
                            // value, including another letter case, falls back to RAW.
                            final DataType dataType = lookup.get("dataType").asString().equals("STRING")
                                    ? DataType.STRING : DataType.RAW;
                            // Each matching lookup becomes a body generator at the translated
                            // path, whose value comes from the provider-state context by the
                            // lookup's expression.
                            generators.addGenerator(Category.BODY, pathTranslation.apply(jsonPath),
                                    new ProviderStateGenerator(lookup.get("expression").asString(), dataType));
                        }
                    });
        }
        return generators;
    }
}
