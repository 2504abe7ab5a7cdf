package com.albenex.pss.manager.logic.certificates.connectioninfo;

/**
 * Thrown when the signed connection info cannot be generated.
 */
public class ConnectionInfoGenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionInfoGenerationException(String message) {
        super(message);
    }

    public ConnectionInfoGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
