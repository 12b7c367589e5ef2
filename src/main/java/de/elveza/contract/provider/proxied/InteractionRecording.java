/*
 * Returns the interactions recorded by a capturing proxy; the execution's providerMemento must be
 * that interaction list itself.
 */
package de.elveza.contract.provider.proxied;

import de.elveza.contract.Interaction;
import de.elveza.contract.execution.Execution;

import java.util.List;

public interface InteractionRecording {

	@SuppressWarnings("unchecked")
	static <T> List<Interaction<T>> getInteractions(final Execution<T> execution) {
		return (List<Interaction<T>>) execution.providerMemento;
	}

}
