package com.albenex.pss.manager.logic.encryption;

/**
 * Thrown when the key management service cannot be set up or an operation on it fails.
 */
public class KmsOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    public KmsOperationException(String message) {
        super(message);
    }

    public KmsOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
