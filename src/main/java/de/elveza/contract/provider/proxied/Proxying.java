/*
 * Creates JDK dynamic proxies for a single interface, either capturing (forwarding each call to a
 * wrapped instance and recording it) or replaying (answering each call from a pact). Both builders
 * get their handler from InvocationHandling and pass it to createProxy. createProxy uses the
 * interface's own class loader, and lets runtime exceptions pass through unchanged.
 */
package de.elveza.contract.provider.proxied;

import de.elveza.contract.Interaction;
import de.elveza.contract.Pact;
import de.elveza.contract.repository.Repository;
import de.elveza.contract.transformation.ReturnValueTransformation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Creation of capturing and replaying proxies for the proxied provider.
 *
 */
public interface Proxying {


	static <T> T createCapturingProxy(final Class<? super T> proxyInterface, final T instanceToWrap, final List<ReturnValueTransformation> recordingTransformations, final List<Interaction<T>> interactions) {
		// Checking here fails at creation time, instead of on the first call when method.invoke
		// would reject the wrong receiver.
		requireInstanceOfType(proxyInterface,instanceToWrap);
		final InvocationHandler handler = InvocationHandling.capturingInvocationHandler(instanceToWrap, recordingTransformations, interactions);
		return createProxy(proxyInterface, handler);
	}

	static <T> T createReplayingProxy(final Class<? super T> proxyInterface, final Pact<T> pact, final Repository<T,Interaction<T>,Pact<T>> repository) {
		final InvocationHandler handler = InvocationHandling.replayingInvocationHandler(pact, repository);
		return createProxy(proxyInterface, handler);
	}

	@SuppressWarnings("unchecked")
	static <T> T createProxy(final Class<? super T> proxyInterface, final InvocationHandler invocationHandler) {
		try {
			// Proxy.newProxyInstance throws IllegalArgumentException if proxyInterface is not an
			// interface; the next catch rethrows it unchanged.
			return (T) Proxy.newProxyInstance(proxyInterface.getClassLoader(),
					new Class[] { proxyInterface }, invocationHandler);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// Any checked exception is wrapped, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	static <T> void requireInstanceOfType(final Class<? super T> proxyInterface, final T instanceToWrap) {
		// isInstance is false for null, so a null instance is rejected as well.
		if (!proxyInterface.isInstance(instanceToWrap)) {
			throw new IllegalArgumentException("Instance to wrap is not an instance of proxy interface " + proxyInterface.getName());
		}
	}

}
