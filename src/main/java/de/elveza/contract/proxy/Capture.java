/*
 * Builds invocation handlers that forward each call to a real target, wrap its arguments and
 * return value, and append an Interaction describing the call to a shared list. One handler calls
 * the invoked method on a given instance; the other always calls one fixed static method. Whether
 * a call is recorded depends on the lazily supplied execution: a container execution records every
 * call, and an embedded one records only when the current thread's stack shows the call coming
 * from the container's provider. That stack check is a small sequential matcher built from once
 * and zeroOrMore predicates over stack frames.
 */
package de.elveza.contract.proxy;

import de.elveza.contract.Interaction;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.execution.RecordingEmbeddedExecution;
import de.elveza.contract.execution.RecordingExecution;
import de.elveza.contract.transformation.ReturnValueTransformation;
import de.elveza.contract.transformation.Transformation;
import de.elveza.contract.util.LazyValue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

public class Capture {

    /**
     * Records under the invoked method and invokes that same method on instanceToWrap, so the
     * target must declare or inherit it.
     */
    static <S, T extends S> InvocationHandler captureHandler(final LazyValue<? extends RecordingExecution<?>> execution,
            final T instanceToWrap, final List<ReturnValueTransformation> recordingTransformations,
            final Function<Object, Object> wrapper, final List<Interaction> interactions) {
        return (proxy, method, args) -> captureInvocation(execution, method, method, instanceToWrap, args, interactions,
                recordingTransformations, wrapper);
    }

    /**
     * Records under the method that was called but always invokes staticMethod with a null
     * receiver, so the call's arguments must fit staticMethod.
     */
    static InvocationHandler captureHandler(final LazyValue<? extends RecordingExecution<?>> execution,
            final Method staticMethod, final List<ReturnValueTransformation> recordingTransformations,
            final Function<Object, Object> wrapper, final List<Interaction> interactions) {
        return (proxy, method, args) -> captureInvocation(execution, method, staticMethod, null, args, interactions,
                recordingTransformations, wrapper);
    }

    private static <T> Object captureInvocation(final LazyValue<? extends RecordingExecution<?>> execution,
            final Method methodToRecord, final Method methodToInvoke, final Object instanceToInvoke, final Object[] args,
            final List<Interaction> interactions, final List<ReturnValueTransformation> recordingTransformations,
            final Function<Object, Object> wrapper) throws Throwable {
        // Arguments are wrapped before the call, so the target receives the wrapped values and the
        // record keeps them too.
        final Object[] wrappedArgs = Wrapping.wrapArrayElements(wrapper, args);
        // The lazy execution is read here, once per call and before the target runs, so it must be
        // set by the time the first call arrives.
        final boolean captureInvocation = captureInvocation(execution);
        // An exception from the target is recorded with the call and propagates out as the target
        // threw it.
        final Object returnValue;
        try {
            returnValue = methodToInvoke.invoke(instanceToInvoke, wrappedArgs);
        } catch (final InvocationTargetException e) {
            if (captureInvocation) {
                captureInvocation(methodToRecord, interactions, wrappedArgs, null, e.getCause());
            }
            // The cause is rethrown, so callers see the target's own exception rather than the
            // reflection wrapper; IllegalAccessException and other reflection failures are not
            // caught and not recorded.
            throw e.getCause();
        }
        // The caller always gets the wrapped value; the recorded value is the result of the first
        // applicable transformation, else the wrapped value when the list is empty, else null,
        // e.g. one non-matching transformation records null.
        final Object wrappedReturnValue = Wrapping.wrapObject(wrapper, returnValue);
        // Record the transformed raw return value if a transformation applies, else the wrapped one
        final Object transformedReturnValue = Transformation.transformReturnValue(returnValue, recordingTransformations)
                .orElse(recordingTransformations.isEmpty() ? wrappedReturnValue : null);
        if (captureInvocation) {
            captureInvocation(methodToRecord, interactions, wrappedArgs, transformedReturnValue, null);
        }
        return wrappedReturnValue;
    }

    /**
     * Any RecordingExecution other than a container or embedded one is rejected with an
     * IllegalStateException.
     */
    private static boolean captureInvocation(final LazyValue<? extends RecordingExecution<?>> lazyExecution) {
        final RecordingExecution<?> execution = lazyExecution.get();
        if (execution instanceof RecordingContainerExecution) {
            return true;
        } else if (execution instanceof RecordingEmbeddedExecution) {
            return isContainerCallingEmbedded((RecordingEmbeddedExecution<?>) execution);
        } else {
            throw new IllegalStateException("Unexpected subtype of " + RecordingExecution.class.getName() + ": "
                    + execution.getClass().getName());
        }
    }

    /**
     * Reads the stack from the top and expects, in order: the getStackTrace frame, frames of this
     * class, frames of the wrapped embedded provider class and of types compatible with the
     * container's provider type, frames that are neither known proxies nor reflection internals,
     * reflection internals, Method.invoke, this class again, and finally a frame of the
     * container's wrapped provider class.
     */
    private static boolean isContainerCallingEmbedded(final RecordingEmbeddedExecution<?> execution) {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final List<QualifiedPredicate> predicates = new ArrayList<>(
                List.of(
                        // @formatter:off
                        once(matchMethod("java.base", "java.lang.Thread", "getStackTrace")),
                        zeroOrMore(matchType(Capture.class.getName())),
                        zeroOrMore(matchType(execution.wrappedProviderInstance.getClass().getName())),
                        zeroOrMore(matchCompatibleType(execution.containerExecution.providerType)),
                        zeroOrMore(Predicate.not(anyProxy(execution.context).or(matchPackage("java.base", "jdk.internal.reflect")))),
                        zeroOrMore(matchPackage("java.base", "jdk.internal.reflect")),
                        once(matchMethod("java.base", "java.lang.reflect.Method", "invoke")),
                        zeroOrMore(matchType(Capture.class.getName())),
                        once(matchType(execution.containerExecution.wrappedProviderInstance.getClass().getName()))
                        // @formatter:on
                ));
        // Example with predicates [once A, zeroOrMore B, once C]: frames A,B,B,C consume A, keep B
        // twice, drop B on C, retest C and match, so the result is true; frames A,D drop B on D,
        // then D fails once C, so the result is false.
        for (int i = 0; i < stackTrace.length && !predicates.isEmpty(); i++) {
            final QualifiedPredicate predicate = predicates.get(0);
            final StackTraceElement stackFrame = stackTrace[i];
            final MatchResult result = predicate.apply(stackFrame);
            if (!result.matchedStackFrame && !result.mayMatchMoreThanOnce) {
                return false;
            }
            if (result.matchedStackFrame && !result.mayMatchMoreThanOnce) {
                // Match first stack frame but don't keep the condition for more stack frames
                predicates.remove(0);
            }
            if (!result.matchedStackFrame && result.mayMatchMoreThanOnce) {
                // Skip this stackFrame and select the next predicate, but match the current
                // stack frame again
                predicates.remove(0);
                i--;
            }
        }
        // Reached when every predicate has been consumed or when the stack ran out first; both
        // count as a match.
        return true;
    }

    /**
     * Outcome of one predicate on one frame: whether the frame matched, and whether the predicate
     * may stay in place for later frames.
     */
    private static class MatchResult {

        final boolean matchedStackFrame;
        final boolean mayMatchMoreThanOnce;

        MatchResult(final boolean matchedStackFrame, final boolean mayMatchMoreThanOnce) {
            this.matchedStackFrame = matchedStackFrame;
            this.mayMatchMoreThanOnce = mayMatchMoreThanOnce;
        }

    }

    private interface QualifiedPredicate extends Function<StackTraceElement, MatchResult> {
    }

    /**
     * Must match exactly the current frame; a miss ends the whole check with false.
     */
    private static QualifiedPredicate once(final Predicate<StackTraceElement> predicate) {
        return stackFrame -> new MatchResult(predicate.test(stackFrame), false);
    }

    /**
     * Matches a run of frames, including none; a miss only moves the same frame on to the next
     * predicate.
     */
    private static QualifiedPredicate zeroOrMore(final Predicate<StackTraceElement> predicate) {
        return stackFrame -> new MatchResult(predicate.test(stackFrame), true);
    }

    private static Predicate<StackTraceElement> anyProxy(final ExecutionContext context) {
        return stackFrame -> context.isKnownProxyType(stackFrame.getClassName());
    }

    private static Predicate<StackTraceElement> matchCompatibleType(final Class<?> type) {
        return (stackFrame) -> matchCompatibleType(stackFrame, type);
    }

    /**
     * Compares exact class names of the type, its superclass chain and all its interfaces
     * recursively, so for a class type a frame of java.lang.Object matches too.
     */
    private static boolean matchCompatibleType(final StackTraceElement stackFrame, final Class<?> type) {
        final boolean matches = matchType(stackFrame, type.getName());
        if (matches) {
            return true;
        }
        final Class<?> superType = type.getSuperclass();
        final boolean matchesSuper = superType == null ? false : matchCompatibleType(stackFrame, superType);
        if (matchesSuper) {
            return true;
        }
        for (final Class<?> interfaceType : type.getInterfaces()) {
            final boolean matchesInterface = matchCompatibleType(stackFrame, interfaceType);
            if (matchesInterface) {
                return true;
            }
        }
        return false;
    }

    private static Predicate<StackTraceElement> matchMethod(final String moduleName, final String className,
            final String methodName) {
        return (stackFrame) -> matchType(stackFrame, moduleName, className)
                && stackFrame.getMethodName().equals(methodName);
    }

    /**
     * Module names are compared with Objects.equals because getModuleName returns null for frames
     * of classes in the unnamed module.
     */
    private static boolean matchType(final StackTraceElement stackFrame, final String expectedModuleName,
            final String className) {
        final String actualModuleName = stackFrame.getModuleName();
        return Objects.equals(actualModuleName, expectedModuleName) && matchType(stackFrame, className);
    }

    private static Predicate<StackTraceElement> matchType(final String className) {
        return (stackFrame) -> matchType(stackFrame, className);
    }

    /**
     * Exact comparison of the binary name, so frames of nested or generated classes, such as
     * lambdas of this class, do not match their outer class.
     */
    private static boolean matchType(final StackTraceElement stackFrame, final String className) {
        return stackFrame.getClassName().equals(className);
    }

    private static Predicate<StackTraceElement> matchPackage(final String expectedModuleName,
            final String expectedPackageName) {
        return stackFrame -> {
            final String actualModuleName = stackFrame.getModuleName();
            final String packageName = getPackageName(stackFrame);
            return Objects.equals(actualModuleName, expectedModuleName) && packageName.equals(expectedPackageName);
        };
    }

    /**
     * E.g. jdk.internal.reflect.Foo gives jdk.internal.reflect; a class in the default package
     * gives the empty string.
     */
    private static String getPackageName(final StackTraceElement stackFrame) {
        final String className = stackFrame.getClassName();
        final int lastDot = className.lastIndexOf('.');
        return lastDot == -1 ? "" : className.substring(0, lastDot);
    }

    /**
     * A null argument array is stored as an empty array, so each recorded Interaction carries a
     * non-null argument array.
     */
    private static <T> void captureInvocation(final Method methodToRecord, final List<Interaction> interactions,
            final Object[] wrappedArgs, final Object transformedReturnValue, final Throwable throwable) {
        // The throwable is null for a call that returned normally.
        interactions.add(new Interaction(methodToRecord.getDeclaringClass(), methodToRecord.getName(),
                methodToRecord.getParameterTypes(), wrappedArgs == null ? new Object[0] : wrappedArgs,
                transformedReturnValue, throwable));
    }

}
