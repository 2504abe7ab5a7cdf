/*
 * Shared base for per-channel message builders. The fluent with-methods store the event, recipient
 * and address in fields and return this, so calls can be chained before a subclass builds the
 * message. createSystemName gives subclasses a display name for the sending system.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.StringUtil;

public abstract class AbstractNotificationMessageBuilder<T extends AbstractNotificationEvent> implements NotificationMessageBuilder<T> {

    protected final InitSettings initSettings;
    /**
     * These three fields are mutable and are set only by the with-methods, so all three must be
     * set before a subclass reads them to build a message.
     */
    protected T event;
    protected NotificationRecipient recipient;
    protected NotificationRecipientAddress<?> recipientAddress;

    protected AbstractNotificationMessageBuilder(InitSettings initSettings) {
        this.initSettings = initSettings;
    }

    @Override
    public NotificationMessageBuilder<T> withEvent(T event) {
        this.event = event;
        return this;
    }

    @Override
    public NotificationMessageBuilder<T> withRecipient(NotificationRecipient recipient) {
        this.recipient = recipient;
        return this;
    }

    @Override
    public NotificationMessageBuilder<T> withRecipientAddress(NotificationRecipientAddress<?> recipientAddress) {
        this.recipientAddress = recipientAddress;
        return this;
    }

    protected String createSystemName() {
        if (!StringUtil.isEmpty(initSettings.getNotificationSystemName())) {
            return initSettings.getNotificationSystemName();
        } else if (!StringUtil.isEmpty(initSettings.getWebserverListenHost())) {
            return initSettings.getWebserverListenHost();
        } else {
            return Brand.getProductName();
        }
    }
}
