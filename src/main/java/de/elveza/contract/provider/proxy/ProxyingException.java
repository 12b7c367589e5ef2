/*
 * Unchecked exception for a proxy class that cannot be defined, carrying a message and a cause.
 */
package de.elveza.contract.provider.proxy;

public class ProxyingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ProxyingException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
