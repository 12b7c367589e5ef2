/*
 * Replaces objects reachable from a provider instance with wrapped ones. wrapFields walks every
 * non-static field of the provider's class hierarchy, passes each value through a Wrapper, writes
 * the result back into the field and collects the non-null results by qualified field name into a
 * FieldsProviderState. The Wrapper built by wrapper(...) keeps nulls, reuses the augmented
 * instance of an object whose execution the invocation context already knows, and otherwise
 * unwraps to the original instance. It then wraps non-primitive arrays element by element and
 * embeds an execution only for objects the configuration says need one. Wrappers pass themselves
 * along so every nested value follows the same rules.
 */
package de.elveza.contract.provider;

import de.elveza.contract.config.Configuration;
import de.elveza.contract.execution.Execution;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.invocation.InvocationContext;
import de.elveza.contract.object.IdBuilder;
import de.elveza.contract.provider.state.FieldsProviderState;
import de.elveza.contract.util.LambdaTypes;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public interface Wrapping {

	static FieldsProviderState wrapFields(final Object providerInstance, final Wrapper wrapper,
			final InvocationContext invocationContext) {
		// This mutates providerInstance, because each field is overwritten with its wrapped value
		// as it is processed.
		final Stream<Field> fields = getNonStaticFields(providerInstance);
		final Map<String, Object> wrappedFields = wrapFields(providerInstance, fields, wrapper, invocationContext);
		return new FieldsProviderState(wrappedFields);
	}

	private static Stream<Field> getNonStaticFields(final Object providerInstance) {
		final Stream.Builder<Field> fields = Stream.builder();
		// The walk starts from the runtime class, so fields of subclasses beyond the declared type
		// are included.
		collectNonStaticFields(providerInstance.getClass(), fields);
		return fields.build();
	}

	private static void collectNonStaticFields(final Class<?> type, final Stream.Builder<Field> fields) {
		// Fields declared by lambda classes are skipped, but their superclass and interfaces are
		// still walked.
		if (!LambdaTypes.isLambdaType(type)) {
			Arrays.stream(type.getDeclaredFields()).filter(field -> !Modifier.isStatic(field.getModifiers()))
					.forEach(fields::add);
		}
		final Class<?> superType = type.getSuperclass();
		if (superType != null) {
			collectNonStaticFields(superType, fields);
		}
		// Interfaces declare only static fields, so walking them adds nothing but is harmless.
		for (final Class<?> interfaceType : type.getInterfaces()) {
			collectNonStaticFields(interfaceType, fields);
		}
	}

	private static Map<String, Object> wrapFields(final Object providerInstance, final Stream<Field> fields,
			final Wrapper wrapper, final InvocationContext invocationContext) {
		// Null results are dropped, so fields holding null are absent from the map. Keys are
		// qualified by declaring class, which keeps a shadowed field in a subclass and its
		// superclass as separate entries.
		return fields.map(field -> wrapField(providerInstance, field, wrapper, invocationContext))
				.filter(pair -> pair != null).collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
	}

	private static ImmutablePair<String, Object> wrapField(final Object providerInstance, final Field field,
			final Wrapper wrapper, final InvocationContext invocationContext) {
		// For example, field count declared in p.Q gets the key "p.Q.count".
		final String fieldName = field.getDeclaringClass().getName() + "." + field.getName();
		final Object fieldValue = wrapFieldValue(providerInstance, fieldName, field, wrapper, invocationContext);
		if (fieldValue == null) {
			return null;
		}
		return new ImmutablePair<>(fieldName, fieldValue);
	}

	private static Object wrapFieldValue(final Object providerInstance, final String fieldName, final Field field,
			final Wrapper wrapper, final InvocationContext invocationContext) {
		try {
			// Access is forced so private fields can be read and written. Any failure, including
			// one thrown by the wrapper, becomes an IllegalStateException naming the field.
			field.setAccessible(true);
			final Object oldValue = field.get(providerInstance);
			final Object wrappedValue = wrapper.apply(new IdBuilder(fieldName), oldValue, invocationContext, wrapper);
			// The wrapped value is written back even when it is null.
			field.set(providerInstance, wrappedValue);
			return wrappedValue;
		} catch (final Exception e) {
			throw new IllegalStateException("Failed to wrap field " + field, e);
		}
	}

	static Object[] wrapArrayElements(final Wrapper wrapper, final InvocationContext invocationContext,
			final Object[] array, final IdBuilder[] idBuilders) {
		if (array == null) {
			return null;
		}
		// Element i is wrapped with idBuilders[i], so the two arrays must have equal length.
		if (array.length != idBuilders.length) {
			throw new IllegalArgumentException("Different number of elements in array and idBuilders: " + array.length
					+ " != " + idBuilders.length);
		}
		return IntStream.range(0, array.length)
				.mapToObj(i -> wrapper.apply(idBuilders[i], array[i], invocationContext, wrapper)).toArray(Object[]::new);
	}

	static Object wrapObject(final Wrapper wrapper, final InvocationContext invocationContext, final Object toWrap,
			final IdBuilder idBuilder) {
		return wrapper.apply(idBuilder, toWrap, invocationContext, wrapper);
	}

	static <S, T extends S> Wrapper wrapper(final ExecutionContext executionContext) {
		return (idBuilder, toWrap, context, wrapper) -> {
			// Null stays null and is never embedded.
			if (toWrap == null) {
				return null;
			}
			final Optional<Execution<?>> existingExecution = executionContext.getExecution(toWrap);
			// Both conditions must hold: the object has an execution, and the invocation context
			// knows it. In that case the already augmented instance is reused.
			if (existingExecution.isPresent() && context.isKnown(toWrap)) {
				return existingExecution.get().augmentedProviderInstance;
			}
			// Otherwise the original instance behind any existing execution is wrapped, so an
			// augmented object is not wrapped a second time.
			final Object target = unwrapIfNecessary(toWrap, existingExecution);
			return wrapArrayOrObject(idBuilder, target, context, wrapper);
		};
	}

	static <T> T unwrapIfNecessary(final T toWrap, final ExecutionContext executionContext) {
		final Optional<Execution<?>> existingExecution = executionContext.getExecution(toWrap);
		return unwrapIfNecessary(toWrap, existingExecution);
	}

	@SuppressWarnings("unchecked") // the execution is expected to belong to toWrap and hence to match its type
	static <T> T unwrapIfNecessary(final T toWrap, final Optional<Execution<?>> existingExecution) {
		// If no execution exists, or it has no original instance, toWrap itself is returned.
		return (T) existingExecution.flatMap(execution -> execution.originalProviderInstance).orElse(toWrap);
	}

	private static Object wrapArrayOrObject(final IdBuilder idBuilder, final Object toWrap,
			final InvocationContext context, final Wrapper wrapper) {
		// Non-primitive arrays are wrapped per element, with "[i]" appended to the id. Primitive
		// arrays go to doWrap like any other object.
		if (Embedding.isNonPrimitiveArray(toWrap.getClass())) {
			return wrapNonPrimitiveArray(idBuilder, (Object[]) toWrap, context, wrapper);
		}
		return doWrap(idBuilder, toWrap, context);
	}

	private static Object wrapNonPrimitiveArray(final IdBuilder idBuilder, final Object[] nonPrimitiveArray,
			final InvocationContext context, final Wrapper wrapper) {
		// The result array is created with the input array's component type, so its runtime array
		// type is preserved.
		return IntStream.range(0, nonPrimitiveArray.length)
				.mapToObj(i -> wrapper.apply(idBuilder.addElement("[" + i + "]"), nonPrimitiveArray[i], context,
						wrapper))
				.toArray(arrayConstructor(nonPrimitiveArray));
	}

	private static Object doWrap(final IdBuilder idBuilder, final Object toWrap, final InvocationContext context) {
		// The configuration of the execution behind the invocation context decides which objects
		// get an embedded execution.
		final Configuration config = context.execution.context.configuration;
		if (Embedding.needsExecution(toWrap, config)) {
			// The embedded execution's augmented instance replaces the object, and objects needing
			// no execution are returned unchanged.
			return Embedding.embeddedExecutionProvider(idBuilder, toWrap, context).augmentedProviderInstance;
		}
		return toWrap;
	}

	static IntFunction<Object[]> arrayConstructor(final Object nonPrimitiveArray) {
		final Class<?> componentType = nonPrimitiveArray.getClass().getComponentType();
		return arrayConstructor(componentType);
	}

	static IntFunction<Object[]> arrayConstructor(final Class<?> componentType) {
		return size -> {
			try {
				// Array.newInstance builds an array of the given component type and size, and any
				// failure is rethrown as IllegalStateException naming the type.
				return (Object[]) Array.newInstance(componentType, size);
			} catch (final Exception e) {
				throw new IllegalStateException("Failed to create array of " + componentType, e);
			}
		};
	}
}
