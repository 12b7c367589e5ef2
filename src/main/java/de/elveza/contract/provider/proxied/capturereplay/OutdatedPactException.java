/*
 * Unchecked exception with a message and an optional cause, each constructor passing straight to
 * RuntimeException. Because it is unchecked, it can be thrown from proxied interface methods
 * without being declared.
 */
package de.elveza.contract.provider.proxied.capturereplay;

public class OutdatedPactException extends RuntimeException {

    private static final long serialVersionUID = -4831886809687973882L;

    /**
     * Also lets the caller turn off suppression and stack-trace capture.
     */
    public OutdatedPactException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public OutdatedPactException(String message, Throwable cause) {
        super(message, cause);
    }

    public OutdatedPactException(String message) {
        super(message);
    }

}
