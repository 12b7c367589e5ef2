package de.elveza.contract.provider.redefine;

import static net.bytebuddy.matcher.ElementMatchers.isMethod;
import static net.bytebuddy.matcher.ElementMatchers.isPrivate;
import static net.bytebuddy.matcher.ElementMatchers.isStatic;
import static net.bytebuddy.matcher.ElementMatchers.isToString;
import static net.bytebuddy.matcher.ElementMatchers.not;

import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingExecution;
import de.elveza.contract.interaction.InteractionContext;
import de.elveza.contract.util.LazyValue;

import java.lang.reflect.Method;
import java.util.Optional;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

public interface ClassRedefinition {

    /**
     * Redefines the class of the provider instance and its superclasses, except those excluded
     * from redefinition, so that calls on the instance itself are captured. Redefining reads the
     * class files anew, so doing it again for another instance adds no second advice. Running the
     * returned Runnable stops capture; the classes stay redefined.
     */
    static <T> Runnable redefineClassesAndStartCapture(final T providerInstance,
            final Optional<InteractionContext> interactionContext,
            final LazyValue<? extends RecordingExecution<?, ?>> execution, final ExecutionContext context) {
        ByteBuddyAgent.install();
        for (Class<?> type = providerInstance.getClass(); type != null; type = type.getSuperclass()) {
            if (!context.configuration.isExcludedFromRedefinition(type)) {
                redefineClass(type);
            }
        }
        final InteractionListener listener = new CapturingInteractionListener(interactionContext, execution, context);
        InteractionListener.listen(providerInstance, listener);
        return () -> InteractionListener.stopListening(providerInstance, listener);
    }

    private static void redefineClass(final Class<?> type) {
        // Advice is inlined into the existing methods, which keeps the class's schema as
        // redefinition of a loaded class requires. toString is left alone as in capturing proxies.
        new ByteBuddy().redefine(type)
                .visit(Advice.to(CaptureAdvice.class).on(isMethod().and(not(isStatic().or(isPrivate()).or(isToString())))))
                .make().load(type.getClassLoader(), ClassReloadingStrategy.fromInstalledAgent());
    }

    /**
     * Inlined into the methods of redefined classes.
     */
    class CaptureAdvice {

        @Advice.OnMethodEnter
        static InteractionListener enter(@Advice.This final Object provider) {
            return InteractionListener.onEnter(provider);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        static void exit(@Advice.Enter final InteractionListener listener, @Advice.This final Object provider,
                @Advice.Origin final Method method, @Advice.AllArguments final Object[] args,
                @Advice.Return(typing = Assigner.Typing.DYNAMIC) final Object returnValue,
                @Advice.Thrown final Throwable throwable) {
            InteractionListener.onExit(listener, provider, method, args, returnValue, throwable);
        }
    }
}
