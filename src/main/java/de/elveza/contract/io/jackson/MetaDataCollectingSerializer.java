/*
 * Wraps another serializer so that each value it writes is checked against the execution context
 * for a provider-state expression and a matcher. A value that has an expression but is not a
 * String is written as JSON null instead of going through the delegate, and every other value goes
 * through the delegate. After the write, the generator's output context becomes a dotted path such
 * as "items[2].id". A matcher goes to the matching-rule listener under that path, and an
 * expression goes to the generator listener with its data type. Contextualization rewraps the
 * delegate, so the listeners stay attached to every contextual copy.
 */
package de.elveza.contract.io.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;

import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.pact.generator.DataType;

import java.io.IOException;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Delegates serialization to another serializer and reports matching rules and
 * generators known for the serialized values to listeners, keyed by the JSON
 * path of the value.
 */
public class MetaDataCollectingSerializer extends JsonSerializer<Object> implements ContextualSerializer {

	private final ExecutionContext executionContext;
	private final JsonSerializer delegate;
	/**
	 * Receives the JSON path and a pair of data type (STRING or OBJECT) and expression; it is
	 * never called for a value without an expression.
	 */
	private final BiConsumer<String, Pair<DataType, String>> generatorListener;
	/**
	 * Receives the JSON path and the matcher; it is never called when the context has no matcher
	 * for the value.
	 */
	private final BiConsumer<String, String> matchingRuleListener;

	public MetaDataCollectingSerializer(final ExecutionContext executionContext, final JsonSerializer delegate,
	                                    final BiConsumer<String, Pair<DataType, String>> generatorListener,
	                                    final BiConsumer<String, String> matchingRuleListener) {
		this.executionContext = executionContext;
		this.delegate = delegate;
		this.generatorListener = generatorListener;
		this.matchingRuleListener = matchingRuleListener;
	}

	/**
	 * Hands Jackson's contextualization on to the delegate (a map serializer gets its key
	 * serializer there) and wraps the contextual delegate again.
	 */
	@Override
	public JsonSerializer<?> createContextual(final SerializerProvider serializers, final BeanProperty property) throws JsonMappingException {
		final JsonSerializer<?> contextual = serializers.handleSecondaryContextualization(delegate, property);
		// Identity check: when contextualization hands back the same delegate, this wrapper is
		// reused instead of allocating an equivalent one.
		return contextual == delegate ? this
				: new MetaDataCollectingSerializer(executionContext, contextual, generatorListener, matchingRuleListener);
	}

	@Override
	public void serialize(final Object value, final JsonGenerator generator, final SerializerProvider serializers) throws IOException {
		// Both entry points go through the shared method below and differ only in whether the
		// delegate writes a type id.
		serialize(value, generator, () -> delegate.serialize(value, generator, serializers));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void serializeWithType(final Object value, final JsonGenerator generator, final SerializerProvider serializers, final TypeSerializer typeSerializer) throws IOException {
		serialize(value, generator, () -> delegate.serializeWithType(value, generator, serializers, typeSerializer));
	}

	protected void serialize(final Object value,
	                         final JsonGenerator generator,
	                         final IoThrowingRunnable serialization) throws IOException {
		// A null expression means the value does not come from provider state, which makes the
		// data type null and suppresses the generator report.
		final String expression = executionContext.getExpressionForValueFromProviderState(value);
		final DataType generatorDataType = getGeneratorDataType(expression, value);
		if (generatorDataType == DataType.OBJECT) {
			// Non-string values that come from a generator are written as null.
			generator.writeNull();
		} else {
			serialization.run();
		}
		// After the write, the index of an array element is the element's own.
		collectMatchingRule(value, generator);
		// The generator report uses the same path as the matching rule, so one value can produce
		// both entries under one key.
		collectGenerator(expression, value, generatorDataType, generator);
	}

	protected void collectMatchingRule(final Object value, final JsonGenerator generator) {
		final String matcher = executionContext.getMatcherForValue(value);
		if (matcher == null) {
			return;
		}
		final String jsonPath = getJsonPath(generator);
		matchingRuleListener.accept(jsonPath, matcher);
	}

	protected void collectGenerator(final String expression, final Object value,
	                                final DataType dataType, final JsonGenerator generator) {
		if (expression == null) {
			return;
		}
		final String jsonPath = getJsonPath(generator);
		generatorListener.accept(jsonPath, ImmutablePair.of(dataType, expression));
	}

	/**
	 * Example: with an expression set, the value "abc" gives STRING, while 42 or null gives
	 * OBJECT, because null is no String instance.
	 */
	private static DataType getGeneratorDataType(final String expression, Object value) {
		if (expression == null) {
			return null;
		}
		if (value instanceof String) {
			return DataType.STRING;
		}
		return DataType.OBJECT;
	}

	protected String getJsonPath(final JsonGenerator generator) {
		return toJsonPath(generator.getOutputContext());
	}

	/**
	 * Walks from the current context up to the root, adding array indexes as "[i]" and joining
	 * object field names with dots. Example: the field "id" inside element 2 of the array field
	 * "items" first resolves "items[2]" from its parents and then gives "items[2].id". An element
	 * of a top-level array yields "[0]" with no name before it.
	 */
	protected String toJsonPath(final JsonStreamContext outputContext) {
		if (outputContext == null || outputContext.inRoot()) {
			return "";
		} else if (outputContext.inArray()) {
			return toJsonPath(outputContext.getParent()) + "[" + outputContext.getCurrentIndex() + "]";
		} else {
			final String parentPath = toJsonPath(outputContext.getParent());
			// Without this check, the first field name below the root would start with a stray
			// dot.
			final String prefix = parentPath.isEmpty() ? "" : parentPath + ".";
			return prefix + outputContext.getCurrentName();
		}
	}

	/**
	 * Lets the two delegate calls, which throw IOException, be passed as one lambda type.
	 */
	private interface IoThrowingRunnable {

		void run() throws IOException;
	}
}
