package de.elveza.contract.provider.construction;

import java.lang.reflect.Field;
import java.util.function.Function;

/**
 * Construct provider instances of a type. This optional construction capability allows the client
 * to avoid having to construct provider instances itself. It can rely on this capability instead.
 */
public interface ProviderConstruction {

	@SuppressWarnings("rawtypes")
	static Object getInstance(final Class<?> type, final Function<Class, Object> providerFactory) {
		try {
			return providerFactory.apply(type);
		} catch (final RuntimeException e) {
			throw new IllegalStateException("Failed to instantiate provider " + type.getName()
					+ ". Please make sure that the provider type is accessible and can be instantiated (no constructor required).",
					e);
		}
	}

	/**
	 * The instance is allocated without calling any constructor, so field initialisers and
	 * constructor logic never run.
	 */
	static Object allocateInstanceInternal(final Class<?> type) {
		try {
			final Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			theUnsafe.setAccessible(true);
			return ((sun.misc.Unsafe) theUnsafe.get(null)).allocateInstance(type);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException("Failed to allocate an instance of " + type.getName(), e);
		}
	}
}
