/*
 * Holds a recorded call in public final fields and compares it field by field. The Throwable
 * constructor keeps only the stack trace strings, so two invocations with the same trace compare
 * equal whichever throwable produced them. Arguments and return value are compared and hashed
 * through protected hooks. A subclass has to override each comparison hook together with its hash
 * hook to keep equals and hashCode consistent.
 */
package de.elveza.contract;

import de.elveza.contract.util.StackTraces;

import java.util.Arrays;
import java.util.Objects;

/**
 * One recorded call: the called type and method, the arguments and either the return value or the
 * stack trace of the throwable. Its fields are bean-serialized, so it has no getters.
 */
public class Invocation {

    public final Class<?> clazz;
    public final String methodName;
    public final Class<?>[] parameterTypes;
    public final Object[] arguments;
    public final Object returnValue;
    public final String[] throwableStackTrace;

    /**
     * Used only through reflection.
     */
    @SuppressWarnings("unused")
    private Invocation() {
        // The cast chooses the String[] constructor; an uncast null would be ambiguous.
        this(null, null, null, null, null, (String[]) null);
    }

    public <T> Invocation(final Class<T> clazz, final String methodName, final Class<?>[] parameterTypes,
            final Object[] arguments, final Object returnValue, final Throwable throwable) {
        // The throwable itself is not kept, only its stack trace strings.
        this(clazz, methodName, parameterTypes, arguments, returnValue, StackTraces.getStackTraceElements(throwable));
    }

    public <T> Invocation(final Class<T> clazz, final String methodName, final Class<?>[] parameterTypes,
            final Object[] arguments, final Object returnValue, final String[] throwableStackTrace) {
        this.clazz = clazz;
        this.methodName = methodName;
        // Arrays are stored as passed, so a caller that changes them later also changes this
        // invocation.
        this.parameterTypes = parameterTypes;
        this.arguments = arguments;
        this.returnValue = returnValue;
        this.throwableStackTrace = throwableStackTrace;
    }

    /**
     * Compares the elements with equals rather than comparing the arrays by identity; elements
     * that are themselves arrays are still compared by identity.
     */
    protected boolean argumentsEqual(final Invocation other) {
        return Arrays.equals(arguments, other.arguments);
    }

    protected int argumentsHashCode() {
        return Arrays.hashCode(arguments);
    }

    protected boolean returnValuesEqual(final Invocation other) {
        return Objects.equals(returnValue, other.returnValue);
    }

    protected int returnValueHashCode() {
        return Objects.hashCode(returnValue);
    }

    /**
     * Compares the fields, with arguments and return value going through the overridable hooks.
     */
    public boolean equalsWithoutTypecheck(final Invocation other) {
        // Arrays.equals is needed for the Class arrays and the stack traces, because equals on an
        // array compares identity.
        return Objects.equals(clazz, other.clazz) && Objects.equals(methodName, other.methodName)
                && Arrays.equals(parameterTypes, other.parameterTypes) && argumentsEqual(other)
                && returnValuesEqual(other) && Arrays.equals(throwableStackTrace, other.throwableStackTrace);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses getClass rather than instanceof, so an Interaction never equals a plain Invocation
        // and equality stays symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return equalsWithoutTypecheck((Invocation) obj);
    }

    @Override
    public int hashCode() {
        // Arrays are hashed by content to match the content comparison in equals, and the hooks
        // keep the hash in step with the overridable comparisons.
        return Objects.hash(clazz, methodName, Arrays.hashCode(parameterTypes), argumentsHashCode(),
                returnValueHashCode(), Arrays.hashCode(throwableStackTrace));
    }

    @Override
    public String toString() {
        return "Invocation [clazz=" + clazz + ", methodName=" + methodName + ", parameterTypes="
                + Arrays.toString(parameterTypes) + ", arguments=" + Arrays.toString(arguments) + ", returnValue="
                + returnValue + ", throwableStackTrace=" + Arrays.toString(throwableStackTrace) + "]";
    }
}
