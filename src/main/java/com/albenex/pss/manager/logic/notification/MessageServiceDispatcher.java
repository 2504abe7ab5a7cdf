/*
 * Adapts a MessageService to the dispatcher interface, with a fixed enabled flag and an optional
 * callback run after each successful send.
 */
package com.albenex.pss.manager.logic.notification;

public class MessageServiceDispatcher implements NotificationMessageDispatcher {
    private final MessageService messageService;
    private final boolean enabled;
    private final Runnable onSuccess;

    public MessageServiceDispatcher(MessageService messageService, boolean enabled, Runnable onSuccess) {
        this.messageService = messageService;
        this.enabled = enabled;
        this.onSuccess = onSuccess;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void dispatch(NotificationMessage message) throws NotificationException {
        // When disabled, dispatch returns without sending or running the callback. If send throws,
        // the callback is skipped and the exception reaches the caller.
        if (enabled) {
            messageService.send(message);
            if (onSuccess != null) onSuccess.run();
        }
    }
}
