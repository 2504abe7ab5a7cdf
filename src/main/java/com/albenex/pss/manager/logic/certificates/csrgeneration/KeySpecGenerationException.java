package com.albenex.pss.manager.logic.certificates.csrgeneration;

/**
 * Thrown when the key spec (subject name and extensions) for a CSR cannot be generated.
 */
public class KeySpecGenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeySpecGenerationException(String message) {
        super(message);
    }

    public KeySpecGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
