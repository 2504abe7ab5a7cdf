/*
 * Carries the incident deletion policy, with Swagger @Schema descriptions on the class and each
 * field for the generated API docs. Beyond the configuration type, retention period and two flags,
 * it holds category data: the chosen category field, per-category maps from a value to its
 * restriction, defaults, and display names for categories and their values. The string and map
 * fields start as empty values, so a new instance reads them without null checks, while
 * configurationType and incidentRetentionPeriod start null. toString, equals and hashCode each
 * cover all nine fields.
 */
package com.albenex.pss.manager.webserver.api.dto.deletionpolicy;

import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Data Transfer Object for Incident Deletion Policy Configuration
 */
@Schema(description = "Configuration for incident deletion policies including retention periods and category-specific rules.")
public class IncidentDeletionPolicyAdto {
    @Schema(description = "The type of configuration used for the deletion policy.")
    public IncidentDeletionPolicy.ConfigurationType configurationType;
    @Schema(description = "Selected category field name for incident filtering. May be empty if not using category-based configuration.")
    public String selectedIncidentCategoryFieldName = "";
    @Schema(description = "Maps category (name) to a list of value->restriction sets.")
    public LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> incidentCategorySpecificDeletionPolicies = new LinkedHashMap<>();
    @Schema(description = "Default deletion restrictions applied when a category field has a blank value.")
    public Map<String, IncidentDeleteRestriction> incidentCategoryDefaultDeletionPolicies = new HashMap<>();
    @Schema(description = "Maps custom field names (UIDs) to their display names for category selection.")
    public Map<String, String> categoryDisplayNames = new HashMap<>();
    @Schema(description = "Display name overrides for individual possible values of categories.")
    public Map<String, Map<String, String>> categoryValueDisplayNames = new HashMap<>();
    @Schema(description = "Retention period for incident auto-deletion.")
    public IncidentDeleteRestriction incidentRetentionPeriod;
    @Schema(description = "If true, the retention period is determined by the custom incident auto-delete field.")
    public boolean incidentRetentionDefinedByAutoDeleteField;
    @Schema(description = "If true, users will be notified when their incidents are approaching deletion.")
    public boolean notifyWhenIncidentsNearDeletion;

    @Override
    public String toString() {
        return "IncidentDeletionPolicyAdto{" +
                "configurationType=" + configurationType +
                ", selectedIncidentCategoryFieldName='" + selectedIncidentCategoryFieldName + '\'' +
                ", incidentCategorySpecificDeletionPolicies=" + incidentCategorySpecificDeletionPolicies +
                ", incidentCategoryDefaultDeletionPolicies=" + incidentCategoryDefaultDeletionPolicies +
                ", categoryDisplayNames=" + categoryDisplayNames +
                ", categoryValueDisplayNames=" + categoryValueDisplayNames +
                ", incidentRetentionPeriod=" + incidentRetentionPeriod +
                ", incidentRetentionDefinedByAutoDeleteField=" + incidentRetentionDefinedByAutoDeleteField +
                ", notifyWhenIncidentsNearDeletion=" + notifyWhenIncidentsNearDeletion +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IncidentDeletionPolicyAdto that)) {
            return false;
        }
        // Primitives are checked first, then the enum by identity, then the other fields with
        // null-tolerant Objects.equals. Example: two instances whose specific-policy maps hold
        // categories A then B, and B then A, are equal.
        return incidentRetentionDefinedByAutoDeleteField == that.incidentRetentionDefinedByAutoDeleteField &&
               notifyWhenIncidentsNearDeletion == that.notifyWhenIncidentsNearDeletion &&
               configurationType == that.configurationType && Objects.equals(selectedIncidentCategoryFieldName, that.selectedIncidentCategoryFieldName) &&
               Objects.equals(incidentCategorySpecificDeletionPolicies, that.incidentCategorySpecificDeletionPolicies) &&
               Objects.equals(incidentCategoryDefaultDeletionPolicies, that.incidentCategoryDefaultDeletionPolicies) &&
               Objects.equals(categoryDisplayNames, that.categoryDisplayNames) &&
               Objects.equals(categoryValueDisplayNames, that.categoryValueDisplayNames) &&
               Objects.equals(incidentRetentionPeriod, that.incidentRetentionPeriod);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares; a map hash code is the sum of its
        // entry hashes, so insertion order does not change the result.
        return Objects.hash(configurationType, selectedIncidentCategoryFieldName, incidentCategorySpecificDeletionPolicies, incidentCategoryDefaultDeletionPolicies, categoryDisplayNames, categoryValueDisplayNames, incidentRetentionPeriod, incidentRetentionDefinedByAutoDeleteField, notifyWhenIncidentsNearDeletion);
    }
}
