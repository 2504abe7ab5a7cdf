/*
 * Audits push notification outcomes: successes are not recorded, and a failure writes one audit
 * entry under the system session naming the recipient's audit user, the HTTP notification-failed
 * template and the event type.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.AuditLogic;

import org.springframework.stereotype.Component;

@Component
public class PushNotificationAuditor implements NotificationAuditor {

    private final AuditLogic auditLogic;

    public PushNotificationAuditor(AuditLogic auditLogic) {
        this.auditLogic = auditLogic;
    }

    @Override
    public void recordSuccess(NotificationEventType notificationEventType, NotificationRecipient recipient, NotificationRecipientAddress<?> notificationRecipientAddress) {
        // NO-OP
    }

    @Override
    public void recordFailure(NotificationEventType notificationEventType, NotificationRecipient recipient, NotificationRecipientAddress<?> notificationRecipientAddress) {
        // The recipient must be non-null, since its auditUser() is read to set the affected user;
        // the address argument is not used in the entry.
        auditLogic.logAudit(AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(recipient.auditUser()),
                AuditTemplateType.NOTIFICATION_FAILED_HTTP, notificationEventType);
    }
}
