/*
 * Wraps another Jackson serializer and reports each value that the execution context recognises as
 * coming from provider state. For such a value it passes the value's JSON path and a data type and
 * expression pair to the listener. Strings are still written by the delegate. Any other recognised
 * value is written as an empty object, with a type id when typed serialization is in use. Values
 * with no expression go to the delegate unchanged.
 */
package de.elveza.contract.pact.generator;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import de.elveza.contract.execution.ExecutionContext;

import java.io.IOException;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class GeneratorCollectingSerializer extends JsonSerializer<Object> {

	private final ExecutionContext executionContext;
	/**
	 * Raw type. It receives every value that has no expression, and recognised strings.
	 */
	private final JsonSerializer delegate;
	/**
	 * Called once per recognised value, with the path built by toJsonPath and the data type and
	 * expression pair.
	 */
	private final BiConsumer<String, Pair<DataType, String>> generatorListener;

	public GeneratorCollectingSerializer(final ExecutionContext executionContext, final JsonSerializer delegate,
			final BiConsumer<String, Pair<DataType, String>> generatorListener) {
		this.executionContext = executionContext;
		this.delegate = delegate;
		this.generatorListener = generatorListener;
	}

	@Override
	public void serialize(final Object value, final JsonGenerator generator, final SerializerProvider serializers)
			throws IOException {
		// Null when the value has no expression, which falls through to the delegate.
		final DataType dataType = collectGenerator(value, generator);
		if (dataType == DataType.OBJECT) {
			writeEmptyObject(value, generator);
		} else {
			delegate.serialize(value, generator, serializers);
		}
	}

	protected void writeEmptyObject(final Object value, final JsonGenerator generator) throws IOException {
		// Objects with a generator are written without any properties
		generator.writeStartObject(value);
		generator.writeEndObject();
	}

	@Override
	public void serializeWithType(final Object value, final JsonGenerator generator, final SerializerProvider serializers,
			final TypeSerializer typeSerializer) throws IOException {
		final DataType dataType = collectGenerator(value, generator);
		if (dataType == DataType.OBJECT) {
			writeEmptyObjectWithTypeId(value, generator, typeSerializer);
		} else {
			delegate.serializeWithType(value, generator, serializers, typeSerializer);
		}
	}

	protected void writeEmptyObjectWithTypeId(final Object value, final JsonGenerator generator,
			final TypeSerializer typeSerializer) throws IOException {
		// Opening the prefix with START_OBJECT writes the object start and the type id as the
		// TypeSerializer's inclusion dictates; the suffix closes the object, leaving no
		// properties.
		final WritableTypeId typeIdDef = typeSerializer.writeTypePrefix(generator,
				typeSerializer.typeId(value, JsonToken.START_OBJECT));
		typeSerializer.writeTypeSuffix(generator, typeIdDef);
	}

	private DataType collectGenerator(final Object value, final JsonGenerator generator) {
		// A null expression means the value did not come from provider state, so nothing is
		// reported.
		final String expression = executionContext.getExpressionForValueFromProviderState(value);
		if (expression == null) {
			return null;
		}
		// Read before anything is written for this value. In an array the value is about to be the
		// next element, whose index is the number of elements written so far.
		final JsonStreamContext outputContext = generator.getOutputContext();
		final DataType dataType = getDataType(value);
		final String jsonPath = outputContext.inArray()
				? toJsonPath(outputContext.getParent()) + "[" + outputContext.getEntryCount() + "]"
				: toJsonPath(outputContext);
		generatorListener.accept(jsonPath, ImmutablePair.of(dataType, expression));
		return dataType;
	}

	/**
	 * Only String counts as STRING; numbers, booleans and all other types are OBJECT and are
	 * therefore written as empty objects.
	 */
	private static DataType getDataType(final Object value) {
		if (value instanceof String) {
			return DataType.STRING;
		}
		return DataType.OBJECT;
	}

	private String toJsonPath(final JsonStreamContext outputContext) {
		// The root, or no context at all, contributes an empty prefix, so top-level paths have no
		// leading dot.
		if (outputContext == null || outputContext.inRoot()) {
			return "";
		} else if (outputContext.inArray()) {
			return toJsonPath(outputContext.getParent()) + "[" + outputContext.getCurrentIndex() + "]";
		}
		// Example: for {"a":{"b":v}}, the context of v is named "b" and its parent is named "a",
		// and the root parent adds "", giving "a.b".
		final String parentPath = toJsonPath(outputContext.getParent());
		final String prefix = parentPath.isEmpty() ? "" : parentPath + ".";
		return prefix + outputContext.getCurrentName();
	}

}
