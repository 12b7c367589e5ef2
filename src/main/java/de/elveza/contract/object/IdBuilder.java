/*
 * Builds object ids without mutation: each addElement returns a new builder with one more element,
 * and toId joins prefix, elements in order and suffix with no separator before the interaction
 * context turns that string into an ObjectId.
 */
package de.elveza.contract.object;

import de.elveza.contract.interaction.InteractionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class IdBuilder {

	private final String prefix;
	private final List<String> elements;
	private final String suffix;

	public IdBuilder() {
		this("", List.of(), "");
	}

	public IdBuilder(final String initialElement) {
		this("", List.of(initialElement), "");
	}

	public IdBuilder(final String prefix, final String suffix) {
		this(prefix, List.of(), suffix);
	}

	public IdBuilder(final String prefix, final List<String> elements, final String suffix) {
		this.prefix = prefix;
		this.elements = elements;
		this.suffix = suffix;
	}

	/**
	 * Copies the list so this builder and every earlier one stay unchanged; e.g. prefix "a",
	 * elements ["b"], suffix "c", then adding "d" yields "abdc".
	 */
	public IdBuilder addElement(final String element) {
		final ArrayList<String> newElements = new ArrayList<>(elements);
		newElements.add(element);
		return new IdBuilder(prefix, newElements, suffix);
	}

	public ObjectId toId(final InteractionContext interactionContext) {
		return interactionContext.createObjectId(prefix + elements.stream().collect(Collectors.joining()) + suffix);
	}

}
