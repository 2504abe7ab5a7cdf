package com.albenex.pss.manager.logic.notification;

/**
 * A channel notifications are sent through (e-mail, SMS, HTTP).
 */
public interface MessageService {

    void send(NotificationMessage message) throws NotificationException;

    /** Sets the channel up; false if it is not configured and so not in use. */
    boolean initialise() throws NotificationException;

    void shutdown();
}
