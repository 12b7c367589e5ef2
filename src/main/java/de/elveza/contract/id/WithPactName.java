/*
 * Declares a single getter through which an object exposes its PactName.
 */
package de.elveza.contract.id;

import de.elveza.contract.pact.PactName;

public interface WithPactName {

	PactName getPactName();
}
