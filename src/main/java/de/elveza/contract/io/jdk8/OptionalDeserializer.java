/*
 * Reads an Optional from an object of the form {"value": ...} and returns Optional.empty() when
 * the value is JSON null.
 */
package de.elveza.contract.io.jdk8;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.elveza.contract.io.Deserializing;

import java.io.IOException;
import java.util.Optional;

public class OptionalDeserializer<T> extends JsonDeserializer<Optional<T>> {

	@Override
	public Optional<T> deserialize(final JsonParser parser, final DeserializationContext context) throws IOException, JsonProcessingException {
		// The parser may already stand on the field name, for example when a type id was read
		// first, so START_OBJECT is skipped only when it is present.
		if (parser.currentToken() == JsonToken.START_OBJECT) {
			parser.nextToken(); // skip START_OBJECT token
		}

		final T value = readValue(parser, context);

		return Optional.ofNullable(value);
	}

	@SuppressWarnings("unchecked")
	protected T readValue(final JsonParser parser, final DeserializationContext context) throws IOException, JsonMappingException {
		Deserializing.requireProperty("value", this, Optional.class, parser, context);
		// Moves from the field name to the value token, which readValue with Object.class then
		// consumes.
		parser.nextToken();
		T value = (T) context.readValue(parser, Object.class);
		parser.nextToken(); // advance to END_OBJECT token
		return value;
	}
}
