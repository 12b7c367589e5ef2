/*
 * Binds a pact reenactment to the references of its upstream pacts. It reuses the generic wrapper,
 * so the pact id is taken from the reenactment itself, with interaction reenactments as the
 * interaction type.
 */
package de.elveza.contract.reenactment.reference;

import de.elveza.contract.pact.reference.PactReference;
import de.elveza.contract.pact.reference.UpstreamReferencesAndPactLike;
import de.elveza.contract.reenactment.InteractionReenactment;
import de.elveza.contract.reenactment.PactReenactment;

import java.util.List;

public class UpstreamReferencesAndPactReenactment<T, I extends InteractionReenactment<T>>
		extends UpstreamReferencesAndPactLike<T, I, PactReenactment<T, I>> {

	private UpstreamReferencesAndPactReenactment() {
		this(null, null);
	}

	public UpstreamReferencesAndPactReenactment(final List<PactReference> upstreamReferences,
			final PactReenactment<T, I> reenactment) {
		super(upstreamReferences, reenactment);
	}
}
