/*
 * Message service that does nothing: send discards the message, initialise reports false, and
 * shutdown does nothing.
 */
package com.albenex.pss.manager.logic.notification;

public class DummyMessageService implements MessageService {

    @Override
    public void send(NotificationMessage message) throws NotificationException {

    }

    @Override
    public boolean initialise() throws NotificationException {
        return false;
    }

    @Override
    public void shutdown() {

    }
}
