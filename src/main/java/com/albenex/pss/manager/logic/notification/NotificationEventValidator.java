/*
 * Contract for checking an event before use; a problem is reported by throwing
 * NotificationException.
 */
package com.albenex.pss.manager.logic.notification;

public interface NotificationEventValidator<T extends AbstractNotificationEvent> {
    void validate(T event) throws NotificationException;
}
