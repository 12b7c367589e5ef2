package de.elveza.contract.execution;

import de.elveza.contract.config.Configuration;
import de.elveza.contract.io.InputStrategy;
import de.elveza.contract.io.OutputStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The configuration and strategies of one run, and the registry of its executions and of the
 * matchers registered for values.
 */
public class ExecutionContext {

    public final Configuration configuration;
    public final OutputStrategy outputStrategy;
    public final InputStrategy inputStrategy;
    private final List<Execution<?>> executions = new ArrayList<>();
    private final Map<Object, String> matchersByValue = new IdentityHashMap<>();

    protected ExecutionContext(final Configuration configuration) {
        this.configuration = configuration;
        this.outputStrategy = configuration.ioStrategyConfig.createOutputStrategy(this);
        this.inputStrategy = configuration.ioStrategyConfig.createInputStrategy();
    }

    public static ExecutionContext of(final Configuration configuration) {
        return new ExecutionContext(configuration);
    }

    synchronized void register(final Execution<?> execution) {
        executions.add(execution);
    }

    /**
     * The original and augmented instances of all executions.
     */
    public synchronized Collection<Object> getParticipants() {
        return executions.stream().flatMap(execution -> Stream.concat(execution.originalProviderInstance.stream(),
                Stream.of(execution.augmentedProviderInstance))).collect(Collectors.toList());
    }

    /**
     * Looks the participant up by identity among original and augmented instances.
     */
    public synchronized Optional<Execution<?>> getExecution(final Object participant) {
        return executions.stream().filter(execution -> execution.augmentedProviderInstance == participant
                || execution.originalProviderInstance.filter(original -> original == participant).isPresent())
                .findFirst();
    }

    public synchronized String getExpressionForValueFromProviderState(final Object value) {
        return executions.stream().filter(RecordingContainerExecution.class::isInstance)
                .map(execution -> ((RecordingContainerExecution<?>) execution).getExpressionForValueFromProviderState(value))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * The value is written with a body matching rule of this matcher, e.g. "type", whenever it is
     * part of a recorded return value.
     */
    public synchronized void registerMatcherForValue(final Object value, final String matcher) {
        matchersByValue.put(value, matcher);
    }

    public synchronized String getMatcherForValue(final Object value) {
        return matchersByValue.get(value);
    }

    /**
     * True for the class of a proxy that stands for a provider instance of this context.
     */
    public synchronized boolean isKnownProxyType(final String className) {
        return executions.stream()
                .filter(execution -> execution.originalProviderInstance.filter(original -> original == execution.augmentedProviderInstance).isEmpty())
                .anyMatch(execution -> execution.augmentedProviderInstance.getClass().getName().equals(className));
    }
}
