/*
 * Writes an Optional as an object with the single field "value", holding the contained value or
 * null, so an empty Optional still gives {"value":null}. On the typed path the type serializer
 * opens and closes the object around that field. On the untyped path the generator opens and
 * closes it directly. Both paths share the same body writer.
 */
package de.elveza.contract.io.jdk8;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import de.elveza.contract.io.IOExceptionWrapping;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Consumer;

public class OptionalSerializer<T> extends JsonSerializer<Optional<T>> {

	@Override
	public void serializeWithType(Optional<T> value, JsonGenerator generator,
	                              SerializerProvider serializers,
	                              TypeSerializer typeSerializer)
		throws IOException {
		doSerialize(value, generator, serializers, Optional.of(typeSerializer));
	}

	@Override
	public void serialize(Optional<T> value, JsonGenerator generator,
	                      SerializerProvider serializers) throws IOException {
		doSerialize(value, generator, serializers, Optional.empty());
	}

	public void doSerialize(Optional<T> optional, JsonGenerator generator,
	                        SerializerProvider serializers,
	                        Optional<TypeSerializer> optionalTypeSerializer)
		throws IOException {
		// The body is a Runnable that runs inside whichever object framing is chosen.
		// wrapIOException adapts the IOException-throwing lambdas to the Consumer and Runnable
		// that ifPresentOrElse takes.
		writeObject(optional,
			() -> optional.ifPresentOrElse(
				IOExceptionWrapping.wrapIOException(value -> generator.writeObjectField("value", value)),
				IOExceptionWrapping.wrapIOException(() -> generator.writeNullField("value"))
			),
			generator, optionalTypeSerializer);
	}

	private static <T> void writeObject(T value, Runnable bodyWriter,
	                                    JsonGenerator generator,
	                                    Optional<TypeSerializer> optionalTypeSerializer) {
		// Both framing lambdas are built before the choice, but ifPresentOrElse runs only one of
		// them.
		optionalTypeSerializer.ifPresentOrElse(
			writeTypedObject(value, generator, bodyWriter),
			writeUntypedObject(value, generator, bodyWriter)
		);
	}

	private static <T> Consumer<? super TypeSerializer> writeTypedObject(
		T value, JsonGenerator generator, Runnable bodyWriter) {
		return IOExceptionWrapping.wrapIOException(typeSerializer -> {
			// Calling typeId with START_OBJECT asks for an object-shaped id, so the prefix opens
			// the object the body writes into and the suffix closes it.
			WritableTypeId typeIdDef = typeSerializer.writeTypePrefix(generator,
				typeSerializer.typeId(value, JsonToken.START_OBJECT));
			bodyWriter.run();
			typeSerializer.writeTypeSuffix(generator, typeIdDef);
		});
	}

	private static <T> Runnable writeUntypedObject(T value, JsonGenerator generator,
	                                               Runnable bodyWriter) {
		return IOExceptionWrapping.wrapIOException(() -> {
			// Passing the Optional here registers it as the generator's current value for this
			// object.
			generator.writeStartObject(value);
			bodyWriter.run();
			generator.writeEndObject();
		});
	}
}
