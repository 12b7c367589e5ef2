/*
 * Supplies the invocation handlers behind capturing and replaying proxies. Each capturing handler
 * forwards a call to a real target, either an instance or a static method, and appends an
 * Interaction describing that call to a list owned by the caller. The replaying handler forwards
 * every call to a Replay handler.
 */
package de.elveza.contract.provider.proxy;

import de.elveza.contract.Interaction;
import de.elveza.contract.PactLike;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.pact.reference.PactReference;
import de.elveza.contract.provider.Replay;
import de.elveza.contract.transformation.ReturnValueTransformation;
import de.elveza.contract.transformation.Transformation;
import de.elveza.contract.util.LazyValue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public interface InvocationHandling {

	@SuppressWarnings("unchecked")
	public static <S, T extends S> InvocationHandler capturingInvocationHandler(final T instanceToWrap,
			final List<ReturnValueTransformation> recordingTransformations,
			final Set<PactReference> upstreamReferences, final ExecutionContext context,
			final List<Interaction<S>> interactions) {
		return (proxy, method, args) -> {
			// This is a reflective call on the wrapped instance. If it throws, the exception
			// propagates wrapped and the add below is skipped, so a failed call records no
			// interaction.
			final Object returnValue = method.invoke(instanceToWrap, args);
			// The transformed value is only what gets recorded; the caller still receives
			// returnValue unchanged. A null args array, which proxies pass for parameterless
			// methods, is recorded as an empty array.
			final Object transformedReturnValue = Transformation.transformReturnValue(returnValue, recordingTransformations);
			// TODO: Add information about upstream references to the interaction
			interactions.add(new Interaction<>((Class<S>) method.getDeclaringClass(), method.getName(),
					method.getParameterTypes(), (args == null) ? new Object[0] : args, transformedReturnValue,
					(Throwable) null));
			return returnValue;
		};
	}

	@SuppressWarnings("unchecked")
	public static <F, D> InvocationHandler capturingInvocationHandler(final Method staticMethod,
			final List<ReturnValueTransformation> recordingTransformations,
			final Set<PactReference> upstreamReferences, final ExecutionContext context,
			final List<Interaction<F>> interactions) {
		return (proxy, method, args) -> {
			// The receiver is null because the target is static. The recorded class and name come
			// from the interface method that was called, not from staticMethod.
			final Object returnValue = staticMethod.invoke(null, args);
			final Object transformedReturnValue = Transformation.transformReturnValue(returnValue, recordingTransformations);
			// TODO: Add information about upstream references to the interaction
			interactions.add(new Interaction<>((Class<F>) method.getDeclaringClass(), method.getName(),
					method.getParameterTypes(), (args == null) ? new Object[0] : args, transformedReturnValue,
					(Throwable) null));
			return returnValue;
		};
	}

	public static <T, P extends PactLike<T, I>, I extends Interaction<T>> InvocationHandler replayingInvocationHandler(
			final LazyValue<P> pact, final ExecutionContext context) {
		// Built once when the handler is created and shared by every later call.
		final Replay.Handler delegate = Replay.replayHandler(pact, context);
		return (proxy, method, args) -> delegate.replayInvocation(proxy, method, args);
	}

}
