/*
 * Event bus component whose putEvent discards every event, so published events are neither stored
 * nor forwarded.
 */
package com.albenex.pss.manager.logic.notification;

import org.springframework.stereotype.Component;

@Component
public class DummyNotificationEventBus implements NotificationEventBus {
    @Override
    public <T extends AbstractNotificationEvent> void putEvent(T event) {

    }
}
