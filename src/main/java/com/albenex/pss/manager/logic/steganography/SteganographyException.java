package com.albenex.pss.manager.logic.steganography;

/**
 * Steganography could not be set up or performed.
 */
public class SteganographyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SteganographyException(String message) {
        super(message);
    }

    public SteganographyException(Throwable cause) {
        super(cause);
    }
}
