/*
 * Runs as a program that verifies pacts against the real GreetingService. Its provider factory
 * returns a GreetingService over a repository backed by a map, and the provider state callbacks
 * share that map: one stores "Alice" under the state's id, the other clears it. Every file in the
 * directory is read as a pact and verified, and one line is printed per result before the exit
 * status is chosen.
 */
package com.example.greeting;

import de.elveza.contract.Pact;
import de.elveza.contract.config.Configuration;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.repository.pact.PactIo;
import de.elveza.contract.verification.Verification;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The provider side: verifies every pact in the given directory (default target/pacts) against the
 * real GreetingService over an in-memory repository, which the provider state fills; exits with 1
 * if any pact failed.
 */
public class ProviderVerification {

    public static void main(final String[] args) throws IOException {
        final Map<String, String> names = new HashMap<>();
        // The repository is a view of the map, so whatever a callback puts there is what nameOf
        // returns, and an id that is not in the map yields null.
        final NameRepository repository = names::get;
        final Configuration configuration = Configuration.empty()
                .withProviderFactory(type -> new GreetingService(repository))
                .withProviderStateCallbacks((instance, state) -> {
                    // The id comes from the state's params, e.g. "42" from the consumer test, so
                    // nameOf("42") then returns "Alice".
                    names.put((String) state.params.get("id"), "Alice");
                    return Map.of();
                }, (instance, state) -> names.clear());

        final List<Pact> pacts;
        // An optional first argument replaces the default directory.
        final Path directory = args.length > 0 ? Path.of(args[0]) : Path.of("target", "pacts");
        // try-with-resources closes the stream that Files.list opens, and every entry is read as a
        // pact whatever its name.
        try (Stream<Path> files = Files.list(directory)) {
            pacts = files.map(file -> PactIo.readPact(file.toFile(), configuration)).toList();
        }
        final var results = Verification.verify(pacts, ExecutionContext.of(configuration));

        var failed = false;
        for (final var entry : results.entrySet()) {
            for (final var result : entry.getValue()) {
                System.out.println(entry.getKey().consumer.name + " -> " + entry.getKey().provider.name + ": "
                        + (result.getLeft().success ? "succeeded" : "FAILED") + " - " + result.getRight());
                // Once any result fails, failed stays true, so every line is printed before the
                // exit status is decided.
                failed |= !result.getLeft().success;
            }
        }
        if (failed) {
            // Status 1 marks a failure; otherwise main simply returns.
            System.exit(1);
        }
    }

}
