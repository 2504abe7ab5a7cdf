package com.albenex.pss.manager.logic.notification;

/**
 * Thrown when a notification cannot be set up or sent; the cause tells which.
 */
public class NotificationException extends Exception {

    private static final long serialVersionUID = 1L;

    /** What kind of failure stopped the notification. */
    public enum NotificationFailureCause {
        INIT_FAILURE,
        SEND_ERROR,
        SERVER_ERROR
    }

    public final NotificationFailureCause failureCause;

    public NotificationException(String message, NotificationFailureCause failureCause) {
        super(message);
        this.failureCause = failureCause;
    }

    public NotificationException(String message, NotificationFailureCause failureCause, Throwable cause) {
        super(message, cause);
        this.failureCause = failureCause;
    }
}
