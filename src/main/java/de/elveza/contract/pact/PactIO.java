/*
 * Static helpers turn pacts into JSON text or an output stream and read them back, each delegating
 * to the shared IO class. Writing takes an ExecutionContext, while reading takes the concrete pact
 * class and passes the string "interactions" to IO. Path and File reads funnel through the
 * overloads into the InputStream variant.
 */
package de.elveza.contract.pact;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.elveza.contract.AbstractPact;
import de.elveza.contract.Interaction;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.io.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;

public interface PactIO {

    ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static <T, I extends Interaction<T>, P extends AbstractPact<T, I>> String toJSON(final P pact,
            final ExecutionContext context) {
        return IO.toJSON(pact, context);
    }

    static <T, I extends Interaction<T>, P extends AbstractPact<T, I>> void serialize(final P pact,
            final OutputStream out, final ExecutionContext context) {
        IO.serialize(pact, out, context);
    }

    static <T, I extends Interaction<T>, P extends AbstractPact<T, I>> P fromJSON(final String json,
            final Class<P> pactType) {
        // The cast to P is unchecked, so the result is whatever IO builds for pactType.
        return (P) IO.fromJSON(json, pactType, "interactions");
    }

    static <T, I extends Interaction<T>, P extends AbstractPact<T, I>> P deserialize(final Path filePath,
            final Class<P> pactType) {
        return deserialize(filePath.toFile(), pactType);
    }

    /**
     * PT is bounded by the raw AbstractPact, so the requested class need not match the returned P;
     * a mismatch only shows as a ClassCastException where the caller uses the result.
     */
    static <T, I extends Interaction<T>, P extends AbstractPact<T, I>, PT extends AbstractPact> P deserialize(
            final File file, final Class<PT> pactType) {
        try {
            return deserialize(new FileInputStream(file), pactType);
        } catch (final IOException e) {
            // A missing or unreadable file makes FileInputStream throw, and the error is rethrown
            // unchecked so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    static <T, I extends Interaction<T>, P extends AbstractPact<T, I>, PT extends AbstractPact> P deserialize(
            final InputStream input, final Class<PT> pactType) {
        return (P) IO.deserialize(input, pactType, "interactions");
    }
}
