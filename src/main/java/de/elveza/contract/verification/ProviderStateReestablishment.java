/*
 * Restores a provider object's fields from a FieldsProviderState by reflection. Each entry key is
 * a qualified name "Type.field". The type is loaded through the instance's class loader, and the
 * declared field is made accessible and overwritten with the entry value. A null state leaves the
 * instance unchanged.
 */
package de.elveza.contract.verification;

import de.elveza.contract.provider.state.FieldsProviderState;

import java.lang.reflect.Field;
import java.util.Map;

public interface ProviderStateReestablishment {

	static <T> void setUpProviderState(final FieldsProviderState state, final T providerInstance) {
		if (state != null) {
			state.fieldValues.entrySet().forEach(fieldNameAndValue -> setField(providerInstance, fieldNameAndValue));
		}
	}

	private static <T> void setField(final T providerInstance, final Map.Entry<String, Object> fieldNameAndValue) {
		setField(providerInstance, fieldNameAndValue.getKey(), fieldNameAndValue.getValue());
	}

	private static <T> void setField(final T providerInstance, final String qualifiedFieldName,
			final Object fieldValue) {
		try {
			// Splits at the last dot, so "a.b.C.count" gives type "a.b.C" and field "count"; a key
			// without a dot makes substring throw.
			final int lastDot = qualifiedFieldName.lastIndexOf('.');
			final String typeName = qualifiedFieldName.substring(0, lastDot);
			final String fieldName = qualifiedFieldName.substring(lastDot + 1);
			final Class<?> type = loadClass(providerInstance, typeName);
			// getDeclaredField searches only this exact class, so the key must name the class that
			// declares the field.
			final Field field = type.getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(providerInstance, fieldValue);
		} catch (final Exception e) {
			throw new IllegalStateException(
					"Failed to set field " + qualifiedFieldName + " to " + fieldValue, e);
		}
	}

	private static <T> Class<?> loadClass(final T providerInstance, final String typeName)
			throws ClassNotFoundException {
		final ClassLoader instanceClassLoader = providerInstance.getClass().getClassLoader();
		// getClassLoader returns null for bootstrap-loaded classes, hence the system loader
		// fallback.
		final ClassLoader classLoader = instanceClassLoader != null ? instanceClassLoader
				: ClassLoader.getSystemClassLoader();
		return classLoader.loadClass(typeName);
	}
}
