/*
 * Builds a proxy for an interface that either replays a stored pact or captures calls on a real
 * instance, depending on whether the repository already holds a pact for this provider and
 * consumer. create builds a provider from the capture type and looks up a pact by the provider id
 * and consumer id. It then hands off to one of two helpers. Both helpers return the same kind of
 * triple: that provider, the object the caller should use through the interface, and the list of
 * interactions.
 */
package de.elveza.contract.provider.proxied.capturereplay;

import de.elveza.contract.Consumer;
import de.elveza.contract.Interaction;
import de.elveza.contract.Pact;
import de.elveza.contract.Provider;
import de.elveza.contract.provider.proxied.Proxying;
import de.elveza.contract.repository.Repository;
import de.elveza.contract.transformation.ReturnValueTransformation;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;

public interface Instantiation {

    public static <S, T extends S> Triple<Provider<T>, S, List<Interaction<S>>> create(
            final Class<S> proxyInterface, final Class<T> typeOfCaptureInstance,
            final Supplier<T> supplierOfCaptureInstance, final Consumer consumer,
            final List<ReturnValueTransformation> recordingTransformations,
            Repository<S, Interaction<S>, Pact<S>> repositoryForReplay) {

        // The provider is built from the capture type alone, with a null state, and its id is the
        // repository key for the lookup below.
        final ProxiedCaptureReplayObjectProvider<T> provider = new ProxiedCaptureReplayObjectProvider<T>(
                typeOfCaptureInstance, null);

        // Replay if a pact already exists for this provider and consumer, otherwise capture
        final Optional<Pact<S>> optionalPact = repositoryForReplay.get(provider.id, consumer.id);

        if (optionalPact.isPresent()) {
            // The supplier is never invoked on this path, so no real instance is created when a
            // pact is replayed.
            return createReplayingInstance(proxyInterface, typeOfCaptureInstance, provider, optionalPact.get(),
                    repositoryForReplay);
        } else {
            return createCapturingInstance(proxyInterface, typeOfCaptureInstance, supplierOfCaptureInstance,
                    recordingTransformations, repositoryForReplay, provider);
        }
    }

    static <S, T extends S> Triple<Provider<T>, S, List<Interaction<S>>> createReplayingInstance(
            final Class<S> proxyInterface, final Class<T> typeOfCaptureInstance,
            final ProxiedCaptureReplayObjectProvider<T> provider, final Pact<S> pact,
            Repository<S, Interaction<S>, Pact<S>> repository) {

        // The returned interactions are the pact's own stored list, not a fresh recording.
        final S replayingProxy = Proxying.createReplayingProxy(proxyInterface, pact, repository);
        return new ImmutableTriple<Provider<T>, S, List<Interaction<S>>>(provider, replayingProxy, pact.interactions);
    }

    static <S, T extends S> Triple<Provider<T>, S, List<Interaction<S>>> createCapturingInstance(
            final Class<S> proxyInterface, final Class<T> typeOfCaptureInstance,
            final Supplier<T> supplierOfCaptureInstance, final List<ReturnValueTransformation> recordingTransformations,
            final Repository<S, Interaction<S>, Pact<S>> repositoryForReplay,
            final ProxiedCaptureReplayObjectProvider<T> provider) {
        // The real instance is created only here, when capturing, and the recording
        // transformations go with it to the general proxied factory.
        final T instanceToWrap = supplierOfCaptureInstance.get();
        final Triple<Provider<S>, S, List<Interaction<S>>> proxyResult = de.elveza.contract.provider.proxied.Instantiation
                .proxiedObjectProvider(proxyInterface, instanceToWrap, recordingTransformations);
        // The provider built by that factory is dropped in favour of the capture-replay provider,
        // so both paths report the same provider.
        return new ImmutableTriple<Provider<T>, S, List<Interaction<S>>>(provider, proxyResult.getMiddle(),
                proxyResult.getRight());
    }

}
