/*
 * Base for factories that build one channel's message dispatcher; create may throw any checked
 * exception.
 */
package com.albenex.pss.manager.logic.notification;

public abstract class AbstractNotificationMessageDispatcherFactory {

    public abstract NotificationMessageDispatcher create() throws Exception;
}
