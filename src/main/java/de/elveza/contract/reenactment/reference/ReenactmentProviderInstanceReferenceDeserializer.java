/*
 * Turns provider references parsed during re-enactment into plain marker objects: an embedded pact
 * reference becomes an UpstreamProviderInstanceReference holding its index, and a self-reference
 * becomes a new ProviderInstanceSelfReference, instead of resolving live participants.
 */
package de.elveza.contract.reenactment.reference;

import com.fasterxml.jackson.databind.JsonDeserializer;

import de.elveza.contract.pact.reference.ProviderInstanceReferenceDeserializer;

/**
 * Deserializes references to providers as instances of
 * {@link UpstreamProviderInstanceReference} or {@link ProviderInstanceSelfReference} for re-enactment.
 */
public class ReenactmentProviderInstanceReferenceDeserializer extends ProviderInstanceReferenceDeserializer {

    private static final long serialVersionUID = 1L;

    public ReenactmentProviderInstanceReferenceDeserializer(final JsonDeserializer<Object> delegatee) {
        super(delegatee);
    }

    @Override
    protected Object deserializeEmbeddedPactReference(final int index) {
        // Keeps only the index; nothing is looked up here.
        return new UpstreamProviderInstanceReference(index);
    }

    @Override
    protected Object deserializeSelfReference() {
        return new ProviderInstanceSelfReference();
    }

}
