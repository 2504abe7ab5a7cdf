package com.albenex.pss.manager.logic.calipsa;

import com.albenex.pss.manager.logic.calipsa.dto.CalipsaExceptionDto;

/**
 * A request to the Calipsa service failed; carries the service's error when it sent one.
 */
public class CalipsaException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient CalipsaExceptionDto error;

    public CalipsaException(String message, Throwable cause) {
        super(message, cause);
        this.error = null;
    }

    public CalipsaException(String message) {
        super(message);
        this.error = null;
    }

    public CalipsaException(CalipsaExceptionDto error) {
        super(error != null ? error.toString() : "Calipsa error");
        this.error = error;
    }

    /**
     * The error the service sent, or null.
     */
    public CalipsaExceptionDto getError() {
        return error;
    }
}
