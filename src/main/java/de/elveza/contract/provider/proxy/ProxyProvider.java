/*
 * Describes a proxy-based provider whose kind is fixed to "proxy". The first argument says whether
 * an object or a static method stands behind the proxy.
 */
package de.elveza.contract.provider.proxy;

import de.elveza.contract.Provider;
import de.elveza.contract.provider.StaticMethodCategory;
import de.elveza.contract.provider.state.State;

import java.lang.reflect.Method;

public class ProxyProvider<S> extends Provider<S> {

	public final static String KIND = "proxy";

	private ProxyProvider() {
		this(null, (Method) null, null);
	}

	public ProxyProvider(final Class<S> proxyInterface, final Class<?> typeOfInstanceToWrap, final State state) {
		super("object",
				KIND,
				proxyInterface.getName(),
				typeOfInstanceToWrap.getName(),
				state);
	}

	/**
	 * The static method is identified by StaticMethodCategory.getId together with the functional
	 * interface.
	 */
	public ProxyProvider(final Class<S> functionalInterface, final Method staticMethod, final State state) {
		super("static method",
				KIND,
				functionalInterface.getName(),
				StaticMethodCategory.getId(functionalInterface, staticMethod),
				state);
	}

}
