package de.seldelia.event.util.raw.tcp;

import java.io.IOException;

/**
 * Thrown when a device connection is closed, by the device or by the server.
 */
public class ConnectionClosedException extends IOException {

    private static final long serialVersionUID = 1L;

    public ConnectionClosedException(String message) {
        super(message);
    }
}
