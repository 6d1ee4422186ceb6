package de.seldelia.event.falcom.model;

/**
 * Thrown when data from a falcom device does not follow the protocol.
 */
public class FalcomProtocolException extends Exception {

    private static final long serialVersionUID = 1L;

    public FalcomProtocolException(String message) {
        super(message);
    }

    public FalcomProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
