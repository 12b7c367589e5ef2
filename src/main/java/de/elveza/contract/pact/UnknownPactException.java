/*
 * Unchecked exception whose message carries the missing pact name's string form.
 */
package de.elveza.contract.pact;

/**
 * Thrown when a pact is not found.
 */
public class UnknownPactException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnknownPactException(final PactName pactName) {
        super("Pact not found: " + pactName.toString());
    }

}
