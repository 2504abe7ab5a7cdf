package com.albenex.pss.manager.logic.calipsa;

/**
 * The Calipsa service could not be connected to.
 */
public class CalipsaConnectException extends CalipsaException {

    private static final long serialVersionUID = 1L;

    public CalipsaConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
