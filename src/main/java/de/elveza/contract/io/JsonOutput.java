/*
 * Turns a recorded interaction into one JSON object node. Pact fields go through the pact mapper,
 * while the arguments and return value go through the payload mapper. The payload mapper's
 * serializers report JSON paths back through two listener fields, which hold a value only while
 * one part is being written. Those reports fill generator and matching-rule maps local to
 * serializeInteraction, and the maps are then written under "generators" and "matchingRules".
 * Setting a listener that is already set throws, so one instance can serialize only one
 * interaction at a time.
 */
package de.elveza.contract.io;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.elveza.contract.Interaction;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.interaction.InteractionContext;
import de.elveza.contract.invocation.InvocationContext;
import de.elveza.contract.io.jackson.MetaDataCollectingSerializer;
import de.elveza.contract.io.jackson.MetaDataCollectionBeanSerializerModifier;
import de.elveza.contract.io.jackson.OriginalProviderInstanceSerializer;
import de.elveza.contract.object.ObjectReference;
import de.elveza.contract.pact.Category;
import de.elveza.contract.pact.PactOutput;
import de.elveza.contract.pact.generator.DataType;
import de.elveza.contract.pact.generator.Generator;
import de.elveza.contract.pact.generator.ProviderStateContextLookup;
import de.elveza.contract.pact.matching.MatchingRule;
import de.elveza.contract.provider.Wrapper;
import de.elveza.contract.provider.state.FieldsProviderState;
import de.elveza.contract.provider.state.ParameterizedProviderState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Includes meta-data like type information and generator information into the
 * serialized message.
 */
public class JsonOutput implements OutputStrategy {

	/**
	 * Writes arguments and return values; the constructor registers the collecting module into
	 * this caller-supplied mapper, so the mapper itself is changed.
	 */
	private final ObjectMapper payloadMapper;
	/**
	 * Only handed to the serializer modifier; nothing in this class reads it.
	 */
	private final List<MetaDataCollectingSerializer> metaDataCollectingSerializers = new ArrayList<>();

	/**
	 * Holds a value only inside collectGenerators; it receives a path suffix plus a data type and
	 * expression pair.
	 */
	private BiConsumer<String, Pair<DataType, String>> generatorListener;
	/**
	 * Holds a value only while serializePayload writes the return value.
	 */
	private BiConsumer<String, String> matchingRuleListener;

	public JsonOutput(final ObjectMapper payloadMapper,
			final ExecutionContext executionContext) {
		this.payloadMapper = payloadMapper;
		// The module's callbacks are method references on this instance, so a report goes to
		// whichever listener is set at the moment of serialization, not at registration.
		payloadMapper.registerModule(payloadMapperModule(executionContext));
	}

	@Override
	public Object[] wrapArguments(final Method methodToRecord,
			final Object[] args, final InvocationContext context,
			final Wrapper wrapper) {
		// Arguments and return values are passed through unchanged, and the meta-data is added at
		// serialization time.
		return args;
	}

	@Override
	public Object wrapReturnValue(final Method methodToRecord,
			final Object returnValue, final InvocationContext context,
			final Wrapper wrapper) {
		return returnValue;
	}

	@Override
	public Interaction fromInteractionContext(InteractionContext interactionContext, Interaction interaction) {
		return interaction;
	}

	@Override
	public com.fasterxml.jackson.databind.Module serializerModule(
			final AtomicReference<InteractionContext> interactionContext,
			final AtomicReference<RecordingContainerExecution<?>> containerExecution,
			final ExecutionContext context) {
		return pactMapperModule(interactionContext, containerExecution,
				context);
	}

	protected com.fasterxml.jackson.databind.Module pactMapperModule(
			final AtomicReference<InteractionContext> interactionContext,
			final AtomicReference<RecordingContainerExecution<?>> containerExecution,
			final ExecutionContext context) {
		// The module name is built from PactOutput's simple name, not from this class.
		final SimpleModule module = new SimpleModule(PactOutput.class
				.getSimpleName()
				+ ".pactMapper.module");
		final JsonSerializer<Object> serializer = new OriginalProviderInstanceSerializer(
				interactionContext, containerExecution);
		// Registers one serializer per participant, keyed by that participant's runtime class.
		addSerializerForProviderInstances(context, module, serializer);
		return module;
	}

	protected com.fasterxml.jackson.databind.Module payloadMapperModule(final ExecutionContext executionContext) {
		final SimpleModule module = new SimpleModule(PactOutput.class
				.getSimpleName()
				+ ".payloadMapper.module");
		// Each serializer the payload mapper builds is wrapped in a MetaDataCollectingSerializer
		// whose two callbacks are the notify methods below.
		module.setSerializerModifier(new MetaDataCollectionBeanSerializerModifier(
				delegate -> new MetaDataCollectingSerializer(executionContext, delegate, this::notifyGeneratorListener, this::notifyMatchingRuleListener),
				metaDataCollectingSerializers));
		return module;
	}

	private void notifyGeneratorListener(final String jsonPath, final Pair<DataType, String> dataTypeAndExpression) {
		// When no listener is set, as in serializeReturnValue, the report is dropped.
		if (generatorListener != null) {
			generatorListener.accept(jsonPath, dataTypeAndExpression);
		}
	}

	private void notifyMatchingRuleListener(final String jsonPath, final String matcher) {
		if (matchingRuleListener != null) {
			matchingRuleListener.accept(jsonPath, matcher);
		}
	}

	private static void addSerializerForProviderInstances(
			final ExecutionContext context, final SimpleModule module,
			final JsonSerializer<Object> serializer) {
		context.getParticipants().forEach(
				addSerializerForProviderInstance(module, serializer));
	}

	private static Consumer<Object> addSerializerForProviderInstance(
			final SimpleModule module, final JsonSerializer<Object> serializer) {
		return participant -> module.addSerializer(participant.getClass(),
				serializer);
	}

	@Override
	public ObjectNode serializeInteraction(final Interaction interaction, final ObjectMapper pactMapper) {
		// Insertion order is kept, so entries appear in the output in the order the serializers
		// reported them; both maps live only for this call.
		final Map<String, Generator> bodyGenerators = new LinkedHashMap<>();
		final Map<String, List<MatchingRule>> bodyMatchingRules = new LinkedHashMap<>();

		final ObjectNode interactionNode = pactMapper.getNodeFactory().objectNode();
		serializePactInformation(interaction, pactMapper, interactionNode);
		// Must run before the two steps below, because the listeners fill bodyGenerators and
		// bodyMatchingRules while the payload is written.
		serializePayload(interaction, pactMapper, interactionNode, bodyGenerators, bodyMatchingRules);
		serializeGenerators(pactMapper, interactionNode, bodyGenerators);
		serializeMatchingRules(interactionNode, bodyMatchingRules);
		return interactionNode;
	}

	protected void serializePactInformation(final Interaction interaction,
			final ObjectMapper pactMapper, final ObjectNode interactionNode) {
		interactionNode.set("clazz", pactMapper.valueToTree(interaction.clazz));
		interactionNode.put("methodName", interaction.methodName);
		addArray("parameterTypes", interaction.parameterTypes, interactionNode, pactMapper);
		addArray("throwableStackTrace", interaction.throwableStackTrace, interactionNode, pactMapper);
		interactionNode.put("description", interaction.description);

		// The field is left out when the list is null or empty.
		if (interaction.objectReferences != null && !interaction.objectReferences.isEmpty()) {
			final JsonNode objectReferences = pactMapper.valueToTree(interaction.objectReferences.toArray(ObjectReference[]::new));
			interactionNode.set("objectReferences", objectReferences);
		}
	}

	protected void serializePayload(
			final Interaction interaction, final ObjectMapper pactMapper, final ObjectNode interactionNode,
			final Map<String, Generator> bodyGenerators,
			final Map<String, List<MatchingRule>> bodyMatchingRules) {
		serializeProviderState(interaction, pactMapper, interactionNode);
		// Generators found in the arguments get the Request part and a "$.arguments" prefix, e.g.
		// a reported suffix "[0].id" becomes "$.arguments[0].id".
		collectGenerators(Generator.Part.Request, "$.arguments", () -> {
			addArray("arguments", interaction.arguments, interactionNode, payloadArrayWithTypeInformation());
		}, bodyGenerators);
		// Collect matching rules from the return value.
		setMatchingRuleListener(bodyMatchingRules);
		// The listener is set before the try, so if setting it throws because one is already set,
		// the finally does not clear that existing listener.
		try {
			collectGenerators(Generator.Part.Response, "$.returnValue", () -> {
				// A null return value is left out, so no generators or rules are reported for it.
				addNonNull("returnValue", interaction.returnValue, interactionNode, payloadTreeWithTypeInformation());
			}, bodyGenerators);
		} finally {
			// Must run after the return value is written, even if writing it fails; a listener left
			// set makes the next call to setMatchingRuleListener throw.
			resetMatchingRuleListener();
		}
	}

	protected void serializeGenerators(final ObjectMapper pactMapper, final ObjectNode interactionNode,
			final Map<String, Generator> bodyGenerators) {
		// With no generators the whole node is left out; otherwise the shape is
		// {"generators":{"body":{path: generator}}}.
		if (!bodyGenerators.isEmpty()) {
			final ObjectNode generatorsNode = interactionNode.putObject("generators");
			final ObjectNode bodyNode = generatorsNode.putObject(Category.body.name());
			bodyGenerators.forEach((expression, bodyGenerator) -> bodyNode.putPOJO(expression, bodyGenerator));
		}
	}

	protected void serializeMatchingRules(final ObjectNode interactionNode,
			final Map<String, List<MatchingRule>> bodyMatchingRules) {
		// Each path becomes {"combine":"AND","matchers":[...]} under "matchingRules"."body", with
		// matchers in report order.
		if (!bodyMatchingRules.isEmpty()) {
			final ObjectNode matchingRulesNode = interactionNode.putObject("matchingRules");
			final ObjectNode bodyNode = matchingRulesNode.putObject(Category.body.name());
			bodyMatchingRules.forEach((expression, rulesForExpression) -> {
				final ObjectNode rulesNode = bodyNode.putObject(expression);
				rulesNode.put("combine", "AND");
				final ArrayNode matchers = rulesNode.putArray("matchers");
				rulesForExpression.forEach(matchers::addPOJO);
				bodyNode.set(expression, rulesNode);
			});
		}
	}

	/**
	 * Sets the generator listener only while generatorYielding runs, so serializers report paths
	 * into bodyGenerators for this part alone. The listener is reset even if generatorYielding
	 * throws.
	 */
	protected void collectGenerators(final Generator.Part part, final String jsonPathPrefix,
			final Runnable generatorYielding,
			final Map<String, Generator> bodyGenerators) {
		// Set before the try for the same reason as in serializePayload: a failed set must not
		// clear a listener that another write still uses.
		setGeneratorListener(part, jsonPathPrefix, bodyGenerators);
		try {
			generatorYielding.run();
		} finally {
			resetGeneratorListener();
		}
	}

	protected void setGeneratorListener(final Generator.Part part, final String jsonPathPrefix, final Map<String, Generator> bodyGenerators) {
		// A listener that is still set means that a write using this instance has not finished.
		if (generatorListener != null) {
			throw new IllegalArgumentException("Generator listener is already set. Current implementation is not thread-safe.");
		}
		this.generatorListener = (jsonPathSuffix, dataTypeAndExpression) -> {
			// With prefix "$.returnValue" and suffix "[1]" this gives "$.returnValue[1]".
			final String jsonPath = joinJsonPaths(jsonPathPrefix, jsonPathSuffix);
			final DataType dataType = dataTypeAndExpression.getLeft();
			final String expression = dataTypeAndExpression.getRight();
			final ProviderStateContextLookup generator =
				new ProviderStateContextLookup(part, dataType, expression);
			// A second report for the same path replaces the earlier generator.
			bodyGenerators.put(jsonPath, generator);
		};
	}

	protected void setMatchingRuleListener(final Map<String, List<MatchingRule>> bodyMatchingRules) {
		if (matchingRuleListener != null) {
			throw new IllegalArgumentException("Matching rule listener is already set. Current implementation is not thread-safe.");
		}
		this.matchingRuleListener = (jsonPathSuffix, matcher) -> {
			// The prefix is fixed because this listener is only set around writing the return
			// value.
			final String jsonPath = joinJsonPaths("$.returnValue", jsonPathSuffix);
			final MatchingRule matchingRule = new MatchingRule(matcher);
			// Several matchers reported for one path add up in a list, not replace each other.
			bodyMatchingRules.computeIfAbsent(jsonPath, key -> new ArrayList<>()).add(matchingRule);
		};
	}

	private static String joinJsonPaths(final String prefix, final String suffix) {
		// Examples: "" gives the prefix alone, "[2]" is appended directly, and "name" is joined
		// with a dot, as in "$.returnValue.name".
		if (suffix.isEmpty()) {
			return prefix;
		} else if (suffix.startsWith("[")) {
			return prefix + suffix;
		} else {
			return prefix + "." + suffix;
		}
	}

	protected void resetGeneratorListener() {
		this.generatorListener = null;
	}

	protected void resetMatchingRuleListener() {
		this.matchingRuleListener = null;
	}

	protected void serializeProviderState(final Interaction interaction,
			final ObjectMapper pactMapper, final ObjectNode interactionNode) {
		// Fields states go through the pact mapper, parameterized states are built by hand, null
		// adds nothing, and any other kind throws.
		if (interaction.providerState instanceof FieldsProviderState) {
			addNonNull("providerState", interaction.providerState, interactionNode, pactMapper);
		} else if (interaction.providerState instanceof ParameterizedProviderState) {
			serializeProviderState(interactionNode, (ParameterizedProviderState) interaction.providerState);
		} else if (interaction.providerState != null) {
			throw new IllegalArgumentException("Unknown kind of provider state " + interaction.providerState.getClass());
		}
	}

	protected void serializeProviderState(final ObjectNode interactionNode,
			final ParameterizedProviderState parameterizedProviderState) {
		// These nodes come from the same node factory but stay detached until set below.
		final ObjectNode providerStateNode = interactionNode.objectNode();
		final ObjectNode paramsNode = providerStateNode.objectNode();
		serializeParameters(parameterizedProviderState.params, paramsNode);
		providerStateNode.put("name", parameterizedProviderState.name);
		providerStateNode.set("params", paramsNode);
		interactionNode.set("providerState", providerStateNode);
	}

	private void serializeParameters(final Map<String, Object> parameters, final ObjectNode paramsNode) {
		// Values are stored as POJO nodes and turned into JSON only when the tree itself is
		// written.
		parameters.forEach(paramsNode::putPOJO);
	}

	@Override
	public String serializeReturnValue(final Object returnValue, final ObjectMapper pactMapper) {
		try {
			// The pactMapper argument is not used; no listener is set here, so any generator or
			// matching-rule reports are dropped.
			return payloadMapper.writerFor(Object.class).writeValueAsString(returnValue);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected Function<Object, JsonNode> payloadTreeWithTypeInformation() {
		return value -> payloadTreeWithTypeInformation(value);
	}

	protected JsonNode payloadTreeWithTypeInformation(final Object value) {
		try {
			// The value is written as Object and parsed back, so the tree holds exactly the JSON
			// the writer produced, including any type ids, and the collecting serializers run
			// once.
			final String jsonString = payloadMapper.writerFor(Object.class).writeValueAsString(value);
			return payloadMapper.readTree(jsonString);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected <T> Function<T[], JsonNode> payloadArrayWithTypeInformation() {
		return values -> {
			try {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Each element is written as Object; the sequence must be closed so the closing
				// bracket is in the buffer before it is parsed.
				final SequenceWriter sequenceWriter = payloadMapper.writerFor(Object.class).writeValuesAsArray(baos);
				sequenceWriter.writeAll(values).close();
				return payloadMapper.readTree(baos.toByteArray());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
	}

	protected <T> void addArray(final String fieldName, final T[] array,
			final ObjectNode interactionNode, final ObjectMapper objectMapper) {
		addArray(fieldName, array, interactionNode, objectMapper::valueToTree);
	}

	protected <T> void addArray(final String fieldName, final T[] array,
			final ObjectNode interactionNode,
			final Function<T[], JsonNode> valueToTree) {
		// A null or empty array leaves the field out of the node.
		if (array != null && array.length > 0) {
			interactionNode.set(fieldName, valueToTree.apply(array));
		}
	}

	protected <T> void addNonNull(final String fieldName, final T value,
			final ObjectNode interactionNode, final ObjectMapper objectMapper) {
		addNonNull(fieldName, value, interactionNode, objectMapper::valueToTree);
	}

	protected <T> void addNonNull(final String fieldName, final T value,
			final ObjectNode interactionNode,
			final Function<Object, JsonNode> valueToTree) {
		// A null value leaves the field out of the node.
		if (value != null) {
			interactionNode.set(fieldName, valueToTree.apply(value));
		}
	}
}
