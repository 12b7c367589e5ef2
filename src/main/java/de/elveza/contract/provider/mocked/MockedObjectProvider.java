/*
 * Provider descriptor of kind "mocked object", named by the mocked class and carrying an optional
 * state string.
 */
package de.elveza.contract.provider.mocked;

import de.elveza.contract.Provider;

public class MockedObjectProvider<T> extends Provider<T> {

	public static final String KIND = "mocked object";

	/**
	 * No-argument constructor for reflective instantiation, without a mocked class.
	 */
	@SuppressWarnings("unused")
	private MockedObjectProvider() {
		super(KIND, null, null);
	}

	public MockedObjectProvider(final Class<T> classToMock, final String state) {
		// A null class throws NullPointerException here.
		super(KIND, classToMock.getName(), state);
	}

}
