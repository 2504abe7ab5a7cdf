/*
 * Pairs a user or group and its audit identity with any number of channel addresses to reach it
 * on.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

public record NotificationRecipient(
        PssUserOrGroup user,
        AuditUser auditUser,
        NotificationRecipientAddress<?>... addresses) {
}
