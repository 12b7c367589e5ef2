package de.elveza.contract.provider.mocked;

import de.elveza.contract.Provider;

/**
 * Provider for a Mockito mock, identified by the mocked class name.
 */
public class MockedObjectProvider<T> extends Provider<T> {

	public static final String KIND = "mocked object";

	/**
	 * No-argument constructor for reflective instantiation; calling it dereferences a null class
	 * and throws.
	 */
	@SuppressWarnings("unused")
	private MockedObjectProvider() {
		this(null, null);
	}

	public MockedObjectProvider(final Class<T> classToMock, final String state) {
		super(KIND, classToMock.getName(), state);
	}

}
