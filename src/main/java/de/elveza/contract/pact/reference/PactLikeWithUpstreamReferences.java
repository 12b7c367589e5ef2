/*
 * Pairs a pact-like object with references to the pacts it depends on upstream, and caches the
 * pact id derived from the wrapped object's own reference.
 */
package de.elveza.contract.pact.reference;

import de.elveza.contract.Interaction;
import de.elveza.contract.PactLike;
import de.elveza.contract.pact.PactId;

import java.util.List;

public abstract class PactLikeWithUpstreamReferences<T, I extends Interaction<T>, P extends PactLike<T, I>> {

    public final PactId pactId;
    public final List<PactReference> upstreamReferences;
    public final P pactLike;

    public PactLikeWithUpstreamReferences(final List<PactReference> upstreamReferences, final P pactLike) {
        // Derived from pactLike, so a null pactLike fails here.
        this.pactId = pactLike.toPactReference().toPactId();
        this.upstreamReferences = upstreamReferences;
        this.pactLike = pactLike;
    }

}
