/*
 * Writes a value as pretty-printed JSON, to a string or to a file, in two steps. First
 * transformValue builds a fresh mapper from the IOConfig and lets a serializer turn the value into
 * a tree with it. Then that same mapper writes the tree. The simple overloads use valueToTree as
 * the serializer, and IOException from writing is rethrown as UncheckedIOException.
 */
package de.elveza.contract.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.elveza.contract.config.IOConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.function.BiFunction;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Writes values as JSON. Every call builds a new mapper, because serializers register their
 * modules on it, and writes the tree with that same mapper.
 */
public interface Output {

    /**
     * Returns the mapper along with the tree, so callers that need the tree rather than text can
     * still write it with the mapper that built it.
     */
    static <T> Pair<ObjectMapper, JsonNode> transformValue(final T value,
            final BiFunction<T, ObjectMapper, JsonNode> serializer, final IOConfig ioConfig) {
        final ObjectMapper mapper = ObjectMapping.objectMapper(ioConfig);
        return new ImmutablePair<>(mapper, serializer.apply(value, mapper));
    }

    static <T> String toJSON(final T value, final BiFunction<T, ObjectMapper, JsonNode> serializer,
            final IOConfig ioConfig) {
        final Pair<ObjectMapper, JsonNode> mapperAndTree = transformValue(value, serializer, ioConfig);
        try {
            return mapperAndTree.getLeft().writerWithDefaultPrettyPrinter().writeValueAsString(mapperAndTree.getRight());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static <T> void serialize(final T value, final Path path, final BiFunction<T, ObjectMapper, JsonNode> serializer,
            final IOConfig ioConfig) {
        final Pair<ObjectMapper, JsonNode> mapperAndTree = transformValue(value, serializer, ioConfig);
        try {
            // Writing to a File creates or overwrites it, and the parent directory must already
            // exist.
            mapperAndTree.getLeft().writerWithDefaultPrettyPrinter().writeValue(path.toFile(), mapperAndTree.getRight());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String toJSON(final Object value, final IOConfig ioConfig) {
        // valueToTree runs the mapper's serializers and settings while building the tree, so the
        // default serializer sees the same configuration as the writer.
        return toJSON(value, (v, mapper) -> mapper.valueToTree(v), ioConfig);
    }

    static void serialize(final Object value, final Path path, final IOConfig ioConfig) {
        serialize(value, path, (v, mapper) -> mapper.valueToTree(v), ioConfig);
    }
}
