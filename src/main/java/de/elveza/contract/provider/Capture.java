/*
 * Records calls to provider objects while they run, as interactions for a container provider or as
 * invocations for an embedded one. captureHandler returns a proxy InvocationHandler plus a
 * Runnable. Until that Runnable runs, each call creates a fresh invocation context and passes the
 * provider arguments wrapped by the execution's output strategy. It then stores the method, the
 * wrapped arguments and either the recorded return value or the thrown cause in that context.
 * captureRedefinedInvocation records a call that already ran under class redefinition. For an
 * embedded execution, a call is recorded only when a walk of the current thread's stack shows that
 * the container provider reached it through reflection.
 */
package de.elveza.contract.provider;

import de.elveza.contract.Interaction;
import de.elveza.contract.Invocation;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.execution.RecordingEmbeddedExecution;
import de.elveza.contract.execution.RecordingExecution;
import de.elveza.contract.interaction.InteractionContext;
import de.elveza.contract.invocation.InvocationContext;
import de.elveza.contract.invocation.ObjectReferenceInvocationContext;
import de.elveza.contract.io.OutputStrategy;
import de.elveza.contract.provider.redefine.CapturingInteractionListener;
import de.elveza.contract.provider.redefine.ClassRedefinition;
import de.elveza.contract.transformation.ReturnValueTransformation;
import de.elveza.contract.transformation.Transformation;
import de.elveza.contract.util.LazyValue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class Capture {

    /**
     * The handler and the Runnable share one flag. Running the Runnable turns capturing off for
     * every later call through this handler, and nothing here turns it back on. The execution is
     * read from the LazyValue on each call rather than here, so it may be set after the handler is
     * built, as Embedding does.
     */
    public static <S, T extends S> Pair<InvocationHandler, Runnable> captureHandler(
            final Optional<InteractionContext> interactionContext,
            final LazyValue<? extends RecordingExecution<?, ?>> execution,
            final T providerInstance, final List<ReturnValueTransformation> recordingTransformations,
            final Wrapper wrapper) {
        // AtomicBoolean, so a stop issued on one thread is seen by calls on other threads.
        final AtomicBoolean shouldCapture = new AtomicBoolean(true);
        final InvocationHandler invocationHandler = (proxy, method, args) -> {
            // Once the returned Runnable has been run, invocations are only delegated to the provider instance.
            if (shouldCapture.get()) {
                // The same Method is both recorded and invoked, on the provider instance itself
                // rather than on the proxy.
                return captureInvocation(interactionContext, execution.get(), method, method, providerInstance,
                        args, recordingTransformations, wrapper);
            } else {
                try {
                    // After stop, the raw arguments are passed through and no wrapping takes
                    // place.
                    return method.invoke(providerInstance, args);
                } catch (final InvocationTargetException e) {
                    // The caller gets the throwable as the provider threw it.
                    throw e.getCause();
                }
            }
        };
        return new ImmutablePair<>(invocationHandler, () -> shouldCapture.set(false));
    }

    /**
     * Order matters here. The context is created first because wrapping takes it. The arguments
     * are wrapped before the call, so the provider receives the wrapped values. The capture
     * decision is made before invoking. The caller gets the wrapped return value, which may differ
     * from what is recorded.
     */
    private static <T> Object captureInvocation(final Optional<InteractionContext> interactionContext,
                                                  final RecordingExecution<?, ?> execution, final Method methodToRecord,
                                                  final Method methodToInvoke, final Object instanceToInvoke,
                                                  final Object[] args,
                                                  final List<ReturnValueTransformation> recordingTransformations,
                                                  final Wrapper wrapper)
            throws Throwable {
        final InvocationContext invocationContext = newContext(interactionContext, execution);
        final OutputStrategy outputStrategy = invocationContext.execution.context.outputStrategy;

        final Object[] wrappedArgs = outputStrategy.wrapArguments(methodToRecord, args, invocationContext, wrapper);
        // For an embedded execution this walks the stack; see isContainerCallingEmbedded.
        final boolean captureInvocation = captureInvocation(execution);
        final Object returnValue;
        try {
            returnValue = methodToInvoke.invoke(instanceToInvoke, wrappedArgs);
        } catch (final InvocationTargetException e) {
            // The throwable is recorded like a result, which also ends the invocation context, and
            // the caller gets it as the provider threw it.
            if (captureInvocation) {
                captureInvocation(invocationContext, instanceToInvoke, methodToRecord, wrappedArgs, null, e.getCause());
            }
            throw e.getCause();
        }
        final Object wrappedReturnValue = outputStrategy.wrapReturnValue(methodToRecord, returnValue, invocationContext,
                wrapper);
        // Transformations are applied to the raw return value. If they yield no value, the
        // recorded value is the wrapped return value when the list is empty, and null otherwise.
        // For example, with one transformation that does not apply, null is recorded while the
        // caller still gets the wrapped value.
        final Object transformedReturnValue = Transformation
                .transformReturnValue(returnValue, recordingTransformations)
                .orElse(recordingTransformations.isEmpty() ? wrappedReturnValue : null);
        if (captureInvocation) {
            captureInvocation(invocationContext, instanceToInvoke, methodToRecord, wrappedArgs,
                    transformedReturnValue, null);
        }
        return wrappedReturnValue;
    }

    /**
     * Handles a call that was intercepted by redefined classes and has already run, so nothing is
     * invoked or rethrown here; the given return value or throwable is only recorded. The wrapped
     * return value is still computed because it is what gets recorded when no transformations are
     * configured.
     */
    public static void captureRedefinedInvocation(final RecordingExecution<?, ?> execution,
            final InvocationContext context, final Object provider, final Method method, final Object[] args,
            final Object returnValue, final Throwable throwable,
                                                  final List<ReturnValueTransformation> recordingTransformations, final Wrapper wrapper) {

        final OutputStrategy outputStrategy = context.execution.context.outputStrategy;
        final Object[] wrappedArgs = outputStrategy.wrapArguments(method, args, context, wrapper);
        final boolean captureInvocation = captureInvocation(execution);
        final Object wrappedReturnValue = outputStrategy.wrapReturnValue(method, returnValue, context, wrapper);
        final Object transformedReturnValue = Transformation
                .transformReturnValue(returnValue, recordingTransformations)
                .orElse(recordingTransformations.isEmpty() ? wrappedReturnValue : null);
        if (captureInvocation) {
            captureInvocation(context, provider, method, wrappedArgs, transformedReturnValue, throwable);
        }
    }

    /**
     * A present interaction context means an embedded call, and the execution must then be a
     * RecordingEmbeddedExecution. Without one it must be a RecordingContainerExecution. Any other
     * pairing fails with ClassCastException.
     */
    public static InvocationContext newContext(final Optional<InteractionContext> interactionContext,
            final RecordingExecution<?, ?> execution) {
        return interactionContext.map(containerContext -> (InvocationContext) new ObjectReferenceInvocationContext(containerContext,
                (RecordingEmbeddedExecution<?>) execution))
                .orElseGet(() -> new InteractionContext((RecordingContainerExecution<?>) execution));
    }

    /**
     * Any RecordingExecution other than the container or embedded subtypes is rejected with
     * IllegalStateException.
     */
    private static boolean captureInvocation(final RecordingExecution<?, ?> execution) {
        if (execution instanceof RecordingContainerExecution) {
            // Always capture invocations to the container provider.
            return true;
        }
        if (!(execution instanceof RecordingEmbeddedExecution<?>)) {
            throw new IllegalStateException("Unexpected subtype of " + RecordingExecution.class.getName() + ": "
                    + execution.getClass().getName());
        }
        // Only capture the invocation if it was initiated by the container provider.
        return isContainerCallingEmbedded((RecordingEmbeddedExecution<?>) execution);
    }

    /**
     * Matches the current stack, innermost frame first, against an ordered list of predicates,
     * like a simple pattern. A once predicate must match the current frame exactly. A zeroOrMore
     * predicate consumes matching frames; at the first frame it does not match, it is dropped and
     * that frame is tried against the next predicate. The expected shape ends, after Method.invoke
     * and further Capture frames, at the container's augmented instance class.
     */
    private static boolean isContainerCallingEmbedded(final RecordingEmbeddedExecution<?> execution) {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The predicates are applied in order to the stack frames, starting at the innermost frame.
        final List<QualifiedPredicate> predicates = new ArrayList<>(List.of(
                once(matchMethod("java.base", "java.lang.Thread", "getStackTrace")),
                zeroOrMore(matchType(Capture.class.getName())
                        .or(matchType(CapturingInteractionListener.class.getName()))
                        .or(matchType(ClassRedefinition.class.getPackageName() + ".InteractionListener"))),
                zeroOrMore(matchType(execution.augmentedProviderInstance.getClass().getName())),
                zeroOrMore(matchCompatibleType(execution.containerExecution.providerType)),
                // Frames that belong neither to a proxy nor to Java internal reflection:
                zeroOrMore(Predicate.not(anyProxy(execution.context).or(matchPackage("java.base", "jdk.internal.reflect")))),
                zeroOrMore(matchPackage("java.base", "jdk.internal.reflect")),
                once(matchMethod("java.base", "java.lang.reflect.Method", "invoke")),
                zeroOrMore(matchType(Capture.class.getName())),
                once(matchType(execution.containerExecution.augmentedProviderInstance.getClass().getName()))
                ));
        // The loop stops when every predicate has been consumed or the stack ends.
        for (int i = 0; i < stackTrace.length && !predicates.isEmpty(); i++) {
            final QualifiedPredicate predicate = predicates.get(0);
            final StackTraceElement stackFrame = stackTrace[i];
            final MatchResult result = predicate.apply(stackFrame);
            // A required frame is missing, so the call is treated as not coming from the container
            // provider.
            if (!result.matchedStackFrame && !result.mayMatchMoreThanOnce) {
                return false;
            } else if (result.matchedStackFrame && !result.mayMatchMoreThanOnce) {
                predicates.remove(0);
            } else if (!result.matchedStackFrame && result.mayMatchMoreThanOnce) {
                // Example: frames [A, B] with predicates [zeroOrMore(A), once(B)]. A is consumed
                // at i=0. At i=1, B fails the first predicate, which is removed, and i is stepped
                // back so that B is tested again against once(B).
                predicates.remove(0);
                i--;
            }
            // else do nothing if matchedStackFrame && mayMatchMoreThanOnce:
        }
        // Also reached when the stack runs out before all predicates are consumed, and that counts
        // as a match.
        return true;
    }

    /**
     * One predicate's verdict on one frame: whether it matched, and whether the predicate may stay
     * in place for more frames.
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
     * Wraps a predicate so that it must match exactly one frame.
     */
    private static QualifiedPredicate once(final Predicate<StackTraceElement> predicate) {
        return stackFrame -> new MatchResult(predicate.test(stackFrame), false);
    }

    /**
     * Wraps a predicate so that it may match any number of consecutive frames, including none.
     */
    private static QualifiedPredicate zeroOrMore(final Predicate<StackTraceElement> predicate) {
        return stackFrame -> new MatchResult(predicate.test(stackFrame), true);
    }

    /**
     * Delegates to the execution context, which decides by class name whether a frame belongs to a
     * proxy type.
     */
    private static Predicate<StackTraceElement> anyProxy(final ExecutionContext context) {
        return stackFrame -> {
            final String className = stackFrame.getClassName();
            return context.isKnownProxyType(className);
        };
    }

    private static Predicate<StackTraceElement> matchCompatibleType(final Class<?> type) {
        return stackFrame -> matchCompatibleType(stackFrame, type);
    }

    /**
     * Checks the frame's class name against the type and, recursively, against its superclasses
     * and all their interfaces. Example: for a provider type extending a base class that
     * implements an interface, frames of the type, the base class, the interface or Object all
     * match. Recursion ends where getSuperclass returns null.
     */
    private static boolean matchCompatibleType(final StackTraceElement stackFrame, final Class<?> type) {
        final boolean matches = matchType(stackFrame, type.getName());
        if (matches) {
            return true;
        }
        final Class<?> superType = type.getSuperclass();
        final boolean matchesSuper = superType != null && matchCompatibleType(stackFrame, superType);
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

    private static Predicate<StackTraceElement> matchMethod(final String moduleName, final String className, final String methodName) {
        return stackFrame -> {
            return matchType(stackFrame, moduleName, className)
                    && stackFrame.getMethodName().equals(methodName);
        };
    }

    /**
     * Module names are compared with Objects.equals, so a frame whose module name is null never
     * matches a named module such as java.base.
     */
    private static boolean matchType(final StackTraceElement stackFrame, final String expectedModuleName, final String className) {
        final String actualModuleName = stackFrame.getModuleName();
        return Objects.equals(actualModuleName, expectedModuleName) && matchType(stackFrame, className);
    }

    private static Predicate<StackTraceElement> matchType(final String className) {
        return stackFrame -> matchType(stackFrame, className);
    }

    private static boolean matchType(final StackTraceElement stackFrame, final String className) {
        return stackFrame.getClassName().equals(className);
    }

    /**
     * The package must be equal, not a prefix, so classes in subpackages do not match.
     */
    private static Predicate<StackTraceElement> matchPackage(final String expectedModuleName, final String expectedPackageName) {
        return stackFrame -> {
            final String actualModuleName = stackFrame.getModuleName();
            final String packageName = getPackageName(stackFrame);
            return Objects.equals(actualModuleName, expectedModuleName) && packageName.equals(expectedPackageName);
        };
    }

    private static String getPackageName(final StackTraceElement stackFrame) {
        final String className = stackFrame.getClassName();
        final int lastDot = className.lastIndexOf('.');
        // Classes in the default package give an empty package name.
        return lastDot == -1 ? "" : className.substring(0, lastDot);
    }

    /**
     * A container call becomes an Interaction stored on the InteractionContext, typed by the
     * provider instance's runtime class. An embedded call becomes an Invocation stored on the
     * ObjectReferenceInvocationContext. Null arguments, as a proxy receives for a no-argument
     * method, are stored as an empty array.
     */
    private static void captureInvocation(final InvocationContext context, final Object providerInstance,
                                          final Method methodToRecord, final Object[] wrappedArgs, final Object transformedReturnValue, final Throwable throwable) {
        final Class<?> instanceType = providerInstance.getClass();
        if (context instanceof InteractionContext) {
            final InteractionContext interactionContext = (InteractionContext) context;
            final Interaction interaction = new Interaction(interactionContext.description, null,
                    interactionContext.providerState, interactionClazz(instanceType),
                    methodToRecord.getName(), methodToRecord.getParameterTypes(),
                    wrappedArgs == null ? new Object[0] : wrappedArgs, transformedReturnValue, throwable);
            interactionContext.setInteraction(interaction);
        } else if (context instanceof ObjectReferenceInvocationContext) {
            final ObjectReferenceInvocationContext objectInvocationContext = (ObjectReferenceInvocationContext) context;
            // The embedded execution's type, so a lambda is recorded under its interface.
            final Invocation invocation = new Invocation(interactionClazz(objectInvocationContext.execution.providerType),
                    methodToRecord.getName(), methodToRecord.getParameterTypes(),
                    wrappedArgs == null ? new Object[0] : wrappedArgs, transformedReturnValue, throwable);
            objectInvocationContext.setInvocation(invocation);
        } else {
            throw new IllegalArgumentException("Unknown subtype of " + RecordingExecution.class.getName() + ": "
                    + context.execution.getClass().getName());
        }
    }

    /**
     * Returns the given type unchanged; both record types obtain their class through it.
     */
    protected static Class<?> interactionClazz(final Class<?> providerType) {
        return providerType;
    }

}
