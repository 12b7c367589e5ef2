package de.elveza.contract.repository.pact;

import au.com.dius.pact.core.model.Consumer;
import au.com.dius.pact.core.model.DefaultPactReader;
import au.com.dius.pact.core.model.PactSpecVersion;
import au.com.dius.pact.core.model.Provider;
import au.com.dius.pact.core.model.ProviderState;
import au.com.dius.pact.core.model.Request;
import au.com.dius.pact.core.model.RequestResponseInteraction;
import au.com.dius.pact.core.model.RequestResponsePact;
import au.com.dius.pact.core.model.matchingrules.MatchingRulesImpl;
import au.com.dius.pact.core.support.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.elveza.contract.Interaction;
import de.elveza.contract.Pact;
import de.elveza.contract.config.Configuration;
import de.elveza.contract.interaction.CapturedInteraction;
import de.elveza.contract.pact.PactOutput;
import de.elveza.contract.pact.generator.Generator;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Maps pacts of this library to pact files and back, through the configured
 * {@link PactIoSerialization}; the successor of {@link PactMapping}, whose field names it shares.
 */
public interface PactIo extends PactMapping {

    String PROVIDER_FIELD = PactOutput.ensureFieldName("provider", Pact.class);
    String CONSUMER_FIELD = PactOutput.ensureFieldName("consumer", Pact.class);
    String INTERACTIONS_FIELD = PactOutput.ensureFieldName("interactions", Pact.class);
    String RECORDING_TRANSFORMATIONS_FIELD = PactOutput.ensureFieldName("recordingTransformations", Pact.class);
    String GENERATORS_FIELD = "generators";
    String MATCHING_RULES_FIELD = "matchingRules";

    /**
     * Pact files are written in V3, whose map holds plain Java values only.
     */
    PactSpecVersion PACT_VERSION = PactSpecVersion.V3;
    /**
     * A plain mapper without type information, as pact files have none.
     */
    ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static RequestResponsePact mapPact(final Pact pact) {
        return new RequestResponsePact(new Provider(pact.provider.name), new Consumer(pact.consumer.name),
                pact.interactions.stream().map(PactIo::mapInteraction).collect(Collectors.toList()),
                PactMapping.metaData(pact.recordingTransformations));
    }

    /**
     * Each call becomes a GET of /clazz/methodName; its body and response come from the
     * serialization configured for the interaction's execution.
     */
    private static au.com.dius.pact.core.model.Interaction mapInteraction(final Interaction rawInteraction) {
        if (!(rawInteraction instanceof CapturedInteraction)) {
            throw new IllegalArgumentException("Unexpected type " + rawInteraction.getClass());
        }
        final CapturedInteraction interaction = (CapturedInteraction) rawInteraction;
        final ObjectNode interactionNode = (ObjectNode) PactOutput.transformValue(interaction,
                interaction.interactionContext, interaction.containerExecution);
        final PactIoSerialization serialization = interaction.containerExecution.context.configuration.pactIoSerializationConfig
                .create();
        final Request request = new Request("GET", "/" + interaction.clazz.getName() + "/" + interaction.methodName,
                Map.of(), Map.of("Content-Type", List.of("application/json")),
                serialization.toRequestBody(interaction, interactionNode), new MatchingRulesImpl(),
                serialization.generators(interactionNode.get(GENERATORS_FIELD), Generator.Part.Request,
                        UnaryOperator.identity()));
        return new RequestResponseInteraction(interaction.description, providerStates(interactionNode), request,
                serialization.toResponse(interactionNode).toV3Response(), interaction.description);
    }

    /**
     * A parameterized state keeps its name and parameters; any other state becomes a state named
     * by its JSON.
     */
    private static List<ProviderState> providerStates(final JsonNode interactionNode) {
        final JsonNode providerStateNode = interactionNode.get(PROVIDER_STATE_FIELD);
        if (providerStateNode == null || providerStateNode.isNull()) {
            return List.of();
        } else if (providerStateNode.has("name")) {
            return List.of(new ProviderState(providerStateNode.get("name").asText(),
                    OBJECT_MAPPER.convertValue(providerStateNode.get("params"), Map.class)));
        }
        return List.of(new ProviderState(providerStateNode.toPrettyString()));
    }

    /**
     * Reads a pact file, as V4 so that bodies come with their parsed content.
     */
    static Pact readPact(final File file, final Configuration configuration) {
        final var pact = DefaultPactReader.INSTANCE.loadPact(file).asV4Pact().component1();
        return configuration.pactIoSerializationConfig.create()
                .fromPactIo(Json.toJson(pact.toMap(PactSpecVersion.V4)).asObject(), configuration);
    }
}
