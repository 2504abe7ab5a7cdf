/*
 * Checked exception carrying the message of an export failure and, optionally, its underlying
 * cause.
 */
package com.albenex.pss.manager.export;

/**
 * A failure while running an export.
 */
public class ExportException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExportException(String message) {
        super(message);
    }

    public ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
