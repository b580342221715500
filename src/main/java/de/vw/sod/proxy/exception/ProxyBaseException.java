/*
 * The checked exception of the proxy's relay: it carries an error ID, which ConnectionHandler maps
 * to the HTTP status line that the client receives.
 */
package de.vw.sod.proxy.exception;

/**
 * A failure while a client connection is checked, connected to the host or relayed.
 */
public class ProxyBaseException extends Exception {

    /** Serial version of this exception */
    private static final long serialVersionUID = 1L;

    /**
     * The kinds of failure that decide the error answer to the client.
     */
    public enum ProxyErrorID {
        /** The request header did not end within the read buffer (431). */
        INVALID_HTTP_HEADER,
        /** The connection to the host server could not be established (502). */
        NO_HOST_CONNECTION,
        /** The client address is not the configured VCI address (403). */
        CLIENT_IP_ADDRESS_NOT_AUTHORIZED,
        /** The data transfer between client and host failed (502). */
        COMMUNICATION_FAILURE
    }

    /** The error ID of this exception */
    private final ProxyErrorID errorID;

    /**
     * Creates a new ProxyBaseException instance.
     * @param errorID the error ID
     * @param message the message
     * @param cause the cause
     */
    public ProxyBaseException(ProxyErrorID errorID, String message, Throwable cause) {
        super(message, cause);
        this.errorID = errorID;
    }

    /**
     * Creates a new ProxyBaseException instance without a cause.
     * @param errorID the error ID
     * @param message the message
     */
    public ProxyBaseException(ProxyErrorID errorID, String message) {
        this(errorID, message, null);
    }

    /**
     * Returns the error ID of this exception.
     * @return the error ID
     */
    public ProxyErrorID getErrorID() {
        return errorID;
    }
}
