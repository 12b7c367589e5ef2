/*
 * Builds recording proxies and pairs each one with its provider description and the list that
 * collects its interactions. Object proxies wrap an instance behind an interface, and
 * static-method proxies expose a static method through a functional interface. Each kind has an
 * overload that first creates a ProxyProvider and then delegates to the overload taking a
 * ready-made Provider. That overload creates a fresh interaction list and hands it to Proxying.
 */
package de.elveza.contract.provider.proxy;

import de.elveza.contract.Interaction;
import de.elveza.contract.Provider;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.pact.reference.PactReference;
import de.elveza.contract.provider.state.State;
import de.elveza.contract.transformation.ReturnValueTransformation;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;

public interface Instantiation {

	public static <S, T extends S> Triple<Provider<S>, S, List<Interaction<S>>> objectProxyProvider(
			final Class<S> proxyInterface, final T instanceToWrap, final State state,
			final List<ReturnValueTransformation> recordingTransformations,
			final Set<PactReference> initialUpstreamReferences, final ExecutionContext context) {
		// The provider is named after the runtime class of the wrapped instance, not after T, so
		// two subclasses behind the same interface get different provider names. A null instance
		// fails here.
		final ProxyProvider<S> provider = new ProxyProvider<>(proxyInterface, instanceToWrap.getClass(), state);
		return objectProxyProvider(provider, proxyInterface, instanceToWrap, recordingTransformations,
				initialUpstreamReferences, context);
	}

	public static <S, T extends S> Triple<Provider<S>, S, List<Interaction<S>>> objectProxyProvider(
			final Provider<S> provider, final Class<S> proxyInterface, final T instanceToWrap,
			final List<ReturnValueTransformation> recordingTransformations,
			final Set<PactReference> initialUpstreamReferences, final ExecutionContext context) {
		// A new, empty list for each proxy. The triple returns this same list object, so whatever
		// Proxying records into it is visible to the caller without copying.
		final List<Interaction<S>> interactions = new LinkedList<>();
		final S proxy = Proxying.createCapturingProxy(provider, proxyInterface, instanceToWrap, recordingTransformations,
				initialUpstreamReferences, context, interactions);
		return new ImmutableTriple<>(provider, proxy, interactions);
	}

	public static <T, D> Triple<Provider<T>, T, List<Interaction<D>>> staticMethodProxyProvider(
			final Class<T> functionalInterface, final Method staticMethod,
			final Set<PactReference> initialUpstreamReferences, final ExecutionContext context) {
		// Defaults to a null state and an empty list of recording transformations.
		return staticMethodProxyProvider(functionalInterface, staticMethod, null, Collections.emptyList(),
				initialUpstreamReferences, context);
	}

	public static <T, D> Triple<Provider<T>, T, List<Interaction<D>>> staticMethodProxyProvider(
			final Class<T> functionalInterface, final Method staticMethod, final State state,
			final List<ReturnValueTransformation> recordingTransformations,
			final Set<PactReference> initialUpstreamReferences, final ExecutionContext context) {
		final ProxyProvider<T> provider = new ProxyProvider<>(functionalInterface, staticMethod, state);
		return staticMethodProxyProvider(provider, functionalInterface, staticMethod, recordingTransformations,
				initialUpstreamReferences, context);
	}

	/**
	 * Unlike the object variant, the provider's type P is not tied to the interface type T, and
	 * the caller also chooses the interaction element type D.
	 */
	public static <D, T, P> Triple<Provider<P>, T, List<Interaction<D>>> staticMethodProxyProvider(
			final Provider<P> provider, final Class<T> functionalInterface, final Method staticMethod,
			final List<ReturnValueTransformation> recordingTransformations,
			final Set<PactReference> initialUpstreamReferences, final ExecutionContext context) {
		final List<Interaction<D>> interactions = new LinkedList<>();
		final T proxy = Proxying.createCapturingProxy(functionalInterface, staticMethod, recordingTransformations,
				initialUpstreamReferences, context, interactions);
		return new ImmutableTriple<>(provider, proxy, interactions);
	}

}
