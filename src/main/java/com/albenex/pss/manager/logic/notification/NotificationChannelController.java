/*
 * Contract for asking whether a given notification channel is currently switched on.
 */
package com.albenex.pss.manager.logic.notification;

public interface NotificationChannelController {
    boolean isChannelEnabled(NotificationChannelType channelType);
}
