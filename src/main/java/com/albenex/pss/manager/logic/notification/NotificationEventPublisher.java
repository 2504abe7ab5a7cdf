/*
 * Contract for publishing a typed notification event; publishing may fail with
 * NotificationException.
 */
package com.albenex.pss.manager.logic.notification;

public interface NotificationEventPublisher<T extends AbstractNotificationEvent> {
    void publish(T event) throws NotificationException;
}
