/*
 * Checked error for a bad GPIO expression; the tokenizer puts the source and a caret in its
 * message and wraps reader IOExceptions as the cause.
 */
package com.albenex.pss.ivr.gpio;

public class InvalidGpioExpressionException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidGpioExpressionException(String message) {
        super(message);
    }

    public InvalidGpioExpressionException(String message, Throwable cause) {
        super(message, cause);
    }
}
