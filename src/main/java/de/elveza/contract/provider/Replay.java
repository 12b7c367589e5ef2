/*
 * Builds an InvocationHandler that replays a recorded list of invocations in order instead of
 * calling a real provider. Each call on the proxy is matched against the next recorded invocation
 * by method name, then argument types, then argument values, and the recorded return value is
 * handed back. The recorded list is fetched lazily on the first call, and a counter shared by all
 * calls through the handler advances once per call, so calls must arrive in recorded order. An
 * extra call or any mismatch raises an OutdatedPactException whose message lists every recorded
 * invocation, with one entry marked by an asterisk.
 */
package de.elveza.contract.provider;

import de.elveza.contract.Interaction;
import de.elveza.contract.Invocation;
import de.elveza.contract.invocation.InvocationDescription;
import de.elveza.contract.object.ObjectId;
import de.elveza.contract.util.LambdaTypes;
import de.elveza.contract.util.LazyValue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Utility class that supplies the information necessary to replay invocations
 * received during an execution or part thereof.
 */
public interface Replay {

	static InvocationHandler replayHandler(final Supplier<ObjectId> objectId,
			final Supplier<List<? extends Invocation>> invocations) {
		// The lazy list and the counter are created once per handler, so every proxy using this
		// handler shares one replay position.
		final LazyValue<List<? extends Invocation>> lazyInvocations = new LazyValue<>();
		final AtomicInteger invocationCounter = new AtomicInteger(0);
		return (proxy, method, invocationArgs) -> {
			// Methods without parameters are invoked with null arguments
			final Object[] args = invocationArgs == null ? new Object[0] : invocationArgs;
			// The invocations supplier is read only on the first call that finds the lazy value
			// empty, not when the handler is built.
			if (lazyInvocations.isEmpty()) {
				lazyInvocations.set(invocations.get());
			}
			final List<? extends Invocation> recordedInvocations = lazyInvocations.get();
			// Checking before indexing makes a surplus call fail with an outdated-pact message
			// rather than an index error.
			requireNextInvocation(recordedInvocations, proxy, method, args, objectId.get(), invocationCounter.get());
			final Invocation nextInvocation = recordedInvocations.get(invocationCounter.get());
			// The counter is incremented after it is read, so the compatibility checks receive the
			// 0-based position of the current call, as requireNextInvocation does; for the first
			// call invocationCount is 0.
			final int invocationCount = invocationCounter.getAndIncrement();
			requireCompatibleInvocation(nextInvocation, recordedInvocations, method, args, objectId.get(), invocationCount,
					proxy);
			// The recorded return value is returned as is, and the proxied method itself is never
			// executed.
			return nextInvocation.returnValue;
		};
	}

	private static void requireNextInvocation(final List<? extends Invocation> invocations, final Object proxy,
			final Method method, final Object[] args, final ObjectId objectId, final int invocationCount) {
		// Fails when no recorded invocation exists at the 0-based index invocationCount; with 2
		// recorded, the third call has count 2, and 2 < 3 throws.
		if (invocations.size() < invocationCount + 1) {
			// No recorded invocation exists for this call, so the live proxy, method name and
			// arguments are described instead.
			final String interactionDescription = InvocationDescription.describeInvocation(proxy, proxy.getClass(),
					method.getName(), args);
			// The factory returns a Function, and applying it to the proxy renders the recorded
			// invocations for the message.
			throw outdatedPactException(objectId, invocations, invocationCount,
					"Received another invocation for which no interaction has been recorded: "
							+ interactionDescription).apply(proxy);
		}
	}

	private static void requireCompatibleInvocation(final Invocation invocation,
			final List<? extends Invocation> invocations, final Method method, final Object[] args,
			final ObjectId objectId, final int invocationCount, final Object providerInstance) {
		// The checks run in this order and the first failure throws, so a name mismatch is
		// reported before any type or value mismatch.
		requireCompatibleMethodName(invocation, invocations, method, objectId, invocationCount, providerInstance);
		requireCompatibleArgumentTypes(invocation, invocations, args, objectId, invocationCount, providerInstance);
		requireCompatibleArguments(invocation, invocations, args, objectId, invocationCount, providerInstance);
	}

	private static void requireCompatibleMethodName(final Invocation invocation,
			final List<? extends Invocation> invocations, final Method method, final ObjectId objectId,
			final int invocationCount, final Object providerInstance) {
		if (!invocation.methodName.equals(method.getName())) {
			throw outdatedPactException(objectId, invocations, invocationCount, "expected invocation of method \""
					+ invocation.methodName + "\" but a method named \"" + method.getName() + "\" was invoked")
							.apply(providerInstance);
		}
	}

	private static void requireCompatibleArgumentTypes(final Invocation invocation,
			final List<? extends Invocation> invocations, final Object[] args, final ObjectId objectId,
			final int invocationCount, final Object providerInstance) {
		final Class<?>[] argumentTypesFromInteraction = getTypes(invocation.arguments);
		final Class<?>[] invocationArgumentTypes = getTypes(args);
		if (!compatibleTypes(argumentTypesFromInteraction, invocationArgumentTypes)) {
			throw outdatedPactException(objectId, invocations, invocationCount,
					"expected argument types " + getTypeNames(invocation.arguments) + " but received arguments of types "
							+ getTypeNames(args))
									.apply(providerInstance);
		}
	}

	private static boolean compatibleTypes(final Class<?>[] argumentTypesFromInteraction,
			final Class<?>[] invocationArgumentTypes) {
		// Differing argument counts are never compatible, whatever the element types.
		if (argumentTypesFromInteraction.length != invocationArgumentTypes.length) {
			return false;
		}
		for (int i = 0; i < argumentTypesFromInteraction.length; i++) {
			if (!compatibleTypes(argumentTypesFromInteraction[i], invocationArgumentTypes[i])) {
				return false;
			}
		}
		return true;
	}

	private static boolean compatibleTypes(final Class<?> argumentTypeFromInteraction,
			final Class<?> invocationArgumentType) {
		// Only exact class equality passes here, so a subclass of the recorded argument type does
		// not match. A null argument passes, and its value is compared next.
		if (argumentTypeFromInteraction == null || invocationArgumentType == null
				|| argumentTypeFromInteraction.equals(invocationArgumentType)) {
			return true;
		}
		// A lambda's runtime class differs from the recorded one, so a live lambda is accepted
		// when both classes directly implement the same interfaces.
		return LambdaTypes.isLambdaType(invocationArgumentType)
				&& implementSameInterfaces(argumentTypeFromInteraction, invocationArgumentType);
	}

	private static boolean implementSameInterfaces(final Class<?> argumentTypeFromInteraction,
			final Class<?> invocationArgumentType) {
		// Arrays.equals compares the directly implemented interfaces in declaration order, and
		// inherited interfaces are not included.
		return Arrays.equals(argumentTypeFromInteraction.getInterfaces(), invocationArgumentType.getInterfaces());
	}

	private static Class<?>[] getTypes(final Object[] arguments) {
		// A null argument has no type; its value is checked by compatibleArguments.
		return Arrays.stream(arguments).map(argument -> argument == null ? null : argument.getClass())
				.toArray(Class<?>[]::new);
	}

	private static List<String> getTypeNames(final Object[] arguments) {
		// Class names are used only to build the mismatch message.
		return Arrays.stream(arguments).map(argument -> argument == null ? "null" : argument.getClass().getName())
				.collect(Collectors.toList());
	}

	private static void requireCompatibleArguments(final Invocation invocation,
			final List<? extends Invocation> invocations, final Object[] args, final ObjectId objectId,
			final int invocationCount, final Object providerInstance) {
		if (!compatibleArguments(invocation.arguments, args)) {
			throw outdatedPactException(objectId, invocations, invocationCount,
					"expected arguments " + Arrays.asList(invocation.arguments) + " but received arguments "
							+ Arrays.asList(args))
									.apply(providerInstance);
		}
	}

	private static <I extends Interaction> boolean compatibleArguments(final Object[] interactionArguments,
			final Object[] invocationArguments) {
		// As with types, differing argument counts fail before any element is compared.
		if (interactionArguments.length != invocationArguments.length) {
			return false;
		}
		for (int i = 0; i < interactionArguments.length; i++) {
			if (!compatibleArguments(interactionArguments[i], invocationArguments[i])) {
				return false;
			}
		}
		return true;
	}

	private static boolean compatibleArguments(final Object interactionArgument, final Object invocationArgument) {
		// Objects.equals lets two nulls match and uses the recorded argument's equals method.
		if (Objects.equals(interactionArgument, invocationArgument)) {
			return true;
		}
		// Lambdas rarely compare equal, so a non-null live lambda is matched by the interfaces its
		// class implements, the same rule as for types.
		return interactionArgument != null && invocationArgument != null && LambdaTypes.isLambda(invocationArgument)
				&& implementSameInterfaces(interactionArgument.getClass(), invocationArgument.getClass());
	}

	/**
	 * Message layout: "Outdated pact <id>:", the numbered recorded invocations, then
	 * "(invocationCount + 1). invocation is unexpected", the problem and a re-run hint. The
	 * invocationCount is the 0-based position of the unexpected call.
	 */
	private static Function<Object, OutdatedPactException> outdatedPactException(final ObjectId objectId,
			final List<? extends Invocation> invocations, final int invocationCount, final String problemDescription) {
		return providerInstance -> new OutdatedPactException("Outdated pact " + objectId + ": \n"
				+ listInteractions(invocations, invocationCount).apply(providerInstance) + "\n"
				+ (invocationCount + 1) + ". invocation is unexpected:\n" + problemDescription
				+ "\nRe-run to trigger re-capture.");
	}

	private static Function<Object, String> listInteractions(final List<? extends Invocation> invocations,
			final int invocationCount) {
		// Renders one line per recorded invocation, in list order, joined by newlines.
		return providerInstance -> IntStream.range(0, invocations.size())
				.mapToObj(i -> renderInvocationAtPosition(i, invocationCount, invocations).apply(providerInstance))
				.collect(Collectors.joining("\n"));
	}

	private static Function<Object, String> renderInvocationAtPosition(final int i, final int invocationCount,
			final List<? extends Invocation> invocations) {
		return providerInstance -> {
			final Invocation invocation = invocations.get(i);
			final String description = InvocationDescription.describeInvocation(providerInstance, invocation);
			// Each line is the marker, a space, the 1-based position and the description, for
			// example "*  2. " followed by the text.
			return markFaultyInteraction(i, invocationCount) + " " + (i + 1) + ". " + description;
		};
	}

	private static String markFaultyInteraction(final int i, final int invocationCount) {
		// Marks the entry whose 0-based position equals invocationCount; for a compatibility
		// failure that is the recorded invocation just compared, for a surplus call none.
		return i == invocationCount ? "* " : "  ";
	}

}
