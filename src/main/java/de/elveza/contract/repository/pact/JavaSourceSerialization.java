/*
 * Converts captured interactions to and from Pact JSON in a form where each request body carries a
 * provider class name and a generated Java test source. When writing, toRequestBody builds an
 * object with a "clazz" string and a "source" array holding one element per source line, and
 * toResponse always yields status 200 with no body, keeping only generators and matching rules.
 * When reading, fromPactIo takes the provider and consumer names and rebuilds each interaction
 * from the same two fields under request.body.content. Writer and reader therefore have to agree
 * on the "clazz" and "source" field names.
 */
package de.elveza.contract.repository.pact;

import au.com.dius.pact.core.model.HttpResponse;
import au.com.dius.pact.core.model.OptionalBody;
import au.com.dius.pact.core.support.json.JsonValue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.elveza.contract.Consumer;
import de.elveza.contract.Interaction;
import de.elveza.contract.Pact;
import de.elveza.contract.Provider;
import de.elveza.contract.config.Configuration;
import de.elveza.contract.interaction.CapturedInteraction;
import de.elveza.contract.interaction.java.JavaSourceInteractionToBeVerified;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class JavaSourceSerialization implements PactIoSerialization {

    /**
     * {@inheritDoc}
     *
     * Stores the provider class name and a generated Java test source, split
     * into lines, in the request body.
     */
    @Override
    public OptionalBody toRequestBody(final CapturedInteraction interaction, final ObjectNode interactionNode) {
        final var body = interactionNode.objectNode();
        final var providerType = interaction.clazz;
        body.put("clazz", providerType.getName());
        // The fully qualified name goes into the import, the simple name types the parameter, and
        // the return value's string form is placed verbatim as a Java expression; for example, a
        // method "count" returning 42 produces assertThat(provider.count()).isEqualTo(42).
        final var sources = """
                    import static org.assertj.core.api.Assertions.assertThat;
                    import %s;

                    public class Test {
                      public static void test(final %s provider) {
                        assertThat(provider.%s()).isEqualTo(%s);
                      }
                    }
                    """
                .formatted(providerType.getName(), providerType.getSimpleName(), interaction.methodName,
                        interaction.returnValue);
        addSource(body, sources);
        return body(body);
    }

    private void addSource(final ObjectNode body, final String sources) {
        // String.split drops trailing empty strings, so the text block's final newline does not
        // become an empty array element; getSource adds that newline back when reading.
        final var sourceLines = sources.split("\n");
        final ArrayNode sourcesArray = body.arrayNode(sourceLines.length);
        Arrays.asList(sourceLines).forEach(sourcesArray::add);
        body.set("source", sourcesArray);
    }

    /** {@inheritDoc} */
    @Override
    public HttpResponse toResponse(final JsonNode interactionNode) {
        final JsonNode generatorsNode = interactionNode.get("generators");
        final JsonNode matchingRulesNode = interactionNode.get("matchingRules");
        // The response never carries the return value, because the expected value is already
        // embedded in the generated source's assertion.
        return response(200, OptionalBody.missing(), generatorsNode, matchingRulesNode);
    }

    /** {@inheritDoc} */
    @Override
    public Pact fromPactIo(final JsonValue.Object input, final Configuration configuration) {
        final var providerName = input.get(PactIo.PROVIDER_FIELD).get("name").asString();
        final var consumerName = input.get(PactIo.CONSUMER_FIELD).get("name").asString();
        final var interactions = readInteractions(input.get(PactIo.INTERACTIONS_FIELD));
        return new Pact(new Provider(providerName), new Consumer(consumerName), Collections.emptyList(),
                interactions);
    }

    private List<Interaction> readInteractions(final JsonValue interactions) {
        // A missing or JSON-null interactions field gives an empty list; any other value must be
        // an array, or the cast throws ClassCastException.
        if (interactions == null || interactions.isNull()) {
            return Collections.emptyList();
        } else {
            return readInteractions((JsonValue.Array) interactions);
        }
    }

    private List<Interaction> readInteractions(final JsonValue.Array interactions) {
        return readInteractions(interactions.getValues());
    }

    private List<Interaction> readInteractions(final List<JsonValue> interactions) {
        // Each element is cast to an object, so a non-object entry fails the whole read.
        return interactions.stream().map(interaction -> readInteraction((JsonValue.Object) interaction))
                .collect(Collectors.toList());
    }

    private Interaction readInteraction(final JsonValue interaction) {
        final var description = interaction.get("description").asString();
        final var clazz = getProviderType(interaction);
        final var source = getSource(interaction);
        return new JavaSourceInteractionToBeVerified(description, source, clazz);
    }

    /**
     * The class must be loadable on this code's classpath; ClassNotFoundException is rethrown as
     * IllegalArgumentException with the cause kept.
     */
    private Class getProviderType(final JsonValue interaction) {
        try {
            final var className = interaction.get("request").get("body").get("content").get("clazz").asString();
            return Class.forName(className);
        } catch (final ClassNotFoundException e) {
            throw new IllegalArgumentException("Failed to load instance type", e);
        }
    }

    /**
     * Lines are joined with "\n" and one trailing "\n" is appended, so ["a","b"] becomes "a\nb\n",
     * matching the newline-terminated template split by addSource.
     */
    private String getSource(final JsonValue interaction) {
        return interaction.get("request").get("body").get("content").get("source").asArray().getValues().stream()
                .map(JsonValue::asString).collect(Collectors.joining("\n")) + "\n";
    }
}
