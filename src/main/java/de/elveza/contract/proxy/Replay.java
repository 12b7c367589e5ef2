/*
 * Replays recorded interactions of a pact as the answers to calls made on a proxy. The handler
 * from replayHandler keeps an iterator over the pact's interactions and a call counter between
 * calls. Each call takes the next interaction in order and checks the method name, then the
 * argument types, then the argument values, before returning the recorded return value. Any
 * mismatch, or a call after the last interaction, throws an OutdatedPactException that lists every
 * interaction and marks the position of the failing call.
 */
package de.elveza.contract.proxy;

import de.elveza.contract.Interaction;
import de.elveza.contract.PactLike;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.interaction.InteractionDescription;
import de.elveza.contract.provider.OutdatedPactException;
import de.elveza.contract.util.LambdaTypes;
import de.elveza.contract.util.LazyValue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public interface Replay {

	/**
	 * The iterator and counter are captured by the returned handler and shared by all its calls,
	 * so one handler replays one pass through the pact. The pact is reached through pact.get()
	 * only inside the handler, so nothing is read from it before the first call.
	 */
	public static <I extends Interaction, P extends PactLike<I>> InvocationHandler replayHandler(
			LazyValue<P> pact, ExecutionContext context) {
		final LazyValue<Iterator<I>> interactions = new LazyValue<>();
		final AtomicInteger invocationCounter = new AtomicInteger(0);
		return (target, method, invocationArgs) -> {
			// Methods without parameters are invoked with null arguments
			final Object[] args = invocationArgs == null ? new Object[0] : invocationArgs;
			// The iterator is created on the first call only; later calls continue from where the
			// previous one stopped, which keeps interactions matched in recorded order.
			if (interactions.isEmpty()) {
				interactions.set(pact.get().interactions.iterator());
			}
			// Checking before next() turns an exhausted iterator into an OutdatedPactException
			// that describes the extra call, rather than the iterator's own failure.
			requireNextInteractionAvailable(interactions.get(), target, method,
					args, pact.get(), context, invocationCounter.get());
			final I nextInteraction = interactions.get().next();
			// The counter is read before incrementing, so the checks get the 0-based position of the
			// call, as requireNextInteractionAvailable does, e.g. the third call passes 2.
			final int invocationCount = invocationCounter.getAndIncrement();
			requireCompatibleInteraction(nextInteraction, method, args,
					pact.get(), invocationCount, target, context);
			// Reached only when name, types and values all matched, so the recorded result stands
			// in for the real call.
			return nextInteraction.returnValue;
		};
	}

	/**
	 * The counter has not been incremented yet, so invocationCount is the 0-based position of the
	 * call that found no interaction left.
	 */
	static <I extends Interaction, P extends PactLike<I>> void requireNextInteractionAvailable(
			Iterator<I> interactions, Object target, Method method,
			Object[] args, P pact, ExecutionContext context,
			int invocationCount) {
		if (!interactions.hasNext()) {
			final String interactionDescription = InteractionDescription.describeInteraction(target,
					target.getClass(), method.getName(), args, context);
			throw outdatedPactException(pact, invocationCount,
					"Received another invocation for which no interaction has been recorded: "
							+ interactionDescription).apply(target, context);
		}
	}

	/**
	 * The checks run in this order and the first failure throws, so a wrong method name is
	 * reported before any argument problem.
	 */
	static <I extends Interaction, P extends PactLike<I>> void requireCompatibleInteraction(
			I interaction, Method method, Object[] args, P pact,
			int invocationCount, Object providerInstance,
			ExecutionContext context) {
		requireCompatibleMethodName(interaction, method, pact, invocationCount,
				providerInstance, context);
		requireCompatibleArgumentTypes(interaction, args, pact, invocationCount,
				providerInstance, context);
		requireCompatibleArguments(interaction, args, pact, invocationCount,
				providerInstance, context);
	}

	private static <I extends Interaction, P extends PactLike<I>> void requireCompatibleMethodName(
			I interaction, Method method, P pact, int invocationCount,
			Object providerInstance, ExecutionContext context) {
		if (!interaction.methodName.equals(method.getName())) {
			throw outdatedPactException(pact, invocationCount,
					"expected invocation of method \""
							+ interaction.methodName
							+ "\" but a method named \"" + method.getName()
							+ "\" was invoked").apply(providerInstance,
					context);
		}
	}

	private static <I extends Interaction, P extends PactLike<I>> void requireCompatibleArgumentTypes(
			I interaction, Object[] args, P pact, int invocationCount,
			Object providerInstance, ExecutionContext context) {
		// A null recorded or passed argument has no type and passes; its value is compared next.
		final Class<?>[] argumentTypesFromInteraction = getTypes(interaction.arguments);
		final Class<?>[] invocationArgumentTypes = getTypes(args);
		if (!compatibleTypes(argumentTypesFromInteraction,
				invocationArgumentTypes)) {
			throw outdatedPactException(pact, invocationCount,
					"expected argument types "
							+ getTypeNames(interaction.arguments)
							+ " but received arguments of types "
							+ getTypeNames(args)).apply(providerInstance,
					context);
		}
	}

	/**
	 * Arguments are compared by position; a differing count fails at once, e.g. two recorded
	 * arguments against three passed.
	 */
	private static boolean compatibleTypes(
			Class<?>[] argumentTypesFromInteraction,
			Class<?>[] invocationArgumentTypes) {
		if (argumentTypesFromInteraction.length != invocationArgumentTypes.length) {
			return false;
		}
		for (int i = 0; i < argumentTypesFromInteraction.length; i++) {
			if (!compatibleTypes(argumentTypesFromInteraction[i],
					invocationArgumentTypes[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Types match when either side is null, when they are equal, or when the passed type is a
	 * lambda type implementing the same interfaces as the recorded one. A lambda class made in
	 * this run differs from the recorded class, but both implement the same functional interface.
	 */
	private static boolean compatibleTypes(Class<?> argumentTypeFromInteraction,
			Class<?> invocationArgumentType) {
		if (argumentTypeFromInteraction == null || invocationArgumentType == null
				|| argumentTypeFromInteraction.equals(invocationArgumentType)) {
			return true;
		}
		if (LambdaTypes.isLambdaType(invocationArgumentType)
				&& implementSameInterfaces(argumentTypeFromInteraction,
						invocationArgumentType)) {
			return true;
		}
		return false;
	}

	private static boolean implementSameInterfaces(
			Class<?> argumentTypeFromInteraction,
			Class<?> invocationArgumentType) {
	  // Arrays.equals compares the interface lists element by element, so the interfaces must also
	  // appear in the same order.
	  return Arrays.equals(argumentTypeFromInteraction.getInterfaces(), invocationArgumentType.getInterfaces());
  }

	/**
	 * A null argument maps to a null entry, which compatibleTypes treats as matching any type.
	 */
	private static Class<?>[] getTypes(Object[] arguments) {
		return Arrays.stream(arguments).map(argument -> argument == null ? null : argument.getClass())
				.toArray(Class[]::new);
	}

	private static List<String> getTypeNames(Object[] arguments) {
		// Null arguments are shown as "null" so the message still lines up with the argument
		// positions.
		return Arrays.stream(arguments).map(argument -> argument == null ? "null" : argument.getClass().getName())
				.collect(Collectors.toList());
	}

	private static <I extends Interaction, P extends PactLike<I>> void requireCompatibleArguments(
			I interaction, Object[] args, P pact, int invocationCount,
			Object providerInstance, ExecutionContext context) {
		if (!compatibleArguments(interaction.arguments, args)) {
			throw outdatedPactException(pact, invocationCount,
					"expected arguments " + Arrays.asList(interaction.arguments)
							+ " but received arguments " + Arrays.asList(args))
					.apply(providerInstance, context);
		}
	}

	private static <I extends Interaction> boolean compatibleArguments(
			Object[] interactionArguments, Object[] invocationArguments) {
		if (interactionArguments.length != invocationArguments.length) {
			return false;
		}
		for (int i = 0; i < interactionArguments.length; i++) {
			if (!compatibleArguments(interactionArguments[i],
					invocationArguments[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Values match when Objects.equals holds, which covers two nulls. For a passed lambda,
	 * equality by identity would fail against the recorded value, so it matches when both are
	 * non-null and their classes implement the same interfaces.
	 */
	private static boolean compatibleArguments(Object interactionArgument,
			Object invocationArgument) {
		if (Objects.equals(interactionArgument, invocationArgument)) {
			return true;
		}
		if (interactionArgument != null && invocationArgument != null
				&& LambdaTypes.isLambda(invocationArgument)
				&& implementSameInterfaces(interactionArgument.getClass(), invocationArgument.getClass())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a function instead of the exception, so the message is built only once a provider
	 * instance and context are supplied. With invocationCount 2, the message names the third
	 * invocation as unexpected, and the listing marks row 3.
	 */
	private static <I extends Interaction, P extends PactLike<I>> BiFunction<Object, ExecutionContext, OutdatedPactException> outdatedPactException(
			P pact, int invocationCount, String problemDescription) {
		return (providerInstance, context) -> {
			return new OutdatedPactException(
					"Outdated pact "
							+ pact.toPactId()
							+ ": "
							+ "\n"
							+ listInteractions(pact, invocationCount).apply(providerInstance, context)
							+ "\n"
							+ (invocationCount + 1)
							+ ". invocation is unexpected:\n"
							+ problemDescription
							+ "\nRe-run to trigger re-capture.");
		};
	}

	private static <I extends Interaction, P extends PactLike<I>> BiFunction<Object, ExecutionContext, String> listInteractions(
			P pact, int invocationCount) {
		// Renders every recorded interaction, one per line in recorded order, whichever call
		// failed, so the marked row can be seen in context.
		return (providerInstance, context) -> IntStream
				.range(0, pact.interactions.size())
				.mapToObj(i -> renderInteractionAtPosition(i, invocationCount,
						pact).apply(providerInstance, context))
				.collect(Collectors.joining("\n"));
	}

	private static <I extends Interaction, P extends PactLike<I>> BiFunction<Object, ExecutionContext, String> renderInteractionAtPosition(
			int i, int invocationCount, P pact) {
		return (providerInstance, context) -> {
			@SuppressWarnings("unchecked")
			final I interaction = (I) pact.interactions.get(i);
			String description = InteractionDescription.describeInteraction(providerInstance,
					interaction, context);
			// Positions shown are 1-based; markFaultyInteraction receives i so it can be
			// compared with the 0-based invocation count.
			return markFaultyInteraction(i, invocationCount) + " " + (i + 1)
					+ ". " + description;
		};
	}

	private static String markFaultyInteraction(int i, int invocationCount) {
		// Marks with "* " the row whose 0-based position equals invocationCount; the other rows
		// get two spaces so columns stay aligned.
		return i == invocationCount ? "* " : "  ";
	}

}
