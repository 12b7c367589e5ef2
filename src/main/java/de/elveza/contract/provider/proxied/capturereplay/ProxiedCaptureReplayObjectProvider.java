/*
 * Provider labelled with the fixed kind KIND and the capture type's fully qualified class name,
 * plus an optional state.
 */
package de.elveza.contract.provider.proxied.capturereplay;

import de.elveza.contract.Provider;

public class ProxiedCaptureReplayObjectProvider<T> extends Provider<T> {

    public static final String KIND = "proxied capture-replay object";

    private ProxiedCaptureReplayObjectProvider() {
        this(null, null);
    }

    public ProxiedCaptureReplayObjectProvider(final Class<T> typeOfCaptureInstance, final String state) {
        // typeOfCaptureInstance must not be null, because getName is called on it.
        super(KIND, typeOfCaptureInstance.getName(), state);
    }

}
