/*
 * Builds a provider object by reflection from the constructor description stored in the provider's
 * state. getInstance first checks the state kind, then looks up the matching constructor and calls
 * it, and it wraps every failure in one InstantiationException.
 */
package de.elveza.contract.provider.factory;

import de.elveza.contract.Provider;
import de.elveza.contract.provider.state.ConstructorInvocation;
import de.elveza.contract.provider.state.InstantiationState;
import de.elveza.contract.provider.state.State;

import java.lang.reflect.Constructor;

/**
 * Instantiates a provider using a {@link ConstructorInvocation} provided with
 * the {@link InstantiationState} of the provider.
 *
 */
public class InstantiatingProviderFactory<T> implements ProviderFactory<T> {

	@Override
	public T getInstance(final Provider provider) {
		try {
			// Any State that is not an InstantiationState raises IllegalArgumentException, which
			// the catch below also wraps.
			final InstantiationState<T> state = requireInstantiationState(provider.state);
			final ConstructorInvocation<T> constructorInvocation = state.constructorInvocation;
			// getConstructor finds only public constructors whose parameter types match the stored
			// array exactly.
			final Constructor<T> constructor = constructorInvocation.type
					.getConstructor(constructorInvocation.parameterTypes);
			return constructor.newInstance(constructorInvocation.arguments);
		} catch (final Exception e) {
			// Lookup failures and exceptions thrown by the constructor all end up here, with the
			// cause kept.
			throw new InstantiationException("Failed to instantiate provider " + provider, e);
		}
	}

	protected InstantiationState<T> requireInstantiationState(final State providerState) {
		if (!(providerState instanceof InstantiationState)) {
			throw new IllegalArgumentException(this.getClass().getName() + " can only be used with "
					+ InstantiationState.class.getName() + " but " + providerState.getClass().getName()
					+ " was provided");
		}
		// This cast is unchecked, so T is not compared with the state's actual type.
		return (InstantiationState<T>) providerState;
	}
}
