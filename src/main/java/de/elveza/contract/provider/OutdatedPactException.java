/*
 * Unchecked exception with the usual constructor set: message only, message with cause, and the
 * full form controlling suppression and writable stack traces.
 */
package de.elveza.contract.provider;

public class OutdatedPactException extends RuntimeException {
    private static final long serialVersionUID = -4831886809687973882L;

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
