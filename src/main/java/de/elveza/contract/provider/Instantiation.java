/*
 * Creates the instance through which a provider's calls are captured, together with a Runnable
 * that stops capturing. capturingInstance asks the configuration about the proxy type and chooses
 * between two mechanisms. Class redefinition leaves the original instance in use; otherwise a
 * capturing proxy is built. objectProvider packages the result with its Provider in a
 * ProviderResult, while embedded executions call capturingInstance directly.
 */
package de.elveza.contract.provider;

import de.elveza.contract.Provider;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.execution.RecordingExecution;
import de.elveza.contract.interaction.InteractionContext;
import de.elveza.contract.provider.proxy.Proxying;
import de.elveza.contract.provider.redefine.ClassRedefinition;
import de.elveza.contract.util.LazyValue;

import java.util.Optional;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public interface Instantiation {

    /**
     * Builds a Provider from the name and delegates to the other overload.
     */
    static <S, T extends S> ProviderResult<S> objectProvider(
            final Optional<InteractionContext> interactionContext,
            final LazyValue<? extends RecordingContainerExecution<?>> execution, final String providerName,
            final Class<S> providerType, final T providerInstance, final ExecutionContext context) {
        final Provider provider = new Provider(providerName);
        return objectProvider(interactionContext, execution, provider, providerType, providerInstance, context);
    }

    static <S, T extends S> ProviderResult<S> objectProvider(
            final Optional<InteractionContext> interactionContext,
            final LazyValue<? extends RecordingContainerExecution<?>> execution,
            final Provider provider, final Class<S> proxyType,
                                                final T providerInstance,
                                                final ExecutionContext context) {
        final Pair<S, Runnable> providerInstanceAndStopListener = capturingInstance(provider.name, proxyType,
                providerInstance, interactionContext, execution, context);
        return new ProviderResult<>(provider, providerInstanceAndStopListener.getLeft(),
                providerInstanceAndStopListener.getRight());
    }

    static <S, T extends S> Pair<S, Runnable> capturingInstance(final String proxyId,
                                                                final Class<S> proxyType,
                                                                final T providerInstance,
                                                                final Optional<InteractionContext> interactionContext,
                                                                final LazyValue<? extends RecordingExecution<?, ?>> execution,
                                                                final ExecutionContext context) {
        // Redefinition is chosen per proxy type by the configuration.
        if (context.configuration.shouldRedefineDuringCapture(proxyType)) {
            final Runnable stopListener = ClassRedefinition.redefineClassesAndStartCapture(providerInstance,
                    interactionContext, execution, context);
            // The original instance is returned unchanged, since capturing is done by the
            // redefined classes.
            return new ImmutablePair<>(providerInstance, stopListener);
        } else {
            return Proxying.capturingProxy(interactionContext, execution, proxyType, proxyId, providerInstance,
                    context);
        }
    }

    /**
     * Function of three arguments returning one result.
     */
    interface TriFunction<P1, P2, P3, R> {
        R apply(P1 param1, P2 param2, P3 param3);
    }

    /**
     * Groups the provider, the instance callers should use in place of the original, and the
     * Runnable that stops capturing.
     */
    class ProviderResult<T> {
        public final Provider provider;
        public final T augmentedProviderInstance;
        public final Runnable stopListener;

        public ProviderResult(final Provider provider, final T augmentedProviderInstance, final Runnable stopListener) {
            this.provider = provider;
            this.augmentedProviderInstance = augmentedProviderInstance;
            this.stopListener = stopListener;
        }
    }

}
