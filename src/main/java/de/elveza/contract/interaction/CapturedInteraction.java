/*
 * Wraps a recorded Interaction together with the recording container execution and interaction
 * context it came from. The three constructors funnel into the last one, which hands all
 * interaction data to the superclass. Equality and hashing of arguments and return values are
 * overridden: before comparing, each value of a CapturedInteraction is swapped for the expression
 * its own container execution reports for a value taken from provider state. Values of an
 * Invocation that is not a CapturedInteraction are compared unchanged.
 */
package de.elveza.contract.interaction;

import de.elveza.contract.Interaction;
import de.elveza.contract.Invocation;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.execution.RecordingContainerExecution;
import de.elveza.contract.object.ObjectReference;
import de.elveza.contract.provider.state.ProviderState;
import de.elveza.contract.util.StackTraces;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * An {@link Interaction} as identified by the recording system: it is aware of
 * its {@link InteractionContext context} which may include its originating
 * {@link Execution}.
 */
public class CapturedInteraction extends Interaction {

    /**
     * Transient, so Java serialization skips it; it is the source of the provider-state
     * expressions that the equality and hash methods below compare.
     */
    public final transient RecordingContainerExecution<?> containerExecution;
    public final transient InteractionContext interactionContext;

    /**
     * Copies every field of an existing interaction, so a plain Interaction can be tied to a
     * recording execution and context without changing its data.
     */
    public <T> CapturedInteraction(final RecordingContainerExecution<?> containerExecution,
            final InteractionContext interactionContext, final Interaction interaction) {
        this(containerExecution, interactionContext, interaction.description, interaction.objectReferences,
                interaction.providerState, interaction.clazz, interaction.methodName, interaction.parameterTypes,
                interaction.arguments, interaction.returnValue, interaction.throwableStackTrace);
    }

    /**
     * Turns the throwable into stack trace strings via StackTraces before reaching the main
     * constructor.
     */
    public <T> CapturedInteraction(final RecordingContainerExecution<?> containerExecution,
            final InteractionContext interactionContext, final String description,
            final Set<ObjectReference> objectReferences, final ProviderState providerState, final Class<T> clazz,
            final String methodName, final Class<?>[] parameterTypes, final Object[] arguments, final Object returnValue,
            final Throwable throwable) {
        this(containerExecution, interactionContext, description, objectReferences, providerState, clazz, methodName,
                parameterTypes, arguments, returnValue, StackTraces.getStackTraceElements(throwable));
    }

    /**
     * Main constructor; the other two end here after preparing their arguments.
     */
    public <T> CapturedInteraction(final RecordingContainerExecution<?> containerExecution,
            final InteractionContext interactionContext, final String description,
            final Set<ObjectReference> objectReferences, final ProviderState providerState, final Class<T> clazz,
            final String methodName, final Class<?>[] parameterTypes, final Object[] arguments, final Object returnValue,
            final String[] throwableStackTrace) {
        super(description, objectReferences, providerState, clazz, methodName, parameterTypes, arguments, returnValue,
                throwableStackTrace);
        this.containerExecution = containerExecution;
        this.interactionContext = interactionContext;
    }

    @Override
    public Interaction replaceTypes(final ExecutionContext context) {
        // Rewraps the superclass result so that type replacement keeps the execution and context
        // instead of yielding a plain Interaction.
        return new CapturedInteraction(containerExecution, interactionContext, super.replaceTypes(context));
    }

    @Override
    protected boolean argumentsEqual(final Invocation other) {
        // Each side is transformed with its own execution, so values taken from provider state in
        // two different executions compare equal once both map to the same expression string.
        final Object[] transformedArgs = replaceValuesFromProviderStateByExpressions(this, this.arguments);
        final Object[] transformedOtherArgs = replaceValuesFromProviderStateByExpressions(other, other.arguments);
        return Arrays.equals(transformedArgs, transformedOtherArgs);
    }

    @Override
    protected int argumentsHashCode() {
        // Uses the same transformation as argumentsEqual, so that interactions equal by that
        // method also get equal hash codes.
        final Object[] transformedArgs = replaceValuesFromProviderStateByExpressions(this, this.arguments);
        return Arrays.hashCode(transformedArgs);
    }

    @Override
    protected boolean returnValuesEqual(final Invocation other) {
        final Object transformedValue = replaceValueFromProviderStateByExpression(this, this.returnValue);
        final Object transformedOtherValue = replaceValueFromProviderStateByExpression(other, other.returnValue);
        return Objects.equals(transformedValue, transformedOtherValue);
    }

    @Override
    protected int returnValueHashCode() {
        final Object transformedValue = replaceValueFromProviderStateByExpression(this, this.returnValue);
        // Null hashes to 0, in line with Objects.equals treating two nulls as equal.
        return transformedValue == null ? 0 : transformedValue.hashCode();
    }

    protected Object[] replaceValuesFromProviderStateByExpressions(final Invocation invocation,
            final Object[] arguments) {
        // Any other Invocation has no container execution to consult, so its arguments pass
        // through as they are.
        if (invocation instanceof CapturedInteraction) {
            return replaceValuesFromProviderStateByExpressions((CapturedInteraction) invocation, arguments);
        }
        return arguments;
    }

    protected Object[] replaceValuesFromProviderStateByExpressions(final CapturedInteraction interaction,
            final Object[] arguments) {
        // Maps each element in order into a new array of the same length; arguments must not be
        // null, since Arrays.stream rejects a null array.
        return Arrays.stream(arguments).map(replaceValueFromProviderStateByExpression(interaction))
                .toArray(Object[]::new);
    }

    protected UnaryOperator<Object> replaceValueFromProviderStateByExpression(final CapturedInteraction interaction) {
        return value -> replaceValueFromProviderStateByExpression(interaction, value);
    }

    protected Object replaceValueFromProviderStateByExpression(final Invocation invocation, final Object value) {
        if (invocation instanceof CapturedInteraction) {
            return replaceValueFromProviderStateByExpression((CapturedInteraction) invocation, value);
        }
        return value;
    }

    protected Object replaceValueFromProviderStateByExpression(final CapturedInteraction interaction,
            final Object value) {
        // A null result means the execution knows no provider-state expression for the value, and
        // the value itself is kept for comparison.
        final String expression = interaction.containerExecution.getExpressionForValueFromProviderState(value);
        if (expression != null) {
            return expression;
        }
        return value;
    }

    @Override
    public String toString() {
        // Unlike toStringIgnoringContextAndExecution, this includes the execution and context.
        return "CapturedInteraction [containerExecution=" + containerExecution + ", interactionContext="
                + interactionContext + ", description=" + description + ", objectReferences=" + objectReferences
                + ", providerState=" + providerState + ", clazz=" + clazz + ", methodName=" + methodName
                + ", parameterTypes=" + Arrays.toString(parameterTypes) + ", arguments=" + Arrays.toString(arguments)
                + ", returnValue=" + returnValue + ", throwableStackTrace=" + Arrays.toString(throwableStackTrace) + "]";
    }

    /**
     * Return the string representation of the super class, i.e. the
     * {@link Interaction} implementation, ignoring the recording context and
     * {@link RecordingExecution}.
     * 
     * @return the string representation of the super class
     */
    public String toStringIgnoringContextAndExecution() {
        return super.toString();
    }

}
