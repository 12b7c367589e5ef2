/*
 * Writes pacts, single captured interactions and other values to JSON, as a string, a file or a
 * tree. All routes build their serializer through serializeWithObjectReferences, which registers
 * the output strategy's serializer module with holders for the current interaction context and
 * container execution. Pacts are written field by field with interactions added last, each
 * interaction serialized by the output strategy of its own container execution after the holders
 * have been switched to it.
 */
package de.elveza.contract.pact;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.elveza.contract.Pact;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.execution.RecordingExecution;
import de.elveza.contract.interaction.CapturedInteraction;
import de.elveza.contract.interaction.InteractionContext;
import de.elveza.contract.io.Output;
import de.elveza.contract.io.OutputStrategy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface PactOutput {

    /**
     * Uses the container execution also as the recording execution whose context supplies the
     * configuration.
     */
    public static <I> JsonNode transformValue(final I value, final InteractionContext interactionContext,
        final RecordingContainerExecution<?> containerExecution) {
        return transformValue(value, interactionContext, containerExecution, containerExecution);
    }

    /**
     * Both holders start filled, so a value outside a pact is serialized against the given
     * interaction and container; only the right-hand part of Output's result, the tree, is
     * returned.
     */
    public static <I> JsonNode transformValue(final I value, final InteractionContext interactionContext,
        final RecordingContainerExecution<?> containerExecution, final RecordingExecution<?, ?> execution) {
        return Output
            .transformValue(value,
                serializeWithObjectReferences(Optional.of(interactionContext), Optional.of(containerExecution),
                    execution.context),
                execution.context.configuration.ioConfig)
            .getRight();
    }

    /**
     * No interaction context is known up front; the optional container execution seeds its holder
     * until the first interaction replaces it.
     */
    public static String toJSON(final Pact pact, final ExecutionContext context,
        final Optional<RecordingContainerExecution<?>> optionalInitialContainerExecution) {
        return Output.toJSON(pact,
            serializeWithObjectReferences(Optional.empty(), optionalInitialContainerExecution, context),
            context.configuration.ioConfig);
    }

    /**
     * Both holders start empty and are filled only as interactions are serialized.
     */
    public static void serialize(final Pact pact, final Path path, final ExecutionContext context) {
        Output.serialize(pact, path,
            serializeWithObjectReferences(Optional.empty(), Optional.empty(), context), context.configuration.ioConfig);
    }

    public static <I> BiFunction<I, ObjectMapper, JsonNode> serializeWithObjectReferences(
        final Optional<InteractionContext> optionalInitialInteractionContext,
        final Optional<RecordingContainerExecution<?>> optionalInitialContainerExecution,
        final ExecutionContext context) {
        // A fresh module is registered on the passed mapper for each call, bound to this call's
        // own holders.
        return (value, objectMapper) -> {
            // Each invocation tracks its own current interaction context and container
            // execution
            final AtomicReference<InteractionContext> interactionContext = new AtomicReference<>();
            final AtomicReference<RecordingContainerExecution<?>> containerExecution = new AtomicReference<>();
            optionalInitialInteractionContext.ifPresent(interactionContext::set);
            optionalInitialContainerExecution.ifPresent(containerExecution::set);
            final com.fasterxml.jackson.databind.Module module = context.outputStrategy
                .serializerModule(interactionContext, containerExecution, context);
            objectMapper.registerModule(module);
            if (value instanceof Pact) {
                // Fields other than 'interactions' are serialized via the object mapper,
                // interactions via the output strategy.
                final ObjectNode rootNode = objectMapper.getNodeFactory().objectNode();
                serializeFieldsExceptInteractions(value, value.getClass(), rootNode, objectMapper);
                // The callback switches both holders to the interaction being written, so the
                // holders the module was given refer to that interaction while it is serialized.
                serializeInteractions((Pact) value, rootNode, objectMapper, (newInteractionContext,
                    newContainerExecution) -> {
                    interactionContext.set(newInteractionContext);
                    containerExecution.set(newContainerExecution);
                });
                return rootNode;
            } else if (value instanceof CapturedInteraction) {
                return serializeInteraction((CapturedInteraction) value, objectMapper,
                    (newInteractionContext, newContainerExecution) -> {
                        interactionContext.set(newInteractionContext);
                        containerExecution.set(newContainerExecution);
                    });
            } else {
                // Any other value goes straight through the mapper and its newly registered
                // module.
                return objectMapper.valueToTree(value);
            }
        };
    }

    /**
     * Recurses to the top of the hierarchy first, so superclass fields are written before subclass
     * fields, and a same-named subclass field overwrites the earlier entry.
     */
    private static void serializeFieldsExceptInteractions(final Object object, final Class<?> type,
        final ObjectNode rootNode, final ObjectMapper objectMapper) {
        final Class<?> superclass = type.getSuperclass();
        if (superclass != null) {
            serializeFieldsExceptInteractions(object, superclass, rootNode, objectMapper);
        }
        // Transient fields are skipped, as is interactions; ensureFieldName fails fast if Pact no
        // longer has a public field of that name.
        Arrays.stream(type.getDeclaredFields()).filter(field -> !Modifier.isTransient(field.getModifiers()))
            .filter(field -> !field.getName().equals(ensureFieldName("interactions", Pact.class)))
            .forEach(serializeField(object, rootNode, objectMapper));
    }

    private static Consumer<? super Field> serializeField(final Object object, final ObjectNode rootNode,
        final ObjectMapper objectMapper) {
        return field -> {
            try {
                field.setAccessible(true);
                final Object value = field.get(object);
                // Null fields and empty collections produce no key; empty maps and arrays are not
                // Collections and are still written.
                if (value == null) {
                    return;
                } else if ((value instanceof Collection) && (((Collection<?>) value).isEmpty())) {
                    // Empty collections are omitted
                    return;
                }
                final JsonNode jsonNode = objectMapper.valueToTree(value);
                // The JSON key is the Java field name.
                rootNode.set(field.getName(), jsonNode);
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private static void serializeInteractions(final Pact pact, final ObjectNode rootNode, //
            final ObjectMapper objectMapper, //
            final BiConsumer<InteractionContext, RecordingContainerExecution<?>> contextConsumer) {
        // Every interaction must be a CapturedInteraction; order is preserved.
        final List<JsonNode> jsonInteractionElements = pact.interactions.stream()
            .map(interaction -> (CapturedInteraction) interaction)
            .map(serializeInteraction(objectMapper, contextConsumer)).collect(Collectors.toList());
        final ArrayNode jsonInteractions = objectMapper.getNodeFactory().arrayNode(jsonInteractionElements.size());
        jsonInteractions.addAll(jsonInteractionElements);
        // Set after the other fields, so interactions comes last in the object.
        rootNode.set(ensureFieldName("interactions", Pact.class), jsonInteractions);
    }

    private static Function<? super CapturedInteraction, JsonNode> serializeInteraction(final ObjectMapper objectMapper,
        final BiConsumer<InteractionContext, RecordingContainerExecution<?>> contextConsumer) {
        return interaction -> serializeInteraction(interaction, objectMapper, contextConsumer);
    }

    public static JsonNode serializeInteraction(final CapturedInteraction interaction,
        final ObjectMapper objectMapper,
        final BiConsumer<InteractionContext, RecordingContainerExecution<?>> contextConsumer) {
        // Holders are updated before serialization starts, and the strategy comes from the
        // interaction's own container execution rather than from the context given to
        // serializeWithObjectReferences.
        contextConsumer.accept(interaction.interactionContext, interaction.containerExecution);
        final OutputStrategy outputStrategy = interaction.containerExecution.context.outputStrategy;
        return outputStrategy.serializeInteraction(interaction, objectMapper);
    }

    /**
     * Returns the given name unchanged when the type has a public field of that name, otherwise
     * throws IllegalStateException, tying string literals to the real field.
     */
    static String ensureFieldName(final String fieldName, final Class<?> type) {
        try {
            return type.getField(fieldName).getName();
        } catch (final NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

}
