package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.monitor.DeletionThreadFailWarning;
import com.albenex.pss.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the incident part of the deletion policy: finds the incidents the policy's configuration
 * deletes now (through the finder IncidentFindForAutoDeleteFactory picks) and deletes them in
 * batches. Like the export deletion, a failing incident is skipped for the rest of the run, the
 * first failure becomes the returned warning, and the run gives up after MAX_FAILURES failures.
 */
class IncidentAutoDeletionDelegate {
    private static final Log LOG = Log.makeLog();

    static final int LIMIT = 500;
    static final int MAX_FAILURES = 200;
    static final String DELETION_REASON = "Deleted by the incident deletion policy";

    private final IncidentLogic incidentLogic;

    IncidentAutoDeletionDelegate(IncidentLogic incidentLogic) {
        this.incidentLogic = incidentLogic;
    }

    /** Null when nothing failed (or incidents are never deleted automatically). */
    DeletionThreadFailWarning applyIncidentDeletionPolicy(DeletionPolicy policy, AuditSession auditSession) {
        if (!policy.getAutoDeleteIncidents()) {
            return null;
        }
        var logic = incidentLogic.getLogic();
        IncidentDeletionFinder finder = new IncidentFindForAutoDeleteFactory(logic.getServerBundle())
                .getFindMethod(policy.getIncidentRetentionConfigurationType());
        CustomFieldSet fieldSet = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);

        Set<Long> failedIds = new HashSet<>();
        DeletionThreadFailWarning warning = null;
        List<IncidentSummary> found;
        do {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                var params = new IncidentFindForAutoDeleteFactory.FindDeleteParams(ctxt, fieldSet, LIMIT, null, false, 0,
                        Collections.emptyList());
                found = finder.findIncidentsToDelete(policy, params);
            }
            int deleted = 0;
            for (IncidentSummary incident : found) {
                if (failedIds.contains(incident.id)) {
                    continue;
                }
                try {
                    incidentLogic.deleteIncidents(List.of(incident.id), Collections.emptyMap(), auditSession, DELETION_REASON);
                    deleted++;
                } catch (Throwable t) {
                    LOG.error(t, "Error deleting incident %s", incident.signature);
                    if (warning == null) {
                        warning = DeletionThreadFailWarning.create(t, logic,
                                UiBundle.Key.FileDeletionFailureUnexpected.addArgs(t.getMessage()));
                    }
                    failedIds.add(incident.id);
                    if (failedIds.size() >= MAX_FAILURES) {
                        LOG.error("Apply incident deletion policy abandoned; > %s errors", MAX_FAILURES);
                        return warning;
                    }
                }
            }
            if (deleted > 0) {
                LOG.info("Deleted %s incidents by the deletion policy", deleted);
            }
            // A full batch with some progress may have more behind it; a batch of only failures
            // would come back the same.
            if (deleted == 0) {
                break;
            }
        } while (found.size() >= LIMIT);
        return warning;
    }
}
