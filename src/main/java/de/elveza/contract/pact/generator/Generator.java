package de.elveza.contract.pact.generator;

/**
 * Produces a value at a JSON path of a recorded request or response when the pact is verified.
 */
public interface Generator {

    enum Part {
        Request, Response
    }
}
