package com.albenex.pss.manager.logic.calipsa;

/**
 * The Calipsa service does not know what was asked for (HTTP 404).
 */
public class CalipsaNotFoundException extends CalipsaException {

    private static final long serialVersionUID = 1L;

    public CalipsaNotFoundException(String message) {
        super(message);
    }
}
