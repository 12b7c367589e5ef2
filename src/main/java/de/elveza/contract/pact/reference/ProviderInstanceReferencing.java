/*
 * The two marker field names shared by the reference serializer and the deserializers.
 */
package de.elveza.contract.pact.reference;

public interface ProviderInstanceReferencing {

	String OBJECT_REFERENCE_FIELD_NAME = "@object-reference";
	String SELF_REFERENCE_FIELD_NAME = "@self-reference";

}
