/*
 * Replaces selected values in an interaction's JSON tree with values taken from a provider state
 * context, then rebuilds the interaction from the changed tree. The generators map gives, for each
 * category, a JSON path and the lookup whose expression names the context entry to use.
 * applyGenerators first overwrites the body paths in interactionNode in place, then has the
 * InputStrategy deserialize arguments and return value from that same tree. It returns a plain
 * InteractionToBeVerified without generators. The tree is shared with every copy made by the
 * with-methods, so one call changes what all of them see.
 */
package de.elveza.contract.interaction.json;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ValueNode;

import de.elveza.contract.Interaction;
import de.elveza.contract.io.InputStrategy;
import de.elveza.contract.object.ObjectReference;
import de.elveza.contract.pact.Category;
import de.elveza.contract.pact.generator.ProviderStateContextLookup;
import de.elveza.contract.pact.matching.MatchingRule;
import de.elveza.contract.provider.state.ProviderState;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class InteractionToBeModifiedByGenerators extends InteractionToBeVerified {

	/**
	 * Keyed by category, then by JSON path such as "$.arguments[0].name"; only the Category.body
	 * entry is read in this class.
	 */
	public final Map<Category, Map<String, ProviderStateContextLookup>> generators;
	/**
	 * Mutated in place by setValue, and passed by reference to each copy, never duplicated.
	 */
	public final ObjectNode interactionNode;

	/**
	 * Builds an instance whose fields are all null; applyGenerators would fail on it with a
	 * NullPointerException.
	 */
	private InteractionToBeModifiedByGenerators() {
		this(null, null, null, null, null, null, null, null, null, null, null, null, null);
	}

	public InteractionToBeModifiedByGenerators(String description, Set<ObjectReference> objectReferences,
			ProviderState providerState, Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object[] arguments,
			Object returnValue, String[] throwableStackTrace, Object instance,
			Map<Category, Map<String, ProviderStateContextLookup>> generators,
			Map<Category, Map<String, List<MatchingRule>>> matchingRules, ObjectNode interactionNode) {
		super(description, objectReferences, providerState, clazz, methodName, parameterTypes, arguments, returnValue,
				throwableStackTrace, instance, matchingRules);
		this.generators = generators;
		this.interactionNode = interactionNode;
	}

	@Override
	public Interaction withProviderState(final ProviderState providerState) {
		return new InteractionToBeModifiedByGenerators(description, objectReferences, providerState, clazz, methodName,
				parameterTypes, arguments, returnValue, throwableStackTrace, instance, generators, matchingRules, interactionNode);
	}

	@Override
	public InteractionToBeVerified withInstance(final Object instance) {
		return new InteractionToBeModifiedByGenerators(description, objectReferences, providerState, clazz, methodName,
				parameterTypes, arguments, returnValue, throwableStackTrace, instance, generators, matchingRules, interactionNode);
	}

	public InteractionToBeVerified applyGenerators(final Map<String, Object> providerStateContext,
			final ObjectMapper pactMapper, final InputStrategy inputStrategy) throws JsonProcessingException {
		// Must run before deserializing, so that the arguments and return value read back already
		// hold the generated values.
		applyGenerators(providerStateContext);
		final Object[] arguments = inputStrategy.deserializeArguments(interactionNode, pactMapper);
		final Object returnValue = inputStrategy.deserializeReturnValue(interactionNode, pactMapper);
		// The result carries no generators or tree, so generators cannot be applied to it a second
		// time.
		return new InteractionToBeVerified(description, objectReferences, providerState, clazz, methodName,
					parameterTypes, arguments, returnValue, throwableStackTrace, instance, matchingRules);
	}

	protected void applyGenerators(final Map<String, Object> providerStateContext) {
		// A missing body entry yields an empty map, leaving the tree unchanged; other categories
		// are ignored.
		generators.getOrDefault(Category.body, Map.of()).forEach((jsonPath, generator) -> {
			final Object newValue = resolveExpression(generator, providerStateContext);
			setValue(jsonPath, newValue);
		});
	}

	protected void setValue(final String jsonPath, final Object newValue) {
		final JsonPointer pointer = toJsonPointer(jsonPath);
		// at() returns a MissingNode rather than null for a path absent from the tree, hence the
		// isMissingNode check.
		final JsonNode nodeAtPointer = interactionNode.at(pointer);
		if (nodeAtPointer.isMissingNode()) {
			throw new IllegalArgumentException("Unknown JsonPath '" + jsonPath + "': " + "cannot set it to generated value " + newValue);
		}
		// Wraps the Java object as a POJO node instead of converting it into a JSON subtree.
		final ValueNode newValueNode = interactionNode.pojoNode(newValue);
		// The last pointer segment is either an array index or a property name; getMatchingIndex
		// gives -1 when it is not an index, so the parent is treated as an object.
		final int matchingIndex = pointer.last().getMatchingIndex();
		if (matchingIndex != -1) {
			((ArrayNode) interactionNode.at(pointer.head())).set(matchingIndex, newValueNode);
		} else {
			((ObjectNode) interactionNode.at(pointer.head())).set(pointer.last().getMatchingProperty(), newValueNode);
		}
	}

	private static Object resolveExpression(final ProviderStateContextLookup generator, final Map<String, Object> providerStateContext) {
		// A context entry that is absent or maps to null both end in a NullPointerException that
		// carries the expression and the whole context.
		return Objects.requireNonNull(providerStateContext.get(generator.expression),
				"Failed to find expression " + generator.expression + " in provider state context " + providerStateContext);
	}

	private static JsonPointer toJsonPointer(final String jsonPath) {
		// Example: "$.arguments[0].name" loses "$" to give ".arguments[0].name", the index becomes
		// "/0" giving ".arguments/0.name", and dots become slashes, giving "/arguments/0/name".
		final String pointer = jsonPath.replaceAll("\\$", "").replaceAll("\\[(\\d+)\\]", "/$1").replace('.', '/');
		return JsonPointer.compile(pointer);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Combines the inherited hash with both added fields, treating null fields as 0, so it
		// stays consistent with equals.
		int result = super.hashCode();
		result = prime * result + ((generators == null) ? 0 : generators.hashCode());
		result = prime * result + ((interactionNode == null) ? 0 : interactionNode.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// Requires the exact class, so a plain InteractionToBeVerified with equal base fields is
		// never equal to this subclass.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final InteractionToBeModifiedByGenerators other = (InteractionToBeModifiedByGenerators) obj;
		if (generators == null) {
			if (other.generators != null) {
				return false;
			}
		} else if (!generators.equals(other.generators)) {
			return false;
		}
		if (interactionNode == null) {
			if (other.interactionNode != null) {
				return false;
			}
		} else if (!interactionNode.equals(other.interactionNode)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Includes the whole JSON tree, so the string grows with the interaction's size.
		return "InteractionToBeModifiedByGenerators [generators=" + generators + ", interactionNode=" + interactionNode
				+ ", instance=" + instance + ", description=" + description + ", objectReferences=" + objectReferences
				+ ", providerState=" + providerState + ", clazz=" + clazz + ", methodName=" + methodName + ", parameterTypes="
				+ Arrays.toString(parameterTypes) + ", arguments=" + Arrays.toString(arguments) + ", returnValue="
				+ returnValue + ", throwableStackTrace=" + Arrays.toString(throwableStackTrace) + "]";
	}

}
