/*
 * Maps a notification channel to the audit details for one delivery attempt: the audit template
 * for a sent or failed message, and the user contact shown in the entry.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import org.springframework.stereotype.Component;

@Component
public class AuditParamsResolver {

    /**
     * The switch covers every channel, and PUSH maps to the HTTP templates. For example, (PUSH,
     * false) gives NOTIFICATION_FAILED_HTTP and (EMAIL, true) gives NOTIFICATION_SENT_EMAIL.
     */
    public AuditTemplateType resolveAuditTemplateType(NotificationChannelType channelType, boolean success) {
        return switch (channelType) {
            case EMAIL ->
                    success
                            ? AuditTemplateType.NOTIFICATION_SENT_EMAIL
                            : AuditTemplateType.NOTIFICATION_FAILED_EMAIL;
            case SMS ->
                    success
                            ? AuditTemplateType.NOTIFICATION_SENT_SMS
                            : AuditTemplateType.NOTIFICATION_FAILED_SMS;
            case PUSH ->
                    success
                            ? AuditTemplateType.NOTIFICATION_SENT_HTTP
                            : AuditTemplateType.NOTIFICATION_FAILED_HTTP;
        };
    }

    /**
     * Returns the email for EMAIL, the mobile number for SMS and null for PUSH; user is
     * dereferenced for EMAIL and SMS, so it must not be null there.
     */
    public String resolveUserContact(NotificationChannelType channelType, PssUserOrGroup user) {
        return switch (channelType) {
            case EMAIL -> user.getEmail();
            case SMS -> user.getMobile();
            case PUSH -> null;
        };
    }
}
