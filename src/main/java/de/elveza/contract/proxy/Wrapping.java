/*
 * Replaces object references with wrapped versions, both inside a provider instance's fields and
 * in standalone values and arrays. wrapFields reads every non-static field along the class
 * hierarchy, passes its value through a wrapper, writes the result back, and records it in a map.
 * The wrapper functions decide what to wrap: null stays null, object arrays are wrapped element by
 * element into a new array of the same component type, and other values get an execution only when
 * Embedding.needsExecution asks for one. The context-aware wrapper first reuses the wrapped
 * instance of an execution already registered for the object.
 */
package de.elveza.contract.proxy;

import de.elveza.contract.config.Configuration;
import de.elveza.contract.execution.Execution;
import de.elveza.contract.execution.ExecutionContext;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.ImmutablePair;

public interface Wrapping {

	/**
	 * Changes providerInstance in place; wrappedFields receives one entry per field with the value
	 * that was written.
	 */
	static void wrapFields(Object providerInstance,
			Function<Object, Object> wrapper,
			Map<String, Object> wrappedFields) {
		final Stream<Field> fields = getNonStaticFields(providerInstance);
		wrapFields(providerInstance, fields, wrapper, wrappedFields);
	}

	private static Stream<Field> getNonStaticFields(Object providerInstance) {
		final Stream.Builder<Field> fields = Stream.builder();
		collectNonStaticFields(providerInstance.getClass(), fields);
		return fields.build();
	}

	/**
	 * Walks the superclass chain and the interfaces of every class on it, keeping only instance
	 * fields, so inherited private fields are wrapped too.
	 */
	private static void collectNonStaticFields(final Class<?> type, final Stream.Builder<Field> fields) {
		Arrays.stream(type.getDeclaredFields())
				.filter(field -> !Modifier.isStatic(field.getModifiers())).forEach(fields::add);
		final Class<?> superType = type.getSuperclass();
		if (superType != null) {
			collectNonStaticFields(superType, fields);
		}
		for (final Class<?> interfaceType : type.getInterfaces()) {
			collectNonStaticFields(interfaceType, fields);
		}
	}

	private static void wrapFields(Object providerInstance,
			Stream<Field> fields, Function<Object, Object> wrapper,
			Map<String, Object> wrappedFields) {
		fields.map(field -> wrapField(providerInstance, field, wrapper))
				.forEach(entry -> wrappedFields.put(entry.getLeft(),
						entry.getRight()));
	}

	private static ImmutablePair<String, Object> wrapField(
			Object providerInstance, Field field,
			Function<Object, Object> wrapper) {
		// The key is prefixed with the declaring class's name, so a field named count in both a
		// class and its superclass produces two separate map entries.
		final String fieldName = field.getDeclaringClass().getName() + "."
				+ field.getName();
		final Object fieldValue = wrapFieldValue(providerInstance, field,
				wrapper);
		return new ImmutablePair<String, Object>(fieldName, fieldValue);
	}

	private static Object wrapFieldValue(Object providerInstance, Field field,
			Function<Object, Object> wrapper) {
		try {
			// setAccessible lets private and final instance fields be read and set. Any reflection
			// or wrapper failure is rethrown as IllegalStateException naming the field.
			field.setAccessible(true);
			final Object oldValue = field.get(providerInstance);
			final Object wrappedValue = wrapper.apply(oldValue);
			field.set(providerInstance, wrappedValue);
			return wrappedValue;
		} catch (Exception e) {
			throw new IllegalStateException("Failed to wrap field " + field, e);
		}
	}

	/**
	 * A null array gives null. Otherwise the result is a new Object[] of the same length, and the
	 * input array is left unchanged.
	 */
	static Object[] wrapArrayElements(Function<Object, Object> wrapper,
			Object[] array) {
		if (array == null) {
			return null;
		} else {
			return Arrays.stream(array).map(wrapper).toArray(Object[]::new);
		}
	}

	static Object wrapObject(Function<Object, Object> wrapper, Object toWrap) {
		if (toWrap == null) {
			return null;
		} else {
			return wrapper.apply(toWrap);
		}
	}

	/**
	 * Checks the context first, so an object that already has an execution maps to that
	 * execution's wrapped instance and is not wrapped a second time.
	 */
	static <S, T extends S> Function<Object, Object> wrapper(
			Function<Object, Execution<?>> executionProvider,
			ExecutionContext context,
			Configuration config) {
		final Function<Object, Object> delegate = wrapper(executionProvider,
				config);
		return toWrap -> {
			if (toWrap == null) {
				return null;
			} else {
				Optional<Execution<?>> existingExecution = context
						.getExecution(toWrap);
				if (existingExecution.isPresent()) {
					return existingExecution.get().wrappedProviderInstance;
				}
				return delegate.apply(toWrap);
			}
		};
	}

	/**
	 * Object arrays get a new array, while primitive arrays and other values go to doWrap as a
	 * whole.
	 */
	static <S, T extends S> Function<Object, Object> wrapper(
			Function<Object, Execution<?>> executionProvider,
			Configuration config) {
		return toWrap -> {
			if (toWrap == null) {
				return null;
			} else if (Embedding.isNonPrimitiveArray(toWrap.getClass())) {
				return wrapNonPrimitiveArray(toWrap, executionProvider, config);
			} else {
				return doWrap(toWrap, executionProvider, config);
			}
		};
	}

	/**
	 * Each element goes through doWrap, and the result array is created with the input's component
	 * type, so a String[] comes back as a String[].
	 */
	private static Object wrapNonPrimitiveArray(Object nonPrimitiveArray,
			Function<Object, Execution<?>> executionProvider,
			Configuration config) {
		return Arrays
				.stream((Object[]) nonPrimitiveArray)
				.map(doWrap(executionProvider, config))
				.toArray(arrayConstructor(nonPrimitiveArray));
	}

	private static Function<Object, Object> doWrap(
			Function<Object, Execution<?>> executionProvider,
			Configuration config) {
		return (toWrap) -> doWrap(toWrap, executionProvider, config);
	}

	private static Object doWrap(Object toWrap,
			Function<Object, Execution<?>> executionProvider,
			Configuration config) {
		// Only values Embedding.needsExecution selects get an execution from executionProvider;
		// all other values are returned as they are.
		if (Embedding.needsExecution(toWrap, config)) {
			return executionProvider.apply(toWrap).wrappedProviderInstance;
		} else {
			return toWrap;
		}
	}

	static  IntFunction<Object[]> arrayConstructor(
			Object nonPrimitiveArray) {
		final Class<?> componentType = nonPrimitiveArray.getClass()
				.getComponentType();
		return arrayConstructor(componentType);
	}

	/**
	 * Array.newInstance builds a typed array of the requested size; a reflection failure is
	 * rethrown as IllegalStateException naming the component type.
	 */
	static IntFunction<Object[]> arrayConstructor(
			Class<?> componentType) {
		return (size) -> {
			try {
				return (Object[]) Array.newInstance(componentType, size);
			} catch (Exception e) {
				throw new IllegalStateException("Failed to create array of " + componentType, e);
			}
		};
	}

}
