/*
 * Wraps one object under an id, receiving itself as the last argument so nested values are wrapped
 * recursively.
 */
package de.elveza.contract.provider;

import de.elveza.contract.invocation.InvocationContext;
import de.elveza.contract.object.IdBuilder;

@FunctionalInterface
public interface Wrapper {
	Object apply(final IdBuilder idBuilder, final Object toWrap, final InvocationContext invocationContext,
			final Wrapper wrapper);
}
