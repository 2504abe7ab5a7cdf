/*
 * Accepts any notification event through a single generic entry point.
 */
package com.albenex.pss.manager.logic.notification;

public interface NotificationEventBus {
    <T extends AbstractNotificationEvent> void putEvent(T event);
}
