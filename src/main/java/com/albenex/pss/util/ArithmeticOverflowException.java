package com.albenex.pss.util;

/**
 * Thrown when a value is too large for the type it must be held in.
 */
public class ArithmeticOverflowException extends ArithmeticException {

    private static final long serialVersionUID = 1L;

    public ArithmeticOverflowException(String message) {
        super(message);
    }
}
