package com.albenex.pss.manager.logic.notification.reports;

/**
 * Thrown when a report notification cannot be rendered or sent.
 */
public class ReportNotificationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReportNotificationException(String message) {
        super(message);
    }

    public ReportNotificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
