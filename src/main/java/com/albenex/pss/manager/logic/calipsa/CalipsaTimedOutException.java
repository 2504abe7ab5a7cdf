package com.albenex.pss.manager.logic.calipsa;

import com.albenex.pss.manager.logic.calipsa.dto.CalipsaExceptionDto;

/**
 * The Calipsa service did not answer in time, was busy or rate limited; the request may be tried
 * again later.
 */
public class CalipsaTimedOutException extends CalipsaException {

    private static final long serialVersionUID = 1L;

    public CalipsaTimedOutException(String message, Throwable cause) {
        super(message, cause);
    }

    public CalipsaTimedOutException(CalipsaExceptionDto error) {
        super(error);
    }
}
