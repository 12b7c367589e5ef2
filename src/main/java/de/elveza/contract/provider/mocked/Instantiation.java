/*
 * Builds Mockito mocks that report every method call into a list, and pairs each mock with a
 * provider descriptor. mockedObjectProvider passes a settings customizer that does nothing and the
 * MockedObjectProvider constructor to mockitoProvider. That method creates the provider, then an
 * empty list, then settings whose listener appends to that list, then the mock. It returns all
 * three, with the list wrapped read-only. The listener also prints each call to standard error.
 */
package de.elveza.contract.provider.mocked;

import de.elveza.contract.Provider;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.mockito.MockSettings;
import org.mockito.Mockito;
import org.mockito.invocation.Invocation;
import org.mockito.listeners.InvocationListener;
import org.mockito.listeners.MethodInvocationReport;

public interface Instantiation {

	/**
	 * Create a mocked object provider without provider state.
	 *
	 * @param <T>
	 * @param classToMock
	 *            The class that is to be mocked
	 * @return the provider, the Mockito mock and the reports of the invocations on the mock
	 */
	static <T> Triple<Provider<T>,T,List<MethodInvocationReport>> mockedObjectProvider(final Class<T> classToMock) {
		// A null provider state means the provider is created without state.
		return mockedObjectProvider(classToMock, null);
	}

	static <T> Triple<Provider<T>,T,List<MethodInvocationReport>> mockedObjectProvider(final Class<T> classToMock, final String providerState) {
		// The empty customizer leaves the settings as createSettings built them, with only the
		// recording listener added.
		return mockitoProvider(classToMock, providerState, settings -> { }, MockedObjectProvider::new);
	}

	static <T> Triple<Provider<T>,T,List<MethodInvocationReport>> mockitoProvider(final Class<T> classToMock, final String providerState, final Consumer<MockSettings> settingsCustomizer, final BiFunction<Class<T>,String,Provider<T>> providerFactory) {
		final Provider<T> provider = providerFactory.apply(classToMock, providerState);
		final List<MethodInvocationReport> invocations = new LinkedList<>();
		// The settings must exist before Mockito.mock, because listeners are fixed when the mock
		// is created.
		final MockSettings settings = createSettings(invocations, settingsCustomizer);
		final T mockedObject = Mockito.mock(classToMock, settings);
		// The read-only wrapper is a view of the same list, so the caller sees invocations the
		// listener adds after this returns, but cannot change the list.
		return new ImmutableTriple<>(provider, mockedObject, Collections.unmodifiableList(invocations));
	}

	private static MockSettings createSettings(final List<MethodInvocationReport> invocations, final Consumer<MockSettings> settingsCustomizer) {
		// The customizer runs after the listener is registered, so it receives settings that
		// already carry it.
		final MockSettings settings = Mockito.withSettings().invocationListeners(createInvocationListener(invocations));
		settingsCustomizer.accept(settings);
		return settings;
	}

	static <T> InvocationListener createInvocationListener(final List<MethodInvocationReport> invocations) {
		return report -> {
			System.err.println(report.getInvocation() + ":" + report.getReturnedValue() + "@" + report.getLocationOfStubbing()
			+ " " + report.getInvocation().getClass().getName());
			// The cast gives access to the sequence number, which is the value mocked
			// InteractionRecording later uses to match reports.
			final Invocation invocation = (Invocation) report.getInvocation();
			System.err.println(invocation.getSequenceNumber() + ":" + invocation.isIgnoredForVerification() + ": " + invocation.getMethod().toString());
			// Reports are appended unfiltered, in call order; filtering happens when interactions
			// are read.
			invocations.add(report);
		};
	}

}
