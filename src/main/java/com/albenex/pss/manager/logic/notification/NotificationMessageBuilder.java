/*
 * Fluent builder contract: set the event, recipient and one recipient address, then build()
 * produces the NotificationMessage or throws NotificationException.
 */
package com.albenex.pss.manager.logic.notification;

public interface NotificationMessageBuilder<T extends AbstractNotificationEvent> {

    NotificationMessageBuilder<T> withEvent(T event);

    NotificationMessageBuilder<T> withRecipient(NotificationRecipient recipient);

    NotificationMessageBuilder<T> withRecipientAddress(NotificationRecipientAddress<?> contactAddress);

    NotificationMessage build() throws NotificationException;
}
