package com.albenex.pss.manager.logic.certificates;

/**
 * Thrown when decrypting data or a stored key fails.
 */
public class DecryptionFailureException extends Exception {

    private static final long serialVersionUID = 1L;

    public DecryptionFailureException(String message) {
        super(message);
    }

    public DecryptionFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public DecryptionFailureException(Throwable cause) {
        super(cause);
    }
}
