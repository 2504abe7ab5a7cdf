/*
 * Applies a security change to one incident: the restricted flag, owner, added shares and removed
 * shares. All four are applied and audited inside one persistence context, and each reports
 * whether it changed anything. A listener that updates notification counts is registered to run on
 * commit, and a replication notice is sent after the context is closed, only when some step made a
 * change. Null arguments mean that part is left unchanged.
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ShareDetails;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentShareReasonAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.function.Supplier;

public class IncidentSecurityEditor {

    /**
     * Text of an empty JSON array; share-reason fields whose text equals it contribute nothing to
     * the audit.
     */
    private static final String EMPTY_ARRAY_JSON = "[]";
    private final Supplier<PssHibernateThreadContext> contextSupplier;
    private final AuditLogger auditLogger;
    private final PssServerListenerSet listeners;
    private final ReplicationLogic replicationLogic;

    public IncidentSecurityEditor(Supplier<PssHibernateThreadContext> contextSupplier, AuditLogger auditLogger,
            PssServerListenerSet listeners, ReplicationLogic replicationLogic) {
        this.contextSupplier = contextSupplier;
        this.auditLogger = auditLogger;
        this.listeners = listeners;
        this.replicationLogic = replicationLogic;
    }

    public void update(Incident incident, Boolean restrict, PssUserOrGroup owner, Collection<PssUserOrGroup> addShares,
            Collection<PssUserOrGroup> removeShares, AuditSession auditSession, IncidentShareReasonAdto shareReasons) {
        boolean triggerReplication = false;
        // Captured before updateOwner changes the owner, so the listener sees both the old and the
        // new owner.
        PssUserOrGroup previousOwner = incident.getOwner();
        try (PssHibernateThreadContext context = contextSupplier.get()) {
            // Compound assignment always evaluates the right side, so every step runs even after
            // an earlier one reports a change.
            triggerReplication |= updateRestricted(restrict, incident, auditSession);
            triggerReplication |= updateOwner(owner, previousOwner, incident, auditSession, context);
            triggerReplication |= addShares(addShares, shareReasons, incident, auditSession, context);
            triggerReplication |= removeShares(removeShares, incident, auditSession, context);

            // The listener receives the requested owner and share lists, including entries that
            // caused no change.
            context.onCommit(() ->
                    listeners.fireUpdateIncidentNotificationCount(incident, owner, previousOwner,
                                    addShares, removeShares, false)
            );
            context.commit();
        }
        // Runs after the try block, so replication is triggered only once the context has
        // committed and closed.
        if (triggerReplication) {
            replicationLogic.recordNotifyableChangeAndNotifyVault();
        }
    }

    private boolean updateRestricted(Boolean restrict, Incident incident, AuditSession auditSession) {
        // Null means no change was requested; asking for the current value also changes nothing
        // and logs no audit entry.
        if (restrict == null || restrict == incident.isRestricted()) {
            return false;
        }

        AuditTemplateType templateType =
                restrict ? AuditTemplateType.INCIDENT_RESTRICT : AuditTemplateType.INCIDENT_UNRESTRICT;

        auditLogger.log(createAuditEntryBuilder(auditSession, incident), templateType);
        incident.setRestricted(restrict);

        return true;
    }

    private boolean updateOwner(PssUserOrGroup owner, PssUserOrGroup previousOwner, Incident incident,
            AuditSession auditSession, PssHibernateThreadContext context) {
        // The audit entry names the new owner as the affected user, looked up or created as an
        // audit user.
        if (owner == null || owner.equals(previousOwner)) {
            return false;
        }

        auditLogger.log(createAuditEntryBuilder(auditSession, incident)
                        .withAffectedUserOrGroup(context.db.auditUsers.findOrCreate(owner, null)),
                AuditTemplateType.INCIDENT_CHANGE_OWNER, owner);

        incident.setOwner(owner);
        incident.setLastOwnerChangeTime(DateUtil.getNow());

        return true;
    }

    private boolean addShares(Collection<PssUserOrGroup> addShares, IncidentShareReasonAdto shareReasons,
            Incident incident, AuditSession auditSession, PssHibernateThreadContext context) {
        if (addShares == null) {
            return false;
        }

        // Reasons are gathered once and attached to each new share's audit entry; for example, a
        // field "Case" with text "123" gives " Reasons: Case:123".
        StringBuilder reasons = new StringBuilder();
        if (shareReasons != null) {
            shareReasons.fieldValues.stream().filter(a -> a.value != null)
            .forEach(a -> reasons.append(getCustomFieldAuditValue(a)));
        }
        if (!reasons.isEmpty()) {
            reasons.insert(0, " Reasons:");
        }

        boolean updated = false;
        for (PssUserOrGroup newUser : addShares) {
            // put replaces the details of an existing share with a fresh timestamp, but only a
            // share that did not exist before returns null and is audited.
            if (incident.getShares().put(newUser, new ShareDetails(DateUtil.getNow())) == null) {
                auditLogger.log(createAuditEntryBuilder(auditSession, incident)
                                .withAffectedUserOrGroup(getAuditUser(context, newUser)),
                        AuditTemplateType.INCIDENT_ADD_SHARE, newUser, reasons);

                updated = true;
            }
        }
        return updated;
    }

    private boolean removeShares(Collection<PssUserOrGroup> removeShares, Incident incident, AuditSession auditSession,
            PssHibernateThreadContext context) {
        if (removeShares == null) {
            return false;
        }

        boolean updated = false;
        for (PssUserOrGroup oldUser : removeShares) {
            // Only users that actually held a share are audited, so removing an unknown user
            // changes nothing.
            if (incident.getShares().remove(oldUser) != null) {
                auditLogger.log(createAuditEntryBuilder(auditSession, incident)
                                .withAffectedUserOrGroup(getAuditUser(context, oldUser)),
                        AuditTemplateType.INCIDENT_REMOVE_SHARE, oldUser);

                updated = true;
            }
        }
        return updated;
    }

    private AuditEntryBuilder createAuditEntryBuilder(AuditSession auditSession, Incident incident) {
        return new AuditEntryBuilder().withAuditSession(auditSession).withAffectedIncident(incident);
    }

    private AuditUser getAuditUser(PssHibernateThreadContext context, PssUserOrGroup user) {
        return context.db.auditUsers.findOrCreate(user, null);
    }

    /**
     * Joins the set parts of the value without separators, under a leading " name:" label; a false
     * or null bool is omitted, and a timestamp is written in ISO offset form in the system time
     * zone. The result is empty when nothing is set.
     */
    private String getCustomFieldAuditValue(CustomFieldAdto customField) {
        StringBuilder customFieldAuditValue = new StringBuilder();
        if (customField.value != null) {
            if (customField.value.text != null && (!customField.value.text.equals(EMPTY_ARRAY_JSON))) {
                customFieldAuditValue.append(customField.value.text);
            }
            if (ObjectUtil.isTrue(customField.value.bool)) {
                customFieldAuditValue.append(customField.value.bool);
            }
            if (customField.value.date != null) {
                customFieldAuditValue.append(customField.value.date);
            }
            if (customField.value.timestamp != null) {
                customFieldAuditValue.append(customField.value.timestamp.toInstant().atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            }
        }

        if (!customFieldAuditValue.isEmpty()) {
            customFieldAuditValue.insert(0, " " + customField.displayName + ":");
        }

        return customFieldAuditValue.toString();
    }

}
