/*
 * Provider description for capture-replay proxies. It mirrors ProxyProvider but uses its own kind.
 */
package de.elveza.contract.provider.proxy.capturereplay;

import de.elveza.contract.Provider;
import de.elveza.contract.provider.StaticMethodCategory;
import de.elveza.contract.provider.state.State;

import java.lang.reflect.Method;

public class CaptureReplayProxyProvider<S> extends Provider<S> {

	public final static String KIND = "capture-replay proxy";

	private CaptureReplayProxyProvider() {
		this(null, (Method) null, null);
	}

	/**
	 * The wrapped type is named by the class passed in rather than by an instance, so this
	 * provider can be built before any capture instance exists.
	 */
	public CaptureReplayProxyProvider(final Class<S> proxyInterface, final Class<?> typeOfCaptureInstance,
			final State state) {
		super("object",
				KIND,
				proxyInterface.getName(),
				typeOfCaptureInstance.getName(),
				state);
	}

	public CaptureReplayProxyProvider(final Class<S> functionalInterface, final Method staticMethod, final State state) {
		super("static method",
				KIND,
				functionalInterface.getName(),
				StaticMethodCategory.getId(functionalInterface, staticMethod),
				state);
	}

}
