/*
 * One channel plus an address of whatever type that channel uses.
 */
package com.albenex.pss.manager.logic.notification;

public record NotificationRecipientAddress<T>(
        NotificationChannelType channel,
        T address
) {
}
