/*
 * Callback contract for code that reacts to notification events of one type.
 */
package com.albenex.pss.manager.logic.notification;

public interface NotificationEventListener<T extends AbstractNotificationEvent> {
    void handleEvent(T event);
}
