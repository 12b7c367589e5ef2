/*
 * Reads the upstream-references wrapper for pact reenactments: the wrapped value sits under the
 * "reenactment" property and is read as a PactReenactment. It relies on the base class unchanged,
 * so upstream references are collected into the given list but no extra loading is triggered for
 * them.
 */
package de.elveza.contract.reenactment.reference;

import de.elveza.contract.execution.ExecutionContext;
import de.elveza.contract.pact.reference.PactReference;
import de.elveza.contract.pact.reference.UpstreamReferencesAndPactLikeDeserializer;
import de.elveza.contract.reenactment.InteractionReenactment;
import de.elveza.contract.reenactment.PactReenactment;

import java.util.List;

public class UpstreamReferencesAndPactReenactmentDeserializer<T, I extends InteractionReenactment<T>> extends
		UpstreamReferencesAndPactLikeDeserializer<T, I, PactReenactment<T, I>, PactReenactment, UpstreamReferencesAndPactReenactment<T, I>, UpstreamReferencesAndPactReenactment> {

	private static final long serialVersionUID = 1L;

	public UpstreamReferencesAndPactReenactmentDeserializer(final List<PactReference> upstreamPactReferences,
			final ExecutionContext executionContext) {
		// A null provider instance is passed, so an internal execution context receives null when
		// the reenactment starts loading.
		super(UpstreamReferencesAndPactReenactment.class, "reenactment", PactReenactment.class, upstreamPactReferences,
				UpstreamReferencesAndPactReenactment::new, executionContext, null);
	}
}
