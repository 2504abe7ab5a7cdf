package com.albenex.pss.manager.logic.certificates;

/**
 * Thrown when a key does not decrypt the data it is given (the data was encrypted with another key).
 */
public class KeyInvalidException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeyInvalidException(String message) {
        super(message);
    }

    public KeyInvalidException(String message, Throwable cause) {
        super(message, cause);
    }

    public KeyInvalidException(Throwable cause) {
        super(cause);
    }
}
