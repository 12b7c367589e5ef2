/*
 * Fixed set of constants classifying the parts of a pact, from body to status.
 */
package de.elveza.contract.pact;

public enum Category {
    body,
    header,
    path,
    query,
    metadata,
    status
}
