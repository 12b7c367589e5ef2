/*
 * Supplies the two invocation handlers behind proxied providers. The capturing handler forwards
 * each call to the wrapped instance and records the method name, parameter types, arguments and
 * transformed return value, but returns the untransformed value. The replaying handler walks a
 * pact's interactions in order, using one iterator and one counter per handler. For each call it
 * checks that an interaction remains, then the method name, then the argument runtime types, then
 * argument equality. On the first mismatch it throws OutdatedPactException with a listing that
 * marks the failing position, and deletes the pact from the repository before rethrowing.
 */
package de.elveza.contract.provider.proxied;

import de.elveza.contract.Interaction;
import de.elveza.contract.Pact;
import de.elveza.contract.provider.proxied.capturereplay.OutdatedPactException;
import de.elveza.contract.repository.Repository;
import de.elveza.contract.transformation.ReturnValueTransformation;
import de.elveza.contract.transformation.Transformation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public interface InvocationHandling {


	@SuppressWarnings("unchecked")
	static <T> InvocationHandler capturingInvocationHandler(final T instanceToWrap, final List<ReturnValueTransformation> recordingTransformations, List<Interaction<T>> interactions) {
		return (proxy,method,args) -> {
			// If the wrapped call throws, control leaves before the add below, so failing calls
			// are never recorded.
			final Object returnValue;
			try {
				returnValue = method.invoke(instanceToWrap, args);
			} catch (final InvocationTargetException e) {
				// The caller gets the throwable as the wrapped instance threw it.
				throw e.getCause();
			}
			final Object transformedReturnValue = Transformation.transformReturnValue(returnValue, recordingTransformations);
			// The class recorded is the concrete class of the wrapped instance, not the proxy
			// interface. A null args array, passed for parameterless methods, becomes an empty
			// array so replay compares like with like.
			interactions.add(new Interaction<T>((Class<T>) instanceToWrap.getClass(), method.getName(), method.getParameterTypes(), args == null ? new Object[0] : args, transformedReturnValue, null));
			return returnValue;
		};
	}

	static <T> InvocationHandler replayingInvocationHandler(final Pact<T> pact, final Repository<T,Interaction<T>,Pact<T>> repository) {
		// The counter and iterator belong to this handler, are never reset and advance across all
		// its calls, so one proxy replays the pact once.
		final AtomicInteger invocationCounter = new AtomicInteger(0);
		final Iterator<Interaction<T>> interactions = pact.interactions.iterator();
		return (proxy,method,invocationArgs) -> {
			// Methods without parameters are invoked with null arguments
			final Object[] args = invocationArgs == null ? new Object[0] : invocationArgs;
			try {
				// The count passed here is the 1-based position of this invocation, one more than
				// the number of invocations matched so far.
				requireNextInteractionAvailable(interactions, method, args, pact, invocationCounter.get() + 1);
				// The interaction is consumed before it is checked, so a mismatch still advances
				// the iterator.
				Interaction<T> nextInteraction = interactions.next();
				// For example, the third call on the proxy yields invocationCount 3.
				int invocationCount = invocationCounter.incrementAndGet();
				requireCompatibleInteraction(nextInteraction, method, args, pact, invocationCount);
				// The recorded return value is returned; nothing real is invoked.
				return nextInteraction.returnValue;
			} catch (OutdatedPactException e) {
				// Only OutdatedPactException deletes the pact; any other exception propagates with
				// the pact kept.
				repository.remove(pact);
				throw e;
			}
		};

	}

	static <T> void requireNextInteractionAvailable(final Iterator<Interaction<T>> interactions, final Method method, final Object[] args, final Pact<T> pact, final int invocationCount) {
		if (!interactions.hasNext()) {
			// For example, with two recorded interactions a third call reports count 3, and no
			// listed line is marked because positions run only from 1 to 2.
			throwOutdatedPactException(pact, invocationCount, "Received another invocation for which no interaction has been recorded: " + renderInvocation(method,args));
		}
	}

	static <T> void requireCompatibleInteraction(final Interaction<T> interaction, final Method method, final Object[] args, final Pact<T> pact, final int invocationCount) {
		requireCompatibleMethodName(interaction, method, pact, invocationCount);
		// The checks run in this order, so the message describes the first kind of difference
		// found.
		requireCompatibleArgumentTypes(interaction, args, pact, invocationCount);
		requireCompatibleArguments(interaction, args, pact, invocationCount);
	}

	static <T> void requireCompatibleMethodName(final Interaction<T> interaction, final Method method, final Pact<T> pact, final int invocationCount) {
		if (!interaction.methodName.equals(method.getName())) {
			throwOutdatedPactException(pact, invocationCount, "expected invocation of method \"" + interaction.methodName + "\" but a method named \"" + method.getName() + "\" was invoked");
		}
	}

	static <T> void requireCompatibleArgumentTypes(final Interaction<T> interaction, final Object[] args, final Pact<T> pact, final int invocationCount) {
		// This compares runtime class names of the argument values, not the declared parameter
		// types stored in the interaction. Arrays of different length also differ here.
		String[] argumentTypesFromInteraction = getTypes(interaction.arguments);
		String[] invocationArgumentTypes = getTypes(args);
		if (!Arrays.equals(argumentTypesFromInteraction, invocationArgumentTypes)) {
			throwOutdatedPactException(pact, invocationCount, "expected argument types " + Arrays.asList(argumentTypesFromInteraction) + " but received arguments of types " + Arrays.asList(invocationArgumentTypes));
		}
	}

	/**
	 * A null argument has the type name null, so it matches only another null argument.
	 */
	static String[] getTypes(final Object[] arguments) {
		return Arrays.stream(arguments).map(argument -> argument == null ? null : argument.getClass().getName())
				.toArray(String[]::new);
	}

	static <T> void requireCompatibleArguments(final Interaction<T> interaction, final Object[] args, final Pact<T> pact, final int invocationCount) {
		// Arrays.equals compares elements with equals, so an argument that is itself an array
		// matches only the same array instance.
		if (!Arrays.equals(interaction.arguments, args)) {
			throwOutdatedPactException(pact, invocationCount, "expected arguments " + Arrays.asList(interaction.arguments) + " but received arguments " + Arrays.asList(args));
		}
	}

	static <T> void throwOutdatedPactException(final Pact<T> pact, final int invocationCount, String problemDescription) {
		// The message lists every interaction, then the 1-based number of the unexpected call,
		// then the problem description.
		throw new OutdatedPactException("Outdated pact: \n"
				+ listInteractions(pact, invocationCount) + "\n"
				+ invocationCount + ". invocation is unexpected:\n"
				+ problemDescription + "\nThe pact has been deleted. Re-run to trigger re-capture.");
	}

	static <T> String listInteractions(final Pact<T> pact, final int invocationCount) {
		// Every recorded interaction is listed, including those after the failing position.
		return IntStream.range(0, pact.interactions.size())
				.mapToObj(i -> renderInteractionAtPosition(i, invocationCount, pact))
				.collect(Collectors.joining("\n"));
	}

	static <T> String renderInteractionAtPosition(int i, int invocationCount, Pact<T> pact) {
		// For example, with invocationCount 2, index 1 is rendered as "*  2. " followed by the
		// interaction.
		return markFaultyInteraction(i + 1, invocationCount) + " " + (i + 1)
				+ ". " + pact.interactions.get(i);
	}

	static String markFaultyInteraction(final int i, final int invocationCount) {
		// Both markers are two characters long, so the marked line stays aligned with the others.
		return i == invocationCount ? "* " : "  ";
	}

	static String renderInvocation(final Method method, final Object[] args) {
		return method.getName() + "(" + getArgumentsList(args) + ")";
	}

	/**
	 * A null argument is listed as null.
	 */
	static String getArgumentsList(final Object[] args) {
		return Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
	}

}
