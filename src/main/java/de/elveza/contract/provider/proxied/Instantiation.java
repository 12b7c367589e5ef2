/*
 * Wraps an existing instance in a capturing JDK proxy. It returns the provider descriptor, the
 * proxy and the list the proxy fills with one Interaction per call.
 */
package de.elveza.contract.provider.proxied;

import de.elveza.contract.Interaction;
import de.elveza.contract.Provider;
import de.elveza.contract.transformation.ReturnValueTransformation;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Interface for access to the instantiation methods for the proxied provider.
 *
 */
public interface Instantiation {

	static <T> Triple<Provider<T>,T,List<Interaction<T>>> proxiedObjectProvider(final Class<? super T> proxyInterface, final T instanceToWrap, List<ReturnValueTransformation> recordingTransformations) {
		final List<Interaction<T>> interactions = new LinkedList<>();
		// Throws IllegalArgumentException if instanceToWrap does not implement proxyInterface.
		final T proxy = Proxying.createCapturingProxy(proxyInterface, instanceToWrap, recordingTransformations, interactions);
		// The provider is created without state.
		final ProxiedObjectProvider<T> provider = new ProxiedObjectProvider<>(instanceToWrap, null);
		// The list is returned as is, not wrapped read-only, so later calls on the proxy keep
		// appending to it.
		return new ImmutableTriple<>(provider, proxy, interactions);
	}

}
