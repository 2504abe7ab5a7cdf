/*
 * A checked exception for failed encryption, so callers must catch or declare it, unlike the
 * unchecked DecryptionFailureException.
 */
package com.albenex.pss.manager.logic.certificates;

/**
 * Thrown when encrypting data or a key fails.
 */
public class EncryptionFailureException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncryptionFailureException(String message) {
        super(message);
    }

    public EncryptionFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Per Throwable, the message becomes the cause's toString, or null without cause.
     */
    public EncryptionFailureException(Throwable cause) {
        super(cause);
    }
}
