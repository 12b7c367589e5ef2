/*
 * Hands back the memento list as it is, so the interactions gathered while capturing are the ones
 * reported for the provider.
 */
package de.elveza.contract.provider.proxied.capturereplay;

import de.elveza.contract.Interaction;
import de.elveza.contract.Provider;

import java.util.List;

public interface InteractionRecording {

    static <T> List<Interaction<T>> getInteractions(final Provider<T> provider, final T providerInstance,
            final List<Interaction<T>> memento) {
        return memento;
    }

}
