/*
 * Lets an implementing type expose the pact name it refers to.
 */
package de.elveza.contract.name;

import de.elveza.contract.pact.PactName;

public interface WithPactName {

    public PactName getPactName();
}
