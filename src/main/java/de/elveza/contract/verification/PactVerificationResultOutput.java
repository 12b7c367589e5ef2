/*
 * Writes a PactVerificationResult as JSON text or to a file path by handing it to Output with the
 * configuration's ioConfig, the counterpart of PactVerificationResultInput.
 */
package de.elveza.contract.verification;

import de.elveza.contract.config.Configuration;
import de.elveza.contract.io.Output;

import java.nio.file.Path;

public interface PactVerificationResultOutput {

    static String toJSON(
            final PactVerificationResult result,
            final Configuration configuration) {
        return Output.toJSON(result, configuration.ioConfig);
    }

    static void serialize(
            final PactVerificationResult result,
            final Path path,
            final Configuration configuration) {
        Output.serialize(result, path, configuration.ioConfig);
    }
}
