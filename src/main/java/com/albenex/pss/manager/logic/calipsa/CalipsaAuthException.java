/*
 * A CalipsaException that puts the refused request's HTTP status code into its message and keeps
 * it for callers to read back.
 */
package com.albenex.pss.manager.logic.calipsa;

/**
 * The Calipsa service refused the credentials (HTTP 401 or 403).
 */
public class CalipsaAuthException extends CalipsaException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public CalipsaAuthException(int statusCode) {
        super("Not authorised (" + statusCode + ")");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
