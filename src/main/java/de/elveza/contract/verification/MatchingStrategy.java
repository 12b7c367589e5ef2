/*
 * Defines two ways to check a value produced while verifying a recorded interaction against that
 * interaction's expected return value; each fails through an AssertJ assertion. PACT_IO_MATCHERS
 * serializes both values to JSON with the execution context's output strategy and mapper, then
 * runs Pact's JSON body matcher with the interaction's body matching rules after rewriting their
 * paths. ASSERTJ_EQUALITY compares the objects with equals. The private helpers form the
 * PACT_IO_MATCHERS pipeline: rules become Pact rule groups, the actual value is round-tripped, and
 * both sides become Pact bodies.
 */
package de.elveza.contract.verification;

import au.com.dius.pact.core.matchers.BodyMatchResult;
import au.com.dius.pact.core.matchers.JsonContentMatcher;
import au.com.dius.pact.core.matchers.MatchingContext;
import au.com.dius.pact.core.model.OptionalBody;
import au.com.dius.pact.core.model.matchingrules.MatchingRuleCategory;
import au.com.dius.pact.core.model.matchingrules.MatchingRuleGroup;
import au.com.dius.pact.core.model.matchingrules.RuleLogic;
import au.com.dius.pact.core.support.json.JsonParser;
import au.com.dius.pact.core.support.json.JsonValue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.interaction.json.InteractionToBeVerified;
import de.elveza.contract.io.ObjectMapping;
import de.elveza.contract.pact.Category;
import de.elveza.contract.pact.matching.MatchingRule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.assertj.core.api.Assertions;

/**
 * The pair holds the execution context on the left and the interaction on the right. The second
 * argument is the actual value to check.
 */
public interface MatchingStrategy extends
        BiConsumer<Pair<ExecutionContext, InteractionToBeVerified>, Object> {

    @Override
    void accept(Pair<ExecutionContext, InteractionToBeVerified> executionContextAndInteraction,
            Object actualValue);

    MatchingStrategy PACT_IO_MATCHERS = (executionContextAndInteraction, actualValue) -> {
        final ExecutionContext executionContext = executionContextAndInteraction.getLeft();
        final InteractionToBeVerified interaction = executionContextAndInteraction.getRight();
        final ObjectMapper pactMapper = ObjectMapping.objectMapper(executionContext);
        final BodyMatchResult result = matchReturnValue(
                executionContext,
                pactMapper,
                interaction,
                actualValue);
        // The failure message includes the whole result object, which holds the matcher's mismatch
        // details.
        Assertions.assertThat(result.matchedOk())
                .describedAs("The interaction %s did not yield the expected result: %s",
                        interaction.description, result)
                .isTrue();
    };

    MatchingStrategy ASSERTJ_EQUALITY = (executionContextAndInteraction, actualValue) -> {
        final InteractionToBeVerified interaction = executionContextAndInteraction.getRight();
        // Compares with equals directly, with no serialization and no matching rules. The actual
        // object must therefore equal the stored returnValue as it was deserialized.
        Assertions.assertThat(actualValue)
                .describedAs("The interaction %s did not yield the expected result",
                        interaction.description)
                .isEqualTo(interaction.returnValue);
    };

    private static BodyMatchResult matchReturnValue(
            final ExecutionContext executionContext,
            final ObjectMapper pactMapper,
            final InteractionToBeVerified interaction,
            final Object transformedReturnValue) {
        // Both sides go through the same output strategy and mapper, and the actual value is
        // read back first as the recorded one was (List.of becomes an ArrayList), so only
        // differences in content can cause a mismatch.
        final OptionalBody expected = toBody(interaction.returnValue, executionContext, pactMapper);
        final OptionalBody actual = toBody(readBack(transformedReturnValue, executionContext, pactMapper),
                executionContext, pactMapper);
        final MatchingRuleCategory matchingRuleCategory = matchingRuleCategory(
                interaction.matchingRules,
                pactMapper);
        final MatchingContext matchingContext = new MatchingContext(
                matchingRuleCategory,
                true,
                Map.of());
        return JsonContentMatcher.INSTANCE.matchBody(expected, actual, matchingContext);
    }

    private static MatchingRuleCategory matchingRuleCategory(
            final Map<Category, Map<String, List<MatchingRule>>> matchingRules,
            final ObjectMapper pactMapper) {
        // Only the body category is used. An interaction without body rules yields an empty
        // category, so the values are compared with no rules at all.
        final Map<String, List<MatchingRule>> bodyMatchingRules = matchingRules.get(Category.body);
        final Map<String, MatchingRuleGroup> matchingRuleGroups = matchingRuleGroups(
                bodyMatchingRules, pactMapper);
        return new MatchingRuleCategory(Category.body.name(), matchingRuleGroups);
    }

    private static Map<String, MatchingRuleGroup> matchingRuleGroups(
            final Map<String, List<MatchingRule>> bodyMatchingRules,
            final ObjectMapper pactMapper) {
        // A null map here comes from matchingRuleCategory when the body category is absent.
        if (bodyMatchingRules == null) {
            return Collections.emptyMap();
        } else {
            // LinkedHashMap keeps the recorded rule order. If two paths become equal after
            // rewriting, the later entry's group replaces the earlier one.
            LinkedHashMap<String, MatchingRuleGroup> matchingRuleGroups = new LinkedHashMap<>();
            bodyMatchingRules.entrySet().forEach(entry -> {
                final Entry<String, MatchingRuleGroup> mappedEntry = toMatchingRuleGroupEntry(
                        pactMapper).apply(entry);
                matchingRuleGroups.put(mappedEntry.getKey(), mappedEntry.getValue());
            });
            return matchingRuleGroups;
        }
    }

    private static Function<Entry<String, List<MatchingRule>>, Entry<String, MatchingRuleGroup>>
    toMatchingRuleGroupEntry(final ObjectMapper pactMapper) {
        return jsonPathAndMatchingRules -> {
            // Recorded paths are rooted at the returnValue field, while the matched body is the
            // return value itself, so $.returnValue.items[0] becomes $.items[0]. replace rewrites
            // every occurrence, not only the prefix.
            String jsonPath = jsonPathAndMatchingRules.getKey().replace("$.returnValue", "$");
            MatchingRuleGroup matchingRuleGroup = toMatchingRuleGroup(
                    jsonPathAndMatchingRules.getValue(),
                    pactMapper);
            return new ImmutablePair<>(jsonPath, matchingRuleGroup);
        };
    }

    private static MatchingRuleGroup toMatchingRuleGroup(
            final List<MatchingRule> matchingRules,
            final ObjectMapper pactMapper) {
        // Each rule is written to JSON with the same mapper and reparsed with Pact's own parser,
        // so that Pact's MatchingRule.fromJson can build its rule type. An empty list gives a
        // group with no rules.
        List<au.com.dius.pact.core.model.matchingrules.MatchingRule> rules = matchingRules.stream()
                .map(toJsonValue(pactMapper))
                .map(jsonValue -> au.com.dius.pact.core.model.matchingrules.MatchingRule.fromJson(
                        jsonValue))
                .collect(Collectors.toList());
        // AND means every rule in the group must pass for that path.
        return new MatchingRuleGroup(rules, RuleLogic.AND);
    }

    private static Function<MatchingRule, JsonValue> toJsonValue(
            final ObjectMapper pactMapper) {
        return rule -> {
            try {
                return JsonParser.parseString(pactMapper.writeValueAsString(rule));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    private static Object readBack(
            final Object transformedReturnValue,
            final ExecutionContext executionContext,
            final ObjectMapper pactMapper) {
        try {
            // Serializing and then reading back as Object turns the value into the generic map and
            // list form Jackson produces for Object. The second serialization in toBody then sees
            // the same shapes as the expected side.
            return pactMapper.readValue(executionContext.outputStrategy.serializeReturnValue(
                    transformedReturnValue, pactMapper), Object.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static OptionalBody toBody(
            final Object transformedReturnValue,
            final ExecutionContext executionContext,
            final ObjectMapper pactMapper) {
        final String json = executionContext.outputStrategy.serializeReturnValue(
                transformedReturnValue, pactMapper);
        // getBytes without a charset uses the platform default encoding.
        return OptionalBody.body(json.getBytes());
    }

}
