package de.elveza.contract.provider;

import de.elveza.contract.Interaction;
import de.elveza.contract.execution.RecordingExecution;

import java.util.List;

/**
 * Gives access to the interactions recorded with a provider, which are kept in
 * the provider memento of a recording execution.
 */
public interface InteractionRecording {
	/**
	 * Unchecked cast: the provider memento has to hold a list of interactions; any other content
	 * fails with a ClassCastException when the returned list's elements are read.
	 */
	static <T> List<Interaction> getInteractions(
			RecordingExecution<T> execution) {
		return (List<Interaction>) execution.providerMemento;
	}
}
