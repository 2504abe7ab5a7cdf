package com.albenex.pss.manager.logic.ccvault.exception;

/**
 * A failed HTTP exchange with a cloud service, with the HTTP status code it ended with.
 */
public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public HttpException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public HttpException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
