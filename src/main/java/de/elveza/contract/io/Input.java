/*
 * Reads JSON from a string, a stream or a file through a mapper that ObjectMapping builds from the
 * IOConfig. Two overloads hand that mapper and the input to a caller-supplied reader function. The
 * other two read the given JavaType directly and rethrow IOException as UncheckedIOException.
 */
package de.elveza.contract.io;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.elveza.contract.config.IOConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;

/**
 * Reads values from JSON, the counterpart of {@link Output}. Every call builds a new mapper.
 */
public interface Input {

    static <T> T fromJSON(final String json, final BiFunction<ObjectMapper, InputStream, T> reader,
            final JavaType type, final IOConfig ioConfig) {
        // The string is turned into UTF-8 bytes, so the reader function gets a stream just as in
        // the stream-based overload.
        return reader.apply(ObjectMapping.objectMapper(ioConfig),
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    static <T> T deserialize(final InputStream inputStream, final BiFunction<ObjectMapper, InputStream, T> reader,
            final JavaType type, final IOConfig ioConfig) throws IOException {
        // try-with-resources closes the stream after reading, also when reading fails, so the
        // caller hands over ownership of the stream.
        try (inputStream) {
            return reader.apply(ObjectMapping.objectMapper(ioConfig), inputStream);
        }
    }

    static <T> T fromJSON(final String json, final JavaType type, final IOConfig ioConfig) {
        try {
            return ObjectMapping.objectMapper(ioConfig).readValue(json, type);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static <T> T deserialize(final File file, final JavaType type, final IOConfig ioConfig) {
        try {
            return ObjectMapping.objectMapper(ioConfig).readValue(file, type);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
