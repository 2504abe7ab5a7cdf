package com.albenex.pss.manager.logic.certificates;

/**
 * Thrown when decrypting data or a stored key fails. Unchecked: callers catch it where they can
 * report it, and let it pass elsewhere.
 */
public class DecryptionFailureException extends RuntimeException {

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
