/*
 * Base for notification events: holds the event type fixed at construction, which the event's
 * wrappers, processor and auditors read through getType.
 */
package com.albenex.pss.manager.logic.notification;

public abstract class AbstractNotificationEvent {

    private final NotificationEventType type;

    protected AbstractNotificationEvent(NotificationEventType type) {
        this.type = type;
    }

    public NotificationEventType getType() {
        return type;
    }
}
