/*
 * Gives an embedded execution the object id that identifies it.
 */
package de.elveza.contract.execution;

import de.elveza.contract.object.ObjectId;

public interface EmbeddedExecution {

    ObjectId getId();
}
