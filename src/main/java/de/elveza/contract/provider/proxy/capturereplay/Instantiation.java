/*
 * Creates capture-replay proxies. A CaptureReplayProxyProvider is built first, and its id,
 * together with the consumer id, is used to look up a stored pact in the replay repository. If a
 * pact is found, the proxy answers from it and the triple carries the pact's interactions.
 * Otherwise a recording proxy is built through the plain proxy Instantiation and fresh
 * interactions are captured. The object and static-method variants follow the same path, and the
 * result triple holds the provider created at the start.
 */
package de.elveza.contract.provider.proxy.capturereplay;

import de.elveza.contract.Consumer;
import de.elveza.contract.Interaction;
import de.elveza.contract.Provider;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.pact.Pact;
import de.elveza.contract.pact.reference.PactReference;
import de.elveza.contract.provider.proxy.Proxying;
import de.elveza.contract.provider.state.State;
import de.elveza.contract.repository.Repository;
import de.elveza.contract.transformation.ReturnValueTransformation;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;

public interface Instantiation {

	public static <S, T extends S> Triple<Provider<S>, S, List<Interaction<S>>> create(
			final Class<S> proxyInterface, final Class<T> typeOfCaptureInstance,
			final Supplier<T> supplierOfCaptureInstance, final State providerState, final Consumer consumer,
			final List<ReturnValueTransformation> recordingTransformations,
			final Repository<S, Interaction<S>, Pact<S>> repositoryForReplay, final ExecutionContext context) {
		final CaptureReplayProxyProvider<S> provider = new CaptureReplayProxyProvider<>(proxyInterface,
				typeOfCaptureInstance, providerState);
		// The lookup happens before any capture instance exists, so when a stored pact is found
		// the supplier is never called.
		final Optional<Pact<S>> optionalPact = repositoryForReplay.get(provider.id, consumer.id);
		if (optionalPact.isPresent()) {
			return createReplayingObjectInstance(proxyInterface, provider, optionalPact.get(), context);
		} else {
			// Object capture starts with its own empty, insertion-ordered set of upstream
			// references instead of taking one from the caller.
			return createCapturingInstance(proxyInterface, supplierOfCaptureInstance, recordingTransformations,
					provider, new LinkedHashSet<>(), context);
		}
	}

	public static <F, D> Triple<Provider<F>, F, List<Interaction<D>>> create(final Class<F> functionalInterface,
			final Method staticMethod, final State providerState, final Consumer consumer,
			final List<ReturnValueTransformation> recordingTransformations,
			final Set<PactReference> initialUpstreamReferences, final ExecutionContext context,
			final Repository<D, Interaction<D>, Pact<D>> repositoryForReplay) {
		final CaptureReplayProxyProvider<F> provider = new CaptureReplayProxyProvider<>(functionalInterface,
				staticMethod, providerState);
		final Optional<Pact<D>> optionalPact = repositoryForReplay.get(provider.id, consumer.id);
		if (optionalPact.isPresent()) {
			return createReplayingStaticMethodInstance(functionalInterface, provider, optionalPact.get(), context);
		} else {
			// Unlike the object variant, this passes the caller's upstream references on.
			return createCapturingInstance(functionalInterface, staticMethod, recordingTransformations,
					initialUpstreamReferences, context, provider);
		}
	}

	public static <S> Triple<Provider<S>, S, List<Interaction<S>>> createReplayingObjectInstance(
			final Class<S> proxyInterface, final CaptureReplayProxyProvider<S> provider, final Pact<S> pact,
			final ExecutionContext context) {
		final S replayingProxy = Proxying.createReplayingObjectProxy(proxyInterface, pact, context);
		// The third element is the pact's own interaction list, not a copy and not a new empty
		// list.
		return new ImmutableTriple<>(provider, replayingProxy, pact.interactions);
	}

	public static <F, D> Triple<Provider<F>, F, List<Interaction<D>>> createReplayingStaticMethodInstance(
			final Class<F> functionalInterface, final CaptureReplayProxyProvider<F> provider, final Pact<D> pact,
			final ExecutionContext context) {
		// The replaying proxy for a static method is built from the pact alone; the static method
		// itself is not needed here.
		final F replayingProxy = Proxying.createReplayingStaticMethodProxy(functionalInterface, pact, context);
		return new ImmutableTriple<>(provider, replayingProxy, pact.interactions);
	}

	public static <S, T extends S> Triple<Provider<S>, S, List<Interaction<S>>> createCapturingInstance(
			final Class<S> proxyInterface, final Supplier<T> supplierOfCaptureInstance,
			final List<ReturnValueTransformation> recordingTransformations,
			final CaptureReplayProxyProvider<S> provider, final Set<PactReference> initialUpstreamReferences,
			final ExecutionContext context) {
		// The capture instance is obtained only here, on the capturing path, and is then wrapped
		// by the recording proxy.
		final T instanceToWrap = supplierOfCaptureInstance.get();
		// Fully qualified because this interface shares the simple name Instantiation with the one
		// in the parent package.
		final Triple<Provider<S>, S, List<Interaction<S>>> proxyResult = de.elveza.contract.provider.proxy.Instantiation
				.objectProxyProvider(provider, proxyInterface, instanceToWrap, recordingTransformations,
						initialUpstreamReferences, context);
		// Rebuilds the triple with the same provider plus the proxy's middle and right elements,
		// which keeps the declared result type.
		return new ImmutableTriple<>(provider, proxyResult.getMiddle(), proxyResult.getRight());
	}

	public static <F, D> Triple<Provider<F>, F, List<Interaction<D>>> createCapturingInstance(
			final Class<F> functionalInterface, final Method staticMethod,
			final List<ReturnValueTransformation> recordingTransformations,
			final Set<PactReference> initialUpstreamReferences, final ExecutionContext context,
			final CaptureReplayProxyProvider<F> provider) {
		// Passes the capture-replay provider through the overload with three type parameters,
		// where F serves as both the provider type and the interface type.
		final Triple<Provider<F>, F, List<Interaction<D>>> proxyResult = de.elveza.contract.provider.proxy.Instantiation
				.staticMethodProxyProvider(provider, functionalInterface, staticMethod,
						recordingTransformations, initialUpstreamReferences, context);

		return new ImmutableTriple<>(provider, proxyResult.getMiddle(), proxyResult.getRight());
	}

}
