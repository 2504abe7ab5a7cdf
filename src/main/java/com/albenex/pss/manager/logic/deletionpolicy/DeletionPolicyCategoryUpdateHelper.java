package com.albenex.pss.manager.logic.deletionpolicy;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the category parts of the deletion policy in line with the custom fields: the incident and
 * media category restrictions are keyed by custom field name (and, for the value specific ones, by
 * the field's list value). Entries for fields that no longer exist, and for list values a field no
 * longer offers, are dropped, and the policy is saved when anything was dropped.
 */
public class DeletionPolicyCategoryUpdateHelper {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;

    public DeletionPolicyCategoryUpdateHelper(Logic logic) {
        this.logic = logic;
    }

    public void checkPolicyAndUpdateAgainstCustomFields() {
        DeletionPolicy policy = logic.settingsLogic().getSettings().getDeletionPolicy().clonePolicy();
        Map<String, CustomField> incidentFields = fieldsByName(CustomFieldFamily.INCIDENT_ALL);
        Map<String, CustomField> mediaFields = fieldsByName(CustomFieldFamily.MEDIA);

        boolean changed = prune(policy.getIncidentCategoryDefaultDeletionPolicies(), policy.getIncidentCategorySpecificDeletionPolicies(), incidentFields);
        changed |= prune(policy.getMediaCategoryDefaultDeletionPolicies(), policy.getMediaCategorySpecificDeletionPolicies(), mediaFields);

        if (changed) {
            LOG.info("Deletion policy categories updated to match the custom fields");
            logic.settingsLogic().updateSettings(settings ->
                    settings.updateDeletionPolicy(policy, settings.getIncidentRetentionScheduledReport()), AuditSession.SYSTEM);
        }
    }

    private Map<String, CustomField> fieldsByName(CustomFieldFamily family) {
        Map<String, CustomField> result = new HashMap<>();
        for (CustomField field : logic.customFieldsLogic().getCustomFields(family, false)) {
            result.put(field.getName(), field);
        }
        return result;
    }

    /**
     * Drops the entries of unknown fields from both maps, and the unknown values of list fields
     * from the value specific map. Returns whether anything was dropped.
     */
    private static <R> boolean prune(Map<String, R> defaults, Map<String, Map<String, R>> specific, Map<String, CustomField> fields) {
        boolean changed = false;
        if (defaults != null) {
            changed = defaults.keySet().removeIf(name -> !fields.containsKey(name));
        }
        if (specific != null) {
            changed |= specific.keySet().removeIf(name -> !fields.containsKey(name));
            for (Map.Entry<String, Map<String, R>> entry : specific.entrySet()) {
                List<String> values = fields.get(entry.getKey()).getListValues();
                if (values != null && !values.isEmpty() && entry.getValue() != null) {
                    changed |= entry.getValue().keySet().removeIf(value -> !values.contains(value));
                }
            }
        }
        return changed;
    }
}
