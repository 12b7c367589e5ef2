/*
 * Builds a Jackson JavaType for PactVerificationResult and hands it, together with the
 * configuration's ioConfig, to Input for parsing from either a string or a file.
 */
package de.elveza.contract.verification;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import de.elveza.contract.config.Configuration;
import de.elveza.contract.io.Input;

import java.io.File;

/**
 * Reads a PactVerificationResult from JSON text or a file under the configuration's I/O settings.
 */
public interface PactVerificationResultInput {

    static PactVerificationResult fromJSON(
            final String json,
            final Configuration configuration) {
        // The type is built fresh on each call from the default TypeFactory, and both methods
        // build the same one.
        final JavaType type = TypeFactory.defaultInstance()
                .constructType(PactVerificationResult.class);
        return Input.fromJSON(json, type, configuration.ioConfig);
    }

    static PactVerificationResult deserialize(
            final File file,
            final Configuration configuration) {
        final JavaType type = TypeFactory.defaultInstance()
                .constructType(PactVerificationResult.class);
        return Input.deserialize(file, type, configuration.ioConfig);
    }
}
