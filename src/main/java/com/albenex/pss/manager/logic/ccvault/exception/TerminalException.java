package com.albenex.pss.manager.logic.ccvault.exception;

/**
 * A cloud service failure that retrying will not cure.
 */
public class TerminalException extends HttpException {
    private static final long serialVersionUID = 1L;

    public TerminalException(String message, int statusCode) {
        super(message, statusCode);
    }
}
