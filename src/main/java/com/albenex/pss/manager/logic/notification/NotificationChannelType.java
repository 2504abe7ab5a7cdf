/*
 * The three delivery channels, used as keys by the channel-based factory tables.
 */
package com.albenex.pss.manager.logic.notification;

public enum NotificationChannelType {
    EMAIL, SMS, PUSH
}
