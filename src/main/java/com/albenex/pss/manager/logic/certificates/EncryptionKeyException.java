package com.albenex.pss.manager.logic.certificates;

/**
 * Thrown when the encryption key needed for an operation cannot be had or used.
 */
public class EncryptionKeyException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncryptionKeyException(String message) {
        super(message);
    }

    public EncryptionKeyException(String message, Throwable cause) {
        super(message, cause);
    }

    public EncryptionKeyException(Throwable cause) {
        super(cause);
    }
}
