/*
 * Turns reference markers into placeholders instead of real participants: an embedded reference
 * becomes an EmbeddedProviderInstanceReference that keeps only the index, and a self-reference
 * becomes a ProviderInstanceSelfReference.
 */
package de.elveza.contract.pact.reference;

import com.fasterxml.jackson.databind.JsonDeserializer;

public class NonResolvingProviderInstanceReferenceDeserializer extends ProviderInstanceReferenceDeserializer {

	private static final long serialVersionUID = 1L;

	public NonResolvingProviderInstanceReferenceDeserializer(
			final JsonDeserializer<Object> delegatee) {
		super(delegatee);
	}

	@Override
	protected Object deserializeEmbeddedPactReference(
			final int index) {
		return new EmbeddedProviderInstanceReference(index);
	}

	@Override
	protected Object deserializeSelfReference() {
		return new ProviderInstanceSelfReference();
	}

}
