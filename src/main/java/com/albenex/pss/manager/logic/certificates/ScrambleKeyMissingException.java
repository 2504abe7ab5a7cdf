package com.albenex.pss.manager.logic.certificates;

/**
 * Thrown when the scramble (key-encryption) key is missing or does not match the database.
 */
public class ScrambleKeyMissingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ScrambleKeyMissingException(String message, Throwable cause) {
        super(message, cause);
    }
}
