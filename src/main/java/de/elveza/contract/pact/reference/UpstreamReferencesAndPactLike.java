/*
 * Generic holder that binds a pact-like object to the references of its upstream pacts. It also
 * keeps the pact id, which it derives from the pact-like object itself when it is built.
 */
package de.elveza.contract.pact.reference;

import de.elveza.contract.Interaction;
import de.elveza.contract.PactLike;
import de.elveza.contract.pact.PactId;

import java.util.List;

public abstract class UpstreamReferencesAndPactLike<T, I extends Interaction<T>, P extends PactLike<T, I>> {

	public final PactId pactId;
	public final List<PactReference> upstreamReferences;
	public final P pactLike;

	public UpstreamReferencesAndPactLike(final List<PactReference> upstreamReferences, final P pactLike) {
		// The id is computed rather than passed in, so it always matches the wrapped pact-like
		// object; a null pactLike fails here.
		this.pactId = pactLike.toPactReference().toPactId();
		this.upstreamReferences = upstreamReferences;
		this.pactLike = pactLike;
	}
}
