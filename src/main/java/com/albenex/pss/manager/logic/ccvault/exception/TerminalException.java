package com.albenex.pss.manager.logic.ccvault.exception;

/**
 * A cloud service failure that retrying will not cure.
 */
public class TerminalException extends HttpException {
    private static final long serialVersionUID = 1L;

    public TerminalException(String message, int statusCode) {
        super(message, statusCode);
    }

    /** A failure with no HTTP response; reported with status 500, as the other local failures are. */
    public TerminalException(String message, Throwable cause) {
        super(message, 500, cause);
    }
}
