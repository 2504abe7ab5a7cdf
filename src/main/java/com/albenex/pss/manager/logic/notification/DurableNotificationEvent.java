/*
 * Wraps an event under the same event type and tags the wrapper with a random UUID when it is
 * constructed.
 */
package com.albenex.pss.manager.logic.notification;

import java.util.UUID;

public class DurableNotificationEvent<T extends AbstractNotificationEvent> extends AbstractNotificationEvent {

    private final T event;
    private final UUID eventId = UUID.randomUUID();

    public DurableNotificationEvent(T event) {
        super(event.getType());
        this.event = event;
    }
}
