/*
 * Contract for listing who should receive a notification for a given event.
 */
package com.albenex.pss.manager.logic.notification;

import java.util.List;

public interface NotificationRecipientProvider<T extends AbstractNotificationEvent> {
    List<NotificationRecipient> getRecipients(T event);
}
