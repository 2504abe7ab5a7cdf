/*
 * Contract for handling one notification event type, allowed to fail with NotificationException.
 */
package com.albenex.pss.manager.logic.notification;

public interface NotificationEventProcessor<T extends AbstractNotificationEvent> {
    void process(T event) throws NotificationException;
}
