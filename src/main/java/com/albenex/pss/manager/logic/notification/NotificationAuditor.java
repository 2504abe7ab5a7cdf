/*
 * Contract for recording the outcome of one delivery attempt to one recipient address, called
 * after dispatch succeeds or fails.
 */
package com.albenex.pss.manager.logic.notification;

public interface NotificationAuditor {

    void recordSuccess(NotificationEventType eventType, NotificationRecipient recipient, NotificationRecipientAddress<?> address);

    void recordFailure(NotificationEventType eventType, NotificationRecipient recipient, NotificationRecipientAddress<?> address);
}
