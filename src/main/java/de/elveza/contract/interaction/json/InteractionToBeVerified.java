/*
 * Adds to a recorded interaction the provider instance to call at verification and the matching
 * rules for its result, keyed by category and then by path. Both fields are final, so the
 * with-methods build a new object and leave the receiver unchanged. Equality, hash and string
 * cover the two added fields on top of what the superclass compares.
 */
package de.elveza.contract.interaction.json;

import de.elveza.contract.Interaction;
import de.elveza.contract.object.ObjectReference;
import de.elveza.contract.pact.Category;
import de.elveza.contract.pact.matching.MatchingRule;
import de.elveza.contract.provider.state.ProviderState;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An interaction read from a pact, bound to the provider instance on which it is re-enacted and
 * carrying the matching rules of its return value.
 */
public class InteractionToBeVerified extends Interaction {

    public final Object instance;
    /**
     * Outer key is the category, inner key a JSON path, and each path maps to its list of rules.
     */
    public final Map<Category, Map<String, List<MatchingRule>>> matchingRules;

    public InteractionToBeVerified(final String description, final Set<ObjectReference> objectReferences,
            final ProviderState providerState, final Class<?> clazz, final String methodName,
            final Class<?>[] parameterTypes, final Object[] arguments, final Object returnValue,
            final String[] throwableStackTrace, final Object instance,
            final Map<Category, Map<String, List<MatchingRule>>> matchingRules) {
        super(description, objectReferences, providerState, clazz, methodName, parameterTypes, arguments, returnValue,
                throwableStackTrace);
        this.instance = instance;
        // A null argument becomes an empty immutable map, so readers can iterate without a null
        // check and equals compares two empty maps rather than null against empty.
        this.matchingRules = matchingRules == null ? Map.of() : matchingRules;
    }

    @Override
    public Interaction withProviderState(final ProviderState providerState) {
        // Returns this subtype, so the instance and matching rules carry over when a provider
        // state is attached.
        return new InteractionToBeVerified(description, objectReferences, providerState, clazz, methodName,
                parameterTypes, arguments, returnValue, throwableStackTrace, instance, matchingRules);
    }

    /**
     * Binds an interaction that has already been read to a provider instance, keeping every other
     * field, including the provider state.
     */
    public InteractionToBeVerified withInstance(final Object instance) {
        return new InteractionToBeVerified(description, objectReferences, providerState, clazz, methodName,
                parameterTypes, arguments, returnValue, throwableStackTrace, instance, matchingRules);
    }

    @Override
    public boolean equals(final Object obj) {
        // The && short-circuits, so the casts run only after super.equals has returned true.
        return super.equals(obj) && Objects.equals(instance, ((InteractionToBeVerified) obj).instance)
                && Objects.equals(matchingRules, ((InteractionToBeVerified) obj).matchingRules);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the hash of the two added fields, so objects that
        // differ only in instance or rules usually hash apart.
        return 31 * super.hashCode() + Objects.hash(instance, matchingRules);
    }

    @Override
    public String toString() {
        return "InteractionToBeVerified [instance=" + instance + ", matchingRules=" + matchingRules
                + ", description=" + description + ", objectReferences=" + objectReferences + ", providerState="
                + providerState + ", clazz=" + clazz + ", methodName=" + methodName + ", parameterTypes="
                + Arrays.toString(parameterTypes) + ", arguments=" + Arrays.toString(arguments) + ", returnValue="
                + returnValue + ", throwableStackTrace=" + Arrays.toString(throwableStackTrace) + "]";
    }
}
