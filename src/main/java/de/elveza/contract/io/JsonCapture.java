/*
 * Captures interactions as plain JSON: arguments, return values and interactions pass through
 * unchanged, and the real work happens at serialization. serializeInteraction builds one object
 * node, writing pact metadata with the caller's pact mapper and arguments and return value with
 * the payload mapper held here, so the two can be configured differently. serializerModule
 * registers one shared serializer for the runtime class of every participant in the execution
 * context. Null values and null or empty arrays are left out of the node instead of being written
 * as empty or null fields.
 */
package de.elveza.contract.io;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.elveza.contract.Interaction;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.interaction.InteractionContext;
import de.elveza.contract.invocation.InvocationContext;
import de.elveza.contract.io.jackson.OriginalProviderInstanceSerializer;
import de.elveza.contract.object.ObjectReference;
import de.elveza.contract.pact.PactOutput;
import de.elveza.contract.provider.Wrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

public class JsonCapture implements CaptureStrategy {

    /**
     * Used only for arguments and return values, always through writerFor(Object.class), so each
     * value is written as if declared Object.
     */
    private final ObjectMapper payloadMapper;

    public JsonCapture(final ObjectMapper payloadMapper) {
        this.payloadMapper = payloadMapper;
    }

    /**
     * Returns the caller's array itself; no wrapper or id is applied, so the recorded call sees
     * exactly the original arguments.
     */
    @Override
    public Object[] wrapArguments(final Method methodToRecord, final Object[] args,
            final InvocationContext context, final Wrapper wrapper) {
        return args;
    }

    @Override
    public Object wrapReturnValue(final Method methodToRecord, final Object returnValue,
            final InvocationContext context, final Wrapper wrapper) {
        // Returned as is, for the same reason as the arguments.
        return returnValue;
    }

    @Override
    public Interaction fromInteractionContext(final InteractionContext interactionContext,
            final Interaction interaction) {
        // Nothing is read from the context, so interactions captured this way get no object
        // references.
        return interaction;
    }

    @Override
    public Module serializerModule(final AtomicReference<InteractionContext> interactionContext,
            final AtomicReference<RecordingContainerExecution<?>> containerExecution,
            final ExecutionContext context) {
        // The name only identifies the module to Jackson; ObjectReferencesCapture registers its
        // module under the same name.
        final SimpleModule module = new SimpleModule(PactOutput.class.getSimpleName());
        final OriginalProviderInstanceSerializer serializer = new OriginalProviderInstanceSerializer(
                interactionContext, containerExecution);
        // One serializer instance is shared by every participant class, so all of them read the
        // same interaction and container references.
        addSerializerForProviderInstances(context, module, serializer);
        return module;
    }

    private static void addSerializerForProviderInstances(final ExecutionContext context,
            final SimpleModule module, final JsonSerializer<Object> serializer) {
        // Called once per participant; two participants of the same class simply register the same
        // serializer twice for that class.
        context.getParticipants().forEach(addSerializerForProviderInstance(module, serializer));
    }

    private static Consumer<Object> addSerializerForProviderInstance(final SimpleModule module,
            final JsonSerializer<Object> serializer) {
        // Keys on the runtime class of the participant object, not on any declared type.
        return participant -> module.addSerializer(participant.getClass(), serializer);
    }

    @Override
    public ObjectNode serializeInteraction(final Interaction interaction,
            final ObjectMapper pactMapper) {
        // The node comes from the pact mapper's factory so it matches the mapper that writes the
        // metadata.
        final ObjectNode interactionNode = pactMapper.getNodeFactory().objectNode();
        // Metadata is added before the payload, so in the resulting object the arguments and
        // returnValue fields come last.
        serializePactInformation(interaction, pactMapper, interactionNode);
        serializePayload(interaction, interactionNode);
        return interactionNode;
    }

    protected void serializePactInformation(final Interaction interaction,
            final ObjectMapper pactMapper, final ObjectNode interactionNode) {
        interactionNode.set("clazz", pactMapper.valueToTree(interaction.clazz));
        // Unlike the array and optional fields, methodName and description are always written, as
        // JSON null when the value is null.
        interactionNode.put("methodName", interaction.methodName);
        addArray("parameterTypes", interaction.parameterTypes, interactionNode, pactMapper);
        addArray("throwableStackTrace", interaction.throwableStackTrace, interactionNode,
                pactMapper);
        interactionNode.put("description", interaction.description);
        // A null set and an empty set both leave the field out; otherwise the set is converted to
        // an ObjectReference array before the pact mapper turns it into a tree.
        if (interaction.objectReferences != null && !interaction.objectReferences.isEmpty()) {
            final JsonNode objectReferences = pactMapper
                    .valueToTree(interaction.objectReferences.toArray(ObjectReference[]::new));
            interactionNode.set("objectReferences", objectReferences);
        }
        addNonNull("providerState", interaction.providerState, interactionNode, pactMapper);
    }

    protected void serializePayload(final Interaction interaction,
            final ObjectNode interactionNode) {
        // Both payload fields use the payload mapper's converters, not the pact mapper passed to
        // serializeInteraction.
        addArray("arguments", interaction.arguments, interactionNode,
                payloadArrayWithTypeInformation());
        addNonNull("returnValue", interaction.returnValue, interactionNode,
                payloadTreeWithTypeInformation());

    }

    /**
     * Writes the value to a JSON string with the payload writer and parses it back, so the tree
     * holds exactly what that writer emits. The checked JsonProcessingException is rethrown as
     * UncheckedIOException because a Function cannot throw it.
     */
    protected Function<Object, JsonNode> payloadTreeWithTypeInformation() {
        return value -> {
            try {
                final String jsonString = payloadMapper.writerFor(Object.class)
                        .writeValueAsString(value);
                return payloadMapper.readTree(jsonString);
            } catch (final JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    /**
     * Streams every element into one in-memory JSON array, each written as declared Object, then
     * parses the bytes back into a tree.
     */
    protected <T> Function<T[], JsonNode> payloadArrayWithTypeInformation() {
        return values -> {
            try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final SequenceWriter sequenceWriter = payloadMapper.writerFor(Object.class)
                        .writeValuesAsArray(baos);
                // close() writes the closing bracket of the array; reading the bytes before it
                // would give an incomplete array.
                sequenceWriter.writeAll(values).close();
                return payloadMapper.readTree(baos.toByteArray());
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    /**
     * Convenience overload that uses the mapper's plain valueToTree, used for metadata arrays such
     * as parameterTypes.
     */
    protected <T> void addArray(final String fieldName, final T[] array,
            final ObjectNode interactionNode, final ObjectMapper objectMapper) {
        addArray(fieldName, array, interactionNode, objectMapper::valueToTree);
    }

    protected <T> void addArray(final String fieldName, final T[] array,
            final ObjectNode interactionNode, final Function<T[], JsonNode> valueToTree) {
        // A method with no parameters, for example, gets no parameterTypes field at all rather
        // than an empty array.
        if (array != null && array.length > 0) {
            interactionNode.set(fieldName, valueToTree.apply(array));
        }
    }

    protected <T> void addNonNull(final String fieldName, final T value,
            final ObjectNode interactionNode, final ObjectMapper objectMapper) {
        addNonNull(fieldName, value, interactionNode, objectMapper::valueToTree);
    }

    protected <T> void addNonNull(final String fieldName, final T value,
            final ObjectNode interactionNode, final Function<Object, JsonNode> valueToTree) {
        // Only a null value skips the field; any other value, including an empty string, is
        // converted and set.
        if (value != null) {
            interactionNode.set(fieldName, valueToTree.apply(value));
        }
    }

}
