/*
 * Turns finished recordings into pact files. Executions are grouped by provider and consumer, and
 * each group becomes one Pact that carries the configuration's recording transformations and is
 * added to a repository on the path. Interactions keep the order of the executions and of their
 * contexts.
 */
package de.elveza.contract.environment.direct.consumer;

import de.elveza.contract.Interaction;
import de.elveza.contract.Pact;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.interaction.InteractionContext;
import de.elveza.contract.pact.PactName;
import de.elveza.contract.repository.pact.PactFileRepository;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface Persistence {

    /**
     * Writes one pact per provider and consumer into the path. Only complete interactions with a
     * description are part of a pact.
     */
    static void saveJavaPact(final Path path, final List<RecordingContainerExecution<?>> executions,
            final ExecutionContext context) {
        final PactFileRepository repository = new PactFileRepository(path);
        // Executions with equal PactNames share one pact, and the LinkedHashMap keeps the groups
        // in the order their first execution appears.
        executions.stream()
                .collect(Collectors.groupingBy(execution -> new PactName(execution.provider, execution.consumer),
                        LinkedHashMap::new, Collectors.toList()))
                .forEach((pactName, executionsOfPact) -> repository.add(new Pact(pactName.provider,
                        pactName.consumer, context.configuration.recordingTransformations, executionsOfPact.stream()
                                .flatMap(execution -> interactions(execution, context)).collect(Collectors.toList()))));
    }

    private static Stream<Interaction> interactions(final RecordingContainerExecution<?> execution,
            final ExecutionContext context) {
        // Incomplete contexts are dropped before conversion. Types are translated before the
        // description filter, so an interaction without a description is translated and then
        // discarded.
        return execution.interactionContexts.stream().filter(InteractionContext::isComplete)
                .map(interactionContext -> interactionContext.toInteraction(execution).replaceTypes(context))
                .filter(interaction -> interaction.description != null);
    }
}
