/*
 * Decides which objects need their own recording execution and creates embedded executions for
 * them, tied to a lazily supplied container execution. The function from embeddedExecutionProvider
 * reuses, for each object, the execution the ExecutionContext already holds, or builds a new one
 * through Instantiation.objectProvider, and adds the result to the shared embeddedExecutions set.
 * Each new execution gets that same kind of function, so objects reached from an embedded provider
 * are embedded recursively into the same container and set. Lambda instances are typed by their
 * single interface.
 */
package de.elveza.contract.proxy;

import de.elveza.contract.Consumer;
import de.elveza.contract.Interaction;
import de.elveza.contract.Provider;
import de.elveza.contract.config.Configuration;
import de.elveza.contract.execution.Execution;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.execution.RecordingEmbeddedExecution;
import de.elveza.contract.execution.RecordingExecution;
import de.elveza.contract.provider.Instantiation;
import de.elveza.contract.util.LazyValue;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Triple;
import org.assertj.core.util.Arrays;

public interface Embedding {

    /**
     * Matches generated lambda class names: a qualified name containing "$$Lambda$" followed by
     * more text, e.g. pkg.Owner$$Lambda$1.
     */
    Pattern LambdaNamePattern = Pattern.compile("^.+\\..+\\$\\$Lambda\\$.+$");

    /**
     * Null needs no execution. Otherwise reference arrays, lambdas, translated types and non-final
     * classes need one, e.g. ArrayList and String[] do, while String, Integer and int[] do not
     * unless translated, since array classes count as final.
     */
    static boolean needsExecution(final Object toWrap, final Configuration config) {
        if (toWrap == null) {
            return false;
        }
        final Class<?> providerType = toWrap.getClass();
        final String providerTypeName = providerType.getName();
        return (!providerType.isPrimitive()
                && !Modifier.isFinal(providerType.getModifiers())) || isNonPrimitiveArray(providerType)
                || isLambdaType(providerTypeName) || !config.translateProxyType(providerType).equals(providerType);
    }

    static boolean isNonPrimitiveArray(final Class<?> providerType) {
        return providerType.isArray() && !providerType.getComponentType().isPrimitive();
    }

    private static boolean isLambdaType(final Class providerType) {
        return isLambdaType(providerType.getName());
    }

    private static boolean isLambdaType(final String providerTypeName) {
        return LambdaNamePattern.matcher(providerTypeName).matches();
    }

    static Function<Object, Execution<?>> embeddedExecutionProvider(
            final LazyValue<RecordingContainerExecution<?>> containerExecution, final Configuration configuration,
            final ExecutionContext context, final Set<RecordingEmbeddedExecution<?>> embeddedExecutions) {
        return providerToEmbed -> embeddedExecutionProvider(containerExecution, configuration, context,
                embeddedExecutions, providerToEmbed);
    }

    private static Execution<?> embeddedExecutionProvider(
            final LazyValue<RecordingContainerExecution<?>> containerExecution, final Configuration configuration,
            final ExecutionContext context, final Set<RecordingEmbeddedExecution<?>> embeddedExecutions,
            final Object providerToEmbed) {
        // An execution already registered for this object must be a RecordingEmbeddedExecution,
        // else the cast fails.
        final RecordingEmbeddedExecution<?> executionToEmbed = (RecordingEmbeddedExecution<?>) context
                .getExecution(providerToEmbed)
                .orElseGet(() -> objectProviderToEmbed(containerExecution, providerToEmbed, configuration, context,
                        embeddedExecutionProvider(containerExecution, configuration, context, embeddedExecutions)));
        // Added for both reused and new executions, so the set covers every execution handed out;
        // since it is a Set, repeated additions of an equal execution keep one entry.
        embeddedExecutions.add(executionToEmbed);
        return executionToEmbed;
    }

    private static RecordingExecution<?> objectProviderToEmbed(
            final LazyValue<RecordingContainerExecution<?>> containerExecution, final Object providerInstance,
            final Configuration configuration, final ExecutionContext context,
            final Function<Object, Execution<?>> executionFactory) {
        final Class providerInstanceType = providerInstance.getClass();
        final Class providerType = getProviderType(providerInstanceType);
        final Provider provider = new Provider(providerType, providerInstanceType, context);
        // Created empty and passed to objectProvider, then set to the finished execution, so the
        // objects built there can refer to an execution that is only constructed afterwards.
        final LazyValue<RecordingEmbeddedExecution<?>> lazyExecution = new LazyValue<>();
        final Triple<Provider, ?, List<Interaction>> providerResult = Instantiation.objectProvider(lazyExecution,
                provider, providerType, providerInstance, context, configuration, executionFactory);
        // The provider, the middle value and the interaction list from the triple go into the
        // embedded execution unchanged.
        final RecordingEmbeddedExecution<?> execution = executionToEmbed(containerExecution, providerType,
                Optional.of(providerInstance), providerResult, configuration, context);
        lazyExecution.set(execution);
        return execution;
    }

    private static Class getProviderType(final Class providerInstanceType) {
        if (isLambdaType(providerInstanceType)) {
            return getLambdaInterface(providerInstanceType);
        } else {
            return providerInstanceType;
        }
    }

    /**
     * A lambda class is expected to implement exactly one interface; any other count, e.g. a
     * lambda cast to Runnable & Serializable, is rejected with an IllegalArgumentException.
     */
    private static Class getLambdaInterface(final Class providerInstanceType) {
        final Class[] interfaces = providerInstanceType.getInterfaces();
        if (interfaces.length != 1) {
            throw new IllegalArgumentException("Expected 1 lambda interface but got " + Arrays.asList(interfaces));
        }
        return interfaces[0];
    }

    private static <T> RecordingEmbeddedExecution<T> executionToEmbed(
            final LazyValue<RecordingContainerExecution<?>> containerExecution, final Class<?> providerType,
            final Optional<?> unwrappedProviderInstance, final Triple<Provider, T, List<Interaction>> providerResult,
            final Configuration configuration, final ExecutionContext context) {
        // The consumer takes the container provider's id, which links each embedded execution to
        // its container.
        final Consumer consumer = new Consumer(containerExecution.get().provider.id);
        return new RecordingEmbeddedExecution<>(
                containerExecution.get(), providerResult.getLeft(), providerType, unwrappedProviderInstance,
                providerResult.getMiddle(), providerResult.getRight(), consumer, configuration, context);
    }

}
