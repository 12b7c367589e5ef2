/*
 * Unchecked wrapper that Transformation throws when invoking a return-value transformation method
 * fails.
 */
package de.elveza.contract.transformation;

public class TransformationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TransformationException(String message, Throwable cause) {
        super(message, cause);
    }

}
