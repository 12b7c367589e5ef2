/*
 * Pairs a Pact with the references to its upstream pacts, for reading plain pacts through the
 * generic upstream-references wrapper and its deserializer.
 */
package de.elveza.contract.pact.reference;

import de.elveza.contract.Interaction;
import de.elveza.contract.pact.Pact;

import java.util.List;

public class UpstreamReferencesAndPact<T> extends UpstreamReferencesAndPactLike<T, Interaction<T>, Pact<T>> {

	private UpstreamReferencesAndPact() {
		this(null, null);
	}

	public UpstreamReferencesAndPact(final List<PactReference> upstreamReferences, final Pact<T> pact) {
		super(upstreamReferences, pact);
	}
}
