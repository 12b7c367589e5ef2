/*
 * Decides which objects need their own recording execution, and creates that execution.
 * needsExecution accepts non-final classes, arrays of reference types, lambda classes recognised
 * by name, and types the configuration translates to another proxy type. embeddedExecutionProvider
 * reuses a container execution already known to the context. Otherwise it builds a capturing
 * instance, wraps it in a RecordingEmbeddedExecution and registers that with both the invocation
 * and the interaction context.
 */
package de.elveza.contract.provider;

import de.elveza.contract.config.Configuration;
import de.elveza.contract.execution.Execution;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.execution.RecordingEmbeddedExecution;
import de.elveza.contract.invocation.InvocationContext;
import de.elveza.contract.object.IdBuilder;
import de.elveza.contract.object.ObjectId;
import de.elveza.contract.util.LazyValue;

import java.lang.reflect.Modifier;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.assertj.core.util.Arrays;

public interface Embedding {

    /**
     * Requires a dot somewhere before "$$Lambda$" and at least one character after it. So
     * "com.example.Foo$$Lambda$12" matches, while a name with no package does not.
     */
    static final Pattern LambdaNamePattern = Pattern.compile("^.+\\..+\\$\\$Lambda\\$.+$");

    /**
     * Null needs no execution. An object's class is never primitive, and array classes report the
     * final modifier, so arrays pass only through isNonPrimitiveArray: String[] gives true and
     * int[] gives false. Final types such as String or Integer give true only through the lambda
     * or translation checks.
     */
    static boolean needsExecution(final Object toWrap, final Configuration config) {
        if (toWrap == null) {
            return false;
        }
        final Class<?> providerType = toWrap.getClass();
        final String providerTypeName = providerType.getName();
        return
        // Non-primitive, non-final instances:
        (!providerType.isPrimitive() && !Modifier.isFinal(providerType.getModifiers())) ||
                // Arrays of non-primitive types:
                isNonPrimitiveArray(providerType) ||
                // Lambdas, even though they are final:
                isLambdaType(providerTypeName)
                || !config.translateProxyType(providerType).equals(providerType)
        ;
    }

    static boolean isNonPrimitiveArray(final Class<?> providerType) {
        return providerType.isArray() && !providerType.getComponentType().isPrimitive();
    }

    private static boolean isLambdaType(Class<?> providerType) {
        return isLambdaType(providerType.getName());
    }

    private static boolean isLambdaType(final String providerTypeName) {
        return LambdaNamePattern.matcher(providerTypeName).matches();
    }

    /**
     * The existing execution is reused only if the context knows the instance and the interaction
     * context holds a RecordingContainerExecution for it. An existing embedded execution is not
     * reused; a new one is created instead.
     */
    static Execution<?> embeddedExecutionProvider(IdBuilder idBuilder, Object providerToEmbed,
                                                                   final InvocationContext invocationContext) {
        final Optional<Execution<?>> optionalExecution = invocationContext.interactionContext().getExecution(providerToEmbed);
        final Execution<?> existingExecution = optionalExecution.orElse(null);
        if (invocationContext.isKnown(providerToEmbed) && existingExecution != null
                && existingExecution instanceof RecordingContainerExecution) {
            // Reuse the known container execution instead of embedding the provider again.
            return existingExecution;
        } else {
            return objectProviderToEmbed(idBuilder, providerToEmbed, invocationContext);
        }
    }

    /**
     * The capturing instance needs the execution, and the execution needs the capturing instance.
     * So the instance is built with an empty LazyValue, which is filled once the execution exists.
     * The id is derived from the interaction context, and its string form identifies the capturing
     * instance.
     */
    private static RecordingEmbeddedExecution<?> objectProviderToEmbed(IdBuilder idBuilder,
                                                                           final Object providerInstance, final InvocationContext invocationContext) {
        @SuppressWarnings("rawtypes")
        final Class providerInstanceType = providerInstance.getClass();
        @SuppressWarnings("rawtypes")
        final Class providerType = getProviderType(providerInstanceType);
        final LazyValue<RecordingEmbeddedExecution<?>> lazyExecution = new LazyValue<>();

        final ObjectId id = idBuilder.toId(invocationContext.interactionContext());
        final Pair<Object, Runnable> providerInstanceAndStopListener = Instantiation.capturingInstance(id.toString(), providerType,
                providerInstance, Optional.of(invocationContext.interactionContext()), lazyExecution, invocationContext.execution.context);

        @SuppressWarnings("unchecked")
        final RecordingEmbeddedExecution<Object> execution = new RecordingEmbeddedExecution<>(
                invocationContext.interactionContext().execution,
                providerType, id, Optional.of(providerInstance),
                providerInstanceAndStopListener.getLeft(), invocationContext.execution.context,
                providerInstanceAndStopListener.getRight());
        lazyExecution.set(execution);

        // Registered with both contexts so that later lookups in either can find it.
        invocationContext.add(execution);

        invocationContext.interactionContext().addEmbeddedExecution(execution);
        return execution;
    }

    @SuppressWarnings("rawtypes")
    private static Class getProviderType(@SuppressWarnings("rawtypes") final Class providerInstanceType) {
        if (isLambdaType(providerInstanceType)) {
            // Lambdas are recorded under their functional interface.
            return getLambdaInterface(providerInstanceType);
        } else {
            return providerInstanceType;
        }
    }

    @SuppressWarnings("rawtypes")
    private static Class getLambdaInterface(@SuppressWarnings("rawtypes") final Class providerInstanceType) {
        // Exactly one interface is expected: a Runnable lambda yields Runnable, and any other
        // count raises IllegalArgumentException.
        final Class[] interfaces = providerInstanceType.getInterfaces();
        if (interfaces.length != 1) {
            throw new IllegalArgumentException("Expected 1 lambda interface but got " + Arrays.asList(interfaces));
        }
        return interfaces[0];
    }

}
