/*
 * Contract for a channel sender that reports whether it is enabled and delivers a built message.
 */
package com.albenex.pss.manager.logic.notification;

public interface NotificationMessageDispatcher {
    boolean isEnabled();

    void dispatch(NotificationMessage message) throws NotificationException;
}
