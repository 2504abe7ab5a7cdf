package com.albenex.pss.manager.logic.ccvault.exception;

/**
 * A cloud service request that got no answer in time.
 */
public class RequestTimedOutException extends HttpException implements WithBackoff {
    private static final long serialVersionUID = 1L;

    public RequestTimedOutException(String message, int statusCode) {
        super(message, statusCode);
    }
}
