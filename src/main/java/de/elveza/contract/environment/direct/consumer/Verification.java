/*
 * Finds which pacts of one provider fail verification, keyed by the execution that produced them,
 * using file repositories for pacts and re-enactments read from a base directory without resolving
 * embedded references. Each execution's pact id goes to the shared verifier in the verification
 * package, and only failing results are collected. Two deprecated helpers instead check whether
 * any re-enactment is stored for an execution's provider and consumer pair.
 */
package de.elveza.contract.environment.direct.consumer;

import de.elveza.contract.Interaction;
import de.elveza.contract.execution.Execution;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.io.IOConfig;
import de.elveza.contract.pact.Pact;
import de.elveza.contract.pact.PactId;
import de.elveza.contract.reenactment.InteractionReenactment;
import de.elveza.contract.reenactment.PactReenactment;
import de.elveza.contract.repository.FileRepository;

import java.nio.file.Path;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface Verification {

    /**
     * Returns the failure message for each execution of the given provider whose pact could not be verified.
     */
    static Map<Execution<?>, String> verifyPacts(String providerId, Path baseDir,
            ExecutionContext executionContext, IOConfig ioConfig) {
        // Both repositories are built anew on each call, so nothing is cached between calls.
        final FileRepository<Interaction, Pact> pactRepository = FileRepository.pactRepositoryNotResolvingEmbeddedReferences(baseDir,
                executionContext, ioConfig);
        final FileRepository<InteractionReenactment, PactReenactment> reenactmentRepository = FileRepository
                .reenactmentRepositoryNotResolvingEmbeddedReferences(baseDir, executionContext, ioConfig);
        // Verified executions map to null and are filtered out; toMap throws IllegalStateException
        // if two executions are equal keys.
        return executionContext
                    .getExecutionsForProvider(providerId).stream()
                    .map(verifyPact(pactRepository, reenactmentRepository))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(Entry::getKey, Entry::getValue));
    }

    /**
     * Adapts the verifier, which keys failures by PactId, into one keyed by the execution that
     * supplied the pact id.
     */
    private static Function<Execution<?>, Entry<Execution<?>, String>> verifyPact(
            final FileRepository<Interaction, Pact> pactRepository,
            final FileRepository<InteractionReenactment, PactReenactment> reenactmentRepository) {
        final Function<PactId, Optional<Entry<PactId, String>>> verifier = de.elveza.contract.verification.Verification
                .verifyPact(pactRepository, reenactmentRepository);
        // Example: a verifier result of Optional holding (pactId, "msg") becomes the entry
        // (execution, "msg"), and an empty Optional becomes null. The raw cast lets the inferred
        // entry type be returned as the declared one.
        return execution -> (Entry) verifier.andThen(optionalFailure -> optionalFailure
                        .map(failure -> new SimpleImmutableEntry<>(execution, failure.getValue())))
                .andThen(optionalFailure -> optionalFailure.orElse(null))
                .apply(execution.pactId);
    }

    @Deprecated
    static <T> void verifyThatPactHasBeenReenacted(Path baseDir, Execution<T> execution,
            ExecutionContext executionContext, IOConfig ioConfig) {
        // The exception message names the provider and consumer ids of the execution.
        if (!pactHasBeenReenacted(baseDir, execution, executionContext, ioConfig)) {
            throw new IllegalStateException("The pact " + execution.provider.id + "/" + execution.consumer.id
                    + " has been saved but no re-enactment result from the provider is available. Aborting.");
        }
    }

    @Deprecated
    static <T> boolean pactHasBeenReenacted(Path baseDir, Execution<T> execution,
            ExecutionContext executionContext, IOConfig ioConfig) {
        final FileRepository<InteractionReenactment, PactReenactment> reenactmentRepository = FileRepository.reenactmentRepositoryNotResolvingEmbeddedReferences(baseDir,
                executionContext, ioConfig);
        // Looks up only by provider and consumer ids, so the execution's pact id plays no part
        // here.
        return reenactmentRepository.get(execution.provider.id, execution.consumer.id)
                .isPresent();
    }
}
