/*
 * Static helpers write pact reenactment results as JSON, to a string or an output stream, and read
 * them back, all by delegating to IO.
 */
package de.elveza.contract.reenactment;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.io.IO;

import java.io.InputStream;
import java.io.OutputStream;

public interface PactReenactmentIO {

    ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static <T, I extends InteractionReenactment<T>> String toJSON(final PactReenactment<T, I> result,
            final ExecutionContext context) {
        return IO.toJSON(result, context);
    }

    static <T, I extends InteractionReenactment<T>> void serialize(final PactReenactment<T, I> result,
            final OutputStream out, final ExecutionContext context) {
        IO.serialize(result, out, context);
    }

    static <T, I extends InteractionReenactment<T>> PactReenactment<T, I> fromJSON(final String json) {
        return IO.fromJSON(json, PactReenactment.class, "interactions");
    }

    static <T, I extends InteractionReenactment<T>> PactReenactment<T, I> deserialize(final InputStream input) {
        return IO.deserialize(input, PactReenactment.class, "interactions");
    }
}
