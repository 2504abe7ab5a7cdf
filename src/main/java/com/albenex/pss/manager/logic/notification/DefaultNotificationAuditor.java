/*
 * Writes one audit entry per notification delivery attempt, under the system session, with the
 * recipient's audit user as the affected user or group. Both methods pass the same arguments
 * except the success flag, which AuditParamsResolver turns into a sent or failed template for the
 * address's channel. The event type, username and channel contact (null for push) follow as
 * template parameters.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.logic.audit.AuditLogic;

import org.springframework.stereotype.Component;

@Component
public class DefaultNotificationAuditor implements NotificationAuditor {

    private final AuditLogic auditLogic;
    private final AuditParamsResolver auditParamsResolver;

    public DefaultNotificationAuditor(AuditLogic auditLogic, AuditParamsResolver auditParamsResolver) {
        this.auditLogic = auditLogic;
        this.auditParamsResolver = auditParamsResolver;
    }

    @Override
    public void recordSuccess(NotificationEventType notificationEventType, NotificationRecipient recipient, NotificationRecipientAddress<?> address) {
        // Example: a successful SMS logs NOTIFICATION_SENT_SMS with the event type, the user's
        // username and their mobile number.
        auditLogic.logAudit(AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(recipient.auditUser()),
                auditParamsResolver.resolveAuditTemplateType(address.channel(), true),
                notificationEventType,
                recipient.user().getUsername(),
                auditParamsResolver.resolveUserContact(address.channel(), recipient.user()));
    }

    @Override
    public void recordFailure(NotificationEventType notificationEventType, NotificationRecipient recipient, NotificationRecipientAddress<?> address) {
        // Same as recordSuccess but with success false, so a failed email logs
        // NOTIFICATION_FAILED_EMAIL.
        auditLogic.logAudit(AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(recipient.auditUser()),
                auditParamsResolver.resolveAuditTemplateType(address.channel(), false),
                notificationEventType,
                recipient.user().getUsername(),
                auditParamsResolver.resolveUserContact(address.channel(), recipient.user()));
    }
}
