/*
 * Delegates to the mocked-provider recording, so spied and mocked executions report their
 * interactions the same way.
 */
package de.elveza.contract.provider.spied;

import de.elveza.contract.Interaction;
import de.elveza.contract.execution.Execution;

import java.util.List;

public interface InteractionRecording {
    static <T> List<Interaction<T>> getInteractions(Execution<T> execution) {
        return de.elveza.contract.provider.mocked.InteractionRecording.getInteractions(execution);
    }
}
