package de.elveza.contract.provider.proxy;

import de.elveza.contract.Interaction;
import de.elveza.contract.execution.RecordingExecution;

import java.util.List;

public interface InteractionRecording {

    /**
     * The cast fails if the memento is not a List. Element types are not checked.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<Interaction<T>> getInteractions(final RecordingExecution<T> execution) {
        // The provider memento of a proxy provider holds the recorded interactions
        return (List<Interaction<T>>) execution.providerMemento;
    }

}
