/*
 * Treats the memento itself as the list of recorded interactions and returns it as it is.
 */
package de.elveza.contract.provider.proxy.capturereplay;

import de.elveza.contract.Interaction;
import de.elveza.contract.Provider;

import java.util.List;

public interface InteractionRecording {
		
		public static <T> List<Interaction<T>> getInteractions(
				final Provider<T> provider, final T providerInstance, final List<Interaction<T>> memento) {
			return memento;
		}
		
}
