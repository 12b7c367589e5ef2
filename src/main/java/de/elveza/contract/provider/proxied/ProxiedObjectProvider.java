/*
 * Provider descriptor of kind "proxied object", named by the runtime class of the wrapped instance
 * and carrying an optional state string.
 */
package de.elveza.contract.provider.proxied;

import de.elveza.contract.Provider;

public class ProxiedObjectProvider<T> extends Provider<T> {

	public static final String KIND = "proxied object";

	@SuppressWarnings("unused")
	private ProxiedObjectProvider() {
		this(null, null);
	}

	public ProxiedObjectProvider(final T instanceToWrap, final String state) {
		// The name comes from the concrete class of the instance, not from the proxy interface.
		super(KIND, instanceToWrap.getClass().getName(), state);
	}

}
