/*
 * Helpers for custom Jackson deserializers: one turns a missing list into an empty mutable one,
 * the other checks the parser's position before a property is read.
 */
package de.elveza.contract.io;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface Deserializing {

    static <T> List<T> convertNullToEmptyList(final List<T> list) {
        // Returns a new ArrayList rather than an immutable empty list, so callers may add to the
        // result.
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Fails unless the parser stands on the field name of the given property; it does not advance.
     */
    static void requireProperty(final String propertyName, final JsonDeserializer<?> deserializer,
            final Class<?> type, final JsonParser parser, final DeserializationContext context) throws IOException {
        // Both the token type and the name must match, e.g. standing on START_OBJECT, or on field
        // "x" when "y" is required, both fail.
        if (parser.currentToken() != JsonToken.FIELD_NAME || !propertyName.equals(parser.currentName())) {
            context.reportWrongTokenException(deserializer, JsonToken.FIELD_NAME, "Expected property '%s' of %s",
                    propertyName, type.getName());
        }
    }
}
