/*
 * Adds a description, references to embedded objects and a provider state to a recorded call.
 * withProviderState, withObjectReferences and replaceTypes build new instances instead of changing
 * this one, and they pass the stack trace strings along so nothing is recomputed from a throwable.
 * Equality comes in layers: equalsWithoutDescription checks the references, the state and the
 * inherited fields, and equalsWithoutTypecheck adds the description. Invocation.equals reaches
 * that layer after its own class check.
 */
package de.elveza.contract;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.elveza.contract.config.Configuration;
import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.object.ObjectReference;
import de.elveza.contract.provider.state.ProviderState;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A recorded top-level call on a provider, with its description, the references to the objects
 * embedded in it and the provider state it needs.
 */
public class Interaction extends Invocation {

    public final String description;
    /**
     * Read back as a LinkedHashSet, because the order pairs the references with their proxies.
     */
    @JsonDeserialize(as = LinkedHashSet.class)
    public final Set<ObjectReference> objectReferences;
    public final ProviderState providerState;

    /**
     * Used only through reflection.
     */
    @SuppressWarnings("unused")
    private Interaction() {
        // The cast selects the constructor that takes stack trace strings; a bare null would match
        // both the Throwable and the String[] constructor.
        this(null, null, null, null, null, null, null, null, (String[]) null);
    }

    /**
     * The superclass turns the throwable into stack trace strings.
     */
    public <T> Interaction(final String description, final Set<ObjectReference> objectReferences,
            final ProviderState providerState, final Class<T> clazz, final String methodName,
            final Class<?>[] parameterTypes, final Object[] arguments, final Object returnValue,
            final Throwable throwable) {
        super(clazz, methodName, parameterTypes, arguments, returnValue, throwable);
        this.description = description;
        this.objectReferences = objectReferences;
        this.providerState = providerState;
    }

    /**
     * Takes the stack trace strings as they are, which is how the copying methods keep them.
     */
    public <T> Interaction(final String description, final Set<ObjectReference> objectReferences,
            final ProviderState providerState, final Class<T> clazz, final String methodName,
            final Class<?>[] parameterTypes, final Object[] arguments, final Object returnValue,
            final String[] throwableStackTrace) {
        super(clazz, methodName, parameterTypes, arguments, returnValue, throwableStackTrace);
        this.description = description;
        this.objectReferences = objectReferences;
        this.providerState = providerState;
    }

    /**
     * Copies every field except the provider state; the arrays are handed over as references, so
     * the copy shares them with this instance.
     */
    public Interaction withProviderState(final ProviderState providerState) {
        return new Interaction(description, objectReferences, providerState, clazz, methodName, parameterTypes,
                arguments, returnValue, throwableStackTrace);
    }

    public Interaction withObjectReferences(final Set<ObjectReference> objectReferences) {
        return new Interaction(description, objectReferences, providerState, clazz, methodName, parameterTypes,
                arguments, returnValue, throwableStackTrace);
    }

    /**
     * Returns a copy whose parameter types, arguments and return value went through the recording
     * type translations of the configuration.
     */
    public Interaction replaceTypes(final ExecutionContext context) {
        // The description, references, state, class, method name and stack trace carry over
        // unchanged; only the parameter types, arguments and return value are translated.
        final Configuration configuration = context.configuration;
        return new Interaction(description, objectReferences, providerState, clazz, methodName,
                configuration.translateTypesForRecording(parameterTypes),
                configuration.translateForRecording(arguments, context),
                configuration.translateForRecording(returnValue, context), throwableStackTrace);
    }

    /**
     * True when two interactions differ at most in their description. The references and state are
     * checked first, then the inherited fields, whose arguments and return value go through the
     * overridable hooks.
     */
    public boolean equalsWithoutDescription(final Interaction other) {
        return Objects.equals(objectReferences, other.objectReferences)
                && Objects.equals(providerState, other.providerState) && super.equalsWithoutTypecheck(other);
    }

    @Override
    public boolean equalsWithoutTypecheck(final Invocation other) {
        // The instanceof check means a plain Invocation is never cast and so never equals an
        // Interaction here.
        return other instanceof Interaction && Objects.equals(description, ((Interaction) other).description)
                && equalsWithoutDescription((Interaction) other);
    }

    @Override
    public int hashCode() {
        // Combines the inherited hash with the three added fields, so interactions that compare
        // equal also hash alike.
        return 31 * super.hashCode() + Objects.hash(description, objectReferences, providerState);
    }

    @Override
    public String toString() {
        return "Interaction [description=" + description + ", objectReferences=" + objectReferences
                + ", providerState=" + providerState + ", clazz=" + clazz + ", methodName=" + methodName
                + ", parameterTypes=" + Arrays.toString(parameterTypes) + ", arguments=" + Arrays.toString(arguments)
                + ", returnValue=" + returnValue + ", throwableStackTrace=" + Arrays.toString(throwableStackTrace)
                + "]";
    }
}
