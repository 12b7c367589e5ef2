/*
 * Reads a pact from JSON text or a file into a Pact whose interaction list is unmodifiable. The
 * reader parses the tree, registers the input strategy's deserializer module on the mapper, then
 * reads provider, consumer, optional recording transformations and each interaction. For every
 * interaction, readInteraction refreshes the shared id list and input context that the module was
 * given. It then creates the provider instance, optionally starts embedded object references as
 * replaying proxies, applies provider state, lets the strategy preload the interaction and finally
 * completes the references by position.
 */
package de.elveza.contract.pact;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;

import de.elveza.contract.Consumer;
import de.elveza.contract.Interaction;
import de.elveza.contract.Pact;
import de.elveza.contract.Provider;
import de.elveza.contract.config.Configuration;
import de.elveza.contract.interaction.json.InteractionToBeModifiedByGenerators;
import de.elveza.contract.interaction.json.InteractionToBeVerified;
import de.elveza.contract.io.Input;
import de.elveza.contract.io.InputStrategy;
import de.elveza.contract.object.ObjectId;
import de.elveza.contract.object.ObjectReference;
import de.elveza.contract.pact.reference.EmbeddedProviderInstanceReference;
import de.elveza.contract.provider.construction.ProviderConstruction;
import de.elveza.contract.provider.proxy.Proxying;
import de.elveza.contract.provider.state.FieldsProviderState;
import de.elveza.contract.provider.state.ProviderState;
import de.elveza.contract.transformation.ReturnValueTransformation;
import de.elveza.contract.util.LazyValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Deserialization logic for Pact files.
 */
public interface PactInput {

    /**
     * Pointer that refers to the provider name.
     */
    public static final JsonPointer PROVIDER_NAME = JsonPointer.valueOf("/provider/name");

    /**
     * Pointer that refers to the consumer name.
     */
    public static final JsonPointer CONSUMER_NAME = JsonPointer.valueOf("/consumer/name");

    /**
     * Used by readObjectReferences; within this file it is applied to each interaction node, not
     * to the pact root.
     */
    public static final JsonPointer OBJECT_REFERENCES = JsonPointer.valueOf("/objectReferences");

    /**
     * When resolveObjectReferences is false no replaying proxies are created, but reference ids
     * are still collected and handed on for the deserializer module.
     */
    public static Pact fromJSON(final String json, final Configuration configuration,
        final boolean resolveObjectReferences) {
        final BiFunction<ObjectMapper, InputStream, Pact> reader = readPact(configuration, resolveObjectReferences);
        final JavaType pactType = TypeFactory.defaultInstance().constructType(Pact.class);

        return makeContainedInteractionsListImmutable(
            Input.fromJSON(json, reader, pactType, configuration.ioConfig));
    }

    /**
     * Same as fromJSON but reads from the file; an IOException while opening it surfaces as
     * UncheckedIOException.
     */
    public static Pact deserialize(final File file, final Configuration configuration,
        final boolean resolveObjectReferences) {
        try {
            final BiFunction<ObjectMapper, InputStream, Pact> reader = readPact(configuration, resolveObjectReferences);
            final JavaType databindType = TypeFactory.defaultInstance().constructType(Pact.class);
            return makeContainedInteractionsListImmutable(
                Input.deserialize(new FileInputStream(file), reader, databindType, configuration.ioConfig));
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * One input strategy is created per call and shared by every interaction, both for the module
     * and for preloading and provider state.
     */
    private static BiFunction<ObjectMapper, InputStream, Pact> readPact(final Configuration configuration,
        final boolean resolveObjectReferences) {
        final InputStrategy inputStrategy = configuration.ioStrategyConfig.createInputStrategy();
        return (objectMapper, inputStream) -> {
            try {
                final JsonNode rootNode = objectMapper.readTree(inputStream);
                // The list and the context holder go to the module as mutable holders;
                // readInteraction overwrites them for each interaction, so they describe the
                // interaction currently being read.
                final ArrayList<ObjectId> idsOfObjectReferences = new ArrayList<>();
                final AtomicReference<PactInputContext> inputContext = new AtomicReference<>();
                final com.fasterxml.jackson.databind.Module module = inputStrategy
                    .deserializerModule(idsOfObjectReferences, resolveObjectReferences, inputContext);
                // Registered before any typed reading, so provider, consumer and interactions are
                // all read by a mapper carrying the module.
                objectMapper.registerModule(module);
                final Provider provider = readProvider(rootNode, objectMapper);
                final Consumer consumer = readConsumer(rootNode, objectMapper);
                final List<ReturnValueTransformation> recordingTransformations = readRecordingTransformations(rootNode,
                    objectMapper);
                // A missing interactions property yields an empty list, not an error.
                final List<Interaction> interactions = readAll("interactions", rootNode,
                    node -> readInteraction(node, objectMapper, configuration, resolveObjectReferences,
                        updaterFor(idsOfObjectReferences), inputContext::set, inputStrategy));
                return new Pact(provider, consumer, recordingTransformations, interactions);
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    /**
     * Replaces rather than appends, so ids from a previous interaction never carry over into the
     * next one.
     */
    private static java.util.function.Consumer<List<ObjectId>> updaterFor(final ArrayList<ObjectId> idsOfObjectReferences) {
        return newObjectIds -> {
            idsOfObjectReferences.clear();
            idsOfObjectReferences.addAll(newObjectIds);
        };
    }

    /**
     * Provider and consumer are mandatory: a missing property makes JsonNode.required throw
     * IllegalArgumentException.
     */
    public static Provider readProvider(final JsonNode rootNode, final ObjectMapper objectMapper) throws IOException {
        return read("provider", Provider.class, rootNode, objectMapper);
    }

    public static Consumer readConsumer(final JsonNode rootNode, final ObjectMapper objectMapper) throws IOException {
        return read("consumer", Consumer.class, rootNode, objectMapper);
    }

    public static List<ReturnValueTransformation> readRecordingTransformations(final JsonNode rootNode,
        final ObjectMapper objectMapper) {
        // Recording transformations are optional and default to an empty immutable list.
        if (!rootNode.has("recordingTransformations")) {
            return List.of();
        }
        return read("recordingTransformations", new TypeReference<List<ReturnValueTransformation>>() {
        }, rootNode, objectMapper);
    }

    /**
     * treeToValue can throw a checked processing exception, hence the throws clause; the property
     * must exist.
     */
    public static <T> T read(final String property, final Class<T> type, final JsonNode rootNode,
        final ObjectMapper objectMapper) throws IOException {
        final JsonNode node = rootNode.required(property);
        return objectMapper.treeToValue(node, type);
    }

    /**
     * Needed for generic targets such as List<ReturnValueTransformation>; convertValue reports
     * failures as IllegalArgumentException, so no IOException is declared.
     */
    public static <T> T read(final String property, final TypeReference<T> type, final JsonNode rootNode,
        final ObjectMapper objectMapper) {
        final JsonNode node = rootNode.required(property);
        return objectMapper.convertValue(node, type);
    }

    /**
     * Keeps document order; the property must hold an array of objects, as the value is cast to
     * ArrayNode and each element to ObjectNode.
     */
    public static <T extends Interaction> List<T> readAll(final String property, final JsonNode rootNode,
        final Function<ObjectNode, T> reader) {
        if (!rootNode.has(property)) {
            return List.of();
        }
        return StreamSupport.stream(((ArrayNode) rootNode.required(property)).spliterator(), false)
            .map(child -> reader.apply((ObjectNode) child)).collect(Collectors.toList());
    }

    /**
     * Order matters here: ids reach the listener and the context reaches its updater before
     * anything is deserialized, proxies for references are registered as loading before the
     * strategy preloads the interaction, and they are completed only after preloadInteraction
     * returns the deserialized references.
     */
    public static <T extends Interaction> T readInteraction(final ObjectNode interactionNode, //
            final ObjectMapper objectMapper, //
            final Configuration configuration, //
            final boolean resolveObjectReferences, //
            final java.util.function.Consumer<List<ObjectId>> objectIdsListener, //
            final java.util.function.Consumer<PactInputContext> pactInputContextUpdater, //
            final InputStrategy inputStrategy) {
        try {
            // The ids of the object references are passed on before the rest of the
            // interaction is deserialized.
            final List<Pair<String, String>> objectReferences = readObjectReferences(interactionNode);
            objectIdsListener
                .accept(objectReferences.stream().map(pair -> new ObjectId(pair.getRight())).collect(Collectors.toList()));
            final Object instance = createInstance(interactionNode, configuration.providerFactory);
            final PactInputContext inputContext = new PactInputContext(configuration, instance);
            pactInputContextUpdater.accept(inputContext);
            // Stays null unless resolving, and it is read only under the same
            // resolveObjectReferences guard.
            List<LazyValue<ObjectReference>> lazyObjectReferences = null;
            if (resolveObjectReferences) {
                lazyObjectReferences = startLoadingObjectReferences(inputContext, objectReferences);
            }
            final ProviderState providerState = readProviderState(instance, interactionNode, objectMapper, configuration,
                inputStrategy);
            // Field-based provider state is applied to the instance before the interaction itself
            // is preloaded.
            reestablishFieldsProviderState(instance, configuration, providerState);
            final InteractionToBeModifiedByGenerators preloadedInteraction = inputStrategy
                .preloadInteraction(interactionNode, objectMapper);
            // Completion also needs the preloaded interaction to carry object references;
            // finishLoading then pairs them by position with the lazy values started above.
            if (resolveObjectReferences && preloadedInteraction.objectReferences != null) {
                finishLoading(new ArrayList<>(preloadedInteraction.objectReferences), lazyObjectReferences,
                    inputContext);
            }
            // The provider state, possibly null, is attached to every interaction; only an
            // InteractionToBeVerified additionally receives the created instance.
            final T withProviderState = (T) preloadedInteraction.withProviderState(providerState);
            return (withProviderState instanceof InteractionToBeVerified
                ? (T) ((InteractionToBeVerified) withProviderState).withInstance(instance)
                : withProviderState);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ProviderState readProviderState(final Object instance, final ObjectNode interactionNode, //
            final ObjectMapper objectMapper, final Configuration configuration, final InputStrategy inputStrategy)
        throws IOException {
        // An absent providerState and an explicit JSON null both yield null, which later skips
        // field setup.
        if (interactionNode.has("providerState") && !interactionNode.get("providerState").isNull()) {
            final JsonNode providerStateNode = interactionNode.get("providerState");
            return inputStrategy.deserializeProviderState(providerStateNode, objectMapper);
        }
        return null;
    }

    /**
     * Uses the given {@link ProviderState} to set up the containerInstance, if it
     * is a {@link FieldsProviderState}.
     *
     * @param instance      the containerInstance
     * @param configuration the {@link Configuration}
     */
    private static void reestablishFieldsProviderState(final Object instance, final Configuration configuration,
        final ProviderState providerState) {
        if ((providerState != null) && (providerState instanceof FieldsProviderState)) {
            ((FieldsProviderState) providerState).setUp(instance, configuration);
        }
    }

    /**
     * The clazz property holds a fully qualified class name; an unknown class becomes
     * IllegalArgumentException with the ClassNotFoundException as cause.
     */
    private static Object createInstance(final ObjectNode interactionNode,
        final Function<Class, Object> providerFactory) {
        try {
            final String className = interactionNode.get("clazz").textValue();
            final Class<?> providerType = Class.forName(className);
            return ProviderConstruction.getInstance(providerType, providerFactory);
        } catch (final ClassNotFoundException e) {
            throw new IllegalArgumentException("Failed to load instance type", e);
        }
    }

    /**
     * Missing or null yields an empty list; an array yields (type, id) pairs in order, e.g.
     * [{type: A, id: x}] gives (A, x); any other node type is rejected with
     * IllegalArgumentException naming that type.
     */
    public static List<Pair<String, String>> readObjectReferences(final JsonNode interactionNode) {
        final JsonNode node = interactionNode.at(OBJECT_REFERENCES);
        if (node.isMissingNode() || node.isNull()) {
            return List.of();
        }
        if (node.isArray()) {
            return IntStream.range(0, node.size()).mapToObj(index -> node.get(index)).map(PactInput::readObjectReference)
                .collect(Collectors.toList());
        }
        throw new IllegalArgumentException("Invalid type for " + OBJECT_REFERENCES + ": " + node.getNodeType());
    }

    private static Pair<String, String> readObjectReference(final JsonNode node) {
        return new ImmutablePair(node.get("type").asText(), node.get("id").asText());
    }

    /**
     * Produces one lazy value per reference at the same index, so finishLoading can pair them
     * positionally.
     */
    private static List<LazyValue<ObjectReference>> startLoadingObjectReferences(final PactInputContext context,
        final List<Pair<String, String>> references) {
        return IntStream.range(0, references.size()).mapToObj(startLoadingObjectReference(references, context))
            .collect(Collectors.toList());
    }

    private static IntFunction<LazyValue<ObjectReference>> startLoadingObjectReference(
        final List<Pair<String, String>> references, final PactInputContext context) {
        return index -> {
            final EmbeddedProviderInstanceReference instanceReference = new EmbeddedProviderInstanceReference(index);
            final Pair<String, String> reference = references.get(index);
            return startLoadingObjectReference(instanceReference, reference, context);
        };
    }

    /**
     * Loads the named type, creates a replaying proxy for it and registers the proxy in the
     * context as loading under the reference id; the returned lazy value is filled later by
     * finishLoading.
     */
    private static LazyValue<ObjectReference> startLoadingObjectReference(
        final EmbeddedProviderInstanceReference initialReference, final Pair<String, String> typeAndId,
        final PactInputContext context) {
        try {
            final Class<?> providerType = Class.forName(typeAndId.getLeft());
            final LazyValue<ObjectReference> lazyObjectReference = new LazyValue<>();
            final String id = typeAndId.getRight();
            final Object providerInstance = replayingProviderInstance(id, providerType, lazyObjectReference,
                context.configuration);
            context.load(new ObjectId(id), providerInstance);
            return lazyObjectReference;
        } catch (final ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The proxy gets suppliers rather than values, so identifier and recorded invocations are read
     * from the lazy reference only when the proxy calls them, which lets the proxy exist before
     * its reference is deserialized.
     */
    private static Object replayingProviderInstance(final String id, final Class<?> providerType, //
            final LazyValue<ObjectReference> lazyObjectReference, final Configuration configuration) {
        return Proxying.replayingProxy(providerType, id, () -> lazyObjectReference.get().getIdentifier(),
            () -> lazyObjectReference.get().invocations, configuration);
    }

    /**
     * Counts must match: e.g. two entries in the interaction's objectReferences but one
     * deserialized ObjectReference fails with "There were 1 unique embedded pacts loaded from a
     * total of 2 pacts".
     */
    private static void finishLoading(final List<ObjectReference> objectReferences,
        final List<LazyValue<ObjectReference>> lazyObjectReferences, final PactInputContext context) {
        if (objectReferences.size() != lazyObjectReferences.size()) {
            throw new IllegalArgumentException(
                "There were " + objectReferences.size() + " unique embedded pacts loaded from a total of "
                    + lazyObjectReferences.size() + " pacts (i.e. some were redundant).");
        }
        IntStream.range(0, objectReferences.size())
            .forEach(finishLoadingObjectReference(objectReferences, lazyObjectReferences, context));
    }

    /**
     * Fills the lazy value at the index first, then moves the deserialized reference's own
     * identifier from loading to loaded; the move happens only if that identifier equals the id
     * the proxy was registered under.
     */
    private static IntConsumer finishLoadingObjectReference(final List<ObjectReference> objectReferences,
        final List<LazyValue<ObjectReference>> lazyObjectReferences, final PactInputContext context) {
        return index -> {
            final ObjectReference objectReference = objectReferences.get(index);
            lazyObjectReferences.get(index).set(objectReference);
            context.loaded(objectReference.getIdentifier());
        };
    }

    /**
     * Looks up the public interactions field of Pact, so the value must be a Pact, and replaces
     * its list with an unmodifiable view; any reflection failure is rethrown as RuntimeException.
     */
    private static <T> T makeContainedInteractionsListImmutable(final T value) {
        try {
            final Field field = Pact.class.getField("interactions");
            field.setAccessible(true);
            field.set(value, Collections.unmodifiableList((List) field.get(value)));
            return value;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

}
