/*
 * Carries the deletion policy between the stored settings and the Web API, in both directions. The
 * reading constructor copies each value from Settings and its DeletionPolicy into four section
 * objects. These start as empty instances, so the constructor can assign into them directly.
 * toDeletionPolicy goes the other way and builds a fresh DeletionPolicy from whichever sections
 * the request holds. Both directions pass the category maps through copy or a new HashMap, so the
 * DTO and the policy never hold the same map. The custom field label and the forecast fields are
 * not set by the constructor and are never read back.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.AuditLogDeletionPolicyAdto;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.ExportDeletionPolicyAdto;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.IncidentDeletionPolicyAdto;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.MediaDeletionPolicyAdto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Web API JSON for the deletion policy settings: the rules for media, incidents, exports and the
 * audit log, and how long footage stays on the scheduled-deletion list. On reading, the server
 * also fills in the custom field labels (for the category rules) and a forecast of how many
 * incidents the advanced rules would delete now and within seven days.
 *
 * <p>In the media rules, the "removed from incident" and "delete requested" flags switch on the
 * keep periods that protect such footage, as in the stored policy.
 */
@Schema(description = "Deletion policy settings.")
public class DeletionPolicySettingsAdto extends BaseSettingsAdto {

    /**
     * Created up front so the constructor can fill it in place; if it is later set to null,
     * toDeletionPolicy skips it and keeps the defaults for media.
     */
    @Schema(description = "Rules for deleting media.")
    public MediaDeletionPolicyAdto media = new MediaDeletionPolicyAdto();

    @Schema(description = "Rules for deleting incidents.")
    public IncidentDeletionPolicyAdto incident = new IncidentDeletionPolicyAdto();

    @Schema(description = "Rules for deleting exports.")
    public ExportDeletionPolicyAdto export = new ExportDeletionPolicyAdto();

    @Schema(description = "Rules for deleting audit log entries.")
    public AuditLogDeletionPolicyAdto audit = new AuditLogDeletionPolicyAdto();

    /**
     * Read from Settings rather than from the DeletionPolicy, so toDeletionPolicy does not carry
     * it back; saving it needs a separate step.
     */
    @Schema(description = "Seconds footage stays listed as scheduled for deletion before it is deleted.")
    public int videosScheduledDeletedInSecs;

    /**
     * This field and the two forecast counts below are output only: neither method of this class
     * sets or reads them.
     */
    @Schema(description = "The computed field deciding when incidents are deleted under the advanced rules (read only).")
    public CustomFieldAdto autoDeleteIncidentsAutoDeleteField;

    @Schema(description = "Number of incidents the advanced rules would delete now (read only).")
    public int autoDeleteIncidentsForecast0;

    @Schema(description = "Number of incidents the advanced rules would delete within seven days (read only).")
    public int autoDeleteIncidentsForecast7;

    public DeletionPolicySettingsAdto() {
    }

    /**
     * settings.getDeletionPolicy() must not be null here, because its getters are called without a
     * check.
     */
    public DeletionPolicySettingsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);
        DeletionPolicy p = settings.getDeletionPolicy();
        videosScheduledDeletedInSecs = settings.getVideosScheduledDeletedInSecs();

        media.autoDeleteRecordingDate = p.getAutoDeleteRecordingDate();
        media.deletionPolicyKeepForSecsAfterRecord = p.getKeepForSecsAfterRecord();
        media.autoDeleteOffloadDate = p.getAutoDeleteOffloadDate();
        media.deletionPolicyKeepForSecsAfterDownload = p.getKeepForSecsAfterDownload();
        // The two protect flags are read with getAutoDeleteFootageRemovedFromIncident and
        // getWhetherToProtectFootageAfterDeletionRequest. They are written back with
        // setProtectFootageAfterRemovedFromIncident and
        // setWhetherToProtectFootageAfterDeletionRequest, so each getter and setter pair must stay
        // matched if either side is renamed.
        media.autoDeleteFootageRemovedFromIncident = p.getAutoDeleteFootageRemovedFromIncident();
        media.deletionPolicyKeepForSecsAfterRemovedFromIncident = p.getKeepForSecsAfterRemovedFromIncident();
        media.autoDeleteFootageDeleteRequested = p.getWhetherToProtectFootageAfterDeletionRequest();
        media.deletionPolicyKeepForSecsAfterDeleteRequested = p.getKeepForSecsAfterDeleteRequested();
        media.forceDeleteFootage = p.getForceDeleteFootage();
        media.forceDeleteSecsAfterRecord = p.getForceDeleteSecsAfterRecord();
        media.deletionPolicyKeepNonExportedFootage = p.getKeepNonExportedFootage();
        media.deletionPolicyKeepRecordingFootage = p.getKeepRecordingFootage();
        media.deletionPolicyEnableBookmarkedFootage = p.getEnableBookmarkedDeletionPolicy();
        media.deletionPolicyAutoDeleteBookmarkedFootage = p.getAutoDeleteBookmarkedFootage();
        media.deletionPolicyKeepBookmarkedForSecsAfterRecord = p.getKeepBookmarkedForSecsAfterRecord();
        media.enableCategoryProtections = p.isMediaUsingCategoryProtectionAutoDeletion();
        media.selectedCategory = p.getSelectedMediaCategory();
        // The inner per-field maps are copied as well, so editing the DTO cannot change the stored
        // policy; a null source gives an empty map.
        media.mediaCategorySpecificDeletionPolicies = copy(p.getMediaCategorySpecificDeletionPolicies());
        // A null default map is sent as an empty map, so on this path the client gets an object
        // and not null.
        media.mediaCategoryDefaultDeletionPolicies = p.getMediaCategoryDefaultDeletionPolicies() == null
                ? new HashMap<>() : new HashMap<>(p.getMediaCategoryDefaultDeletionPolicies());

        incident.configurationType = p.getIncidentRetentionConfigurationType();
        incident.selectedIncidentCategoryFieldName = p.getSelectedIncidentCategory();
        incident.incidentCategorySpecificDeletionPolicies = copy(p.getIncidentCategorySpecificDeletionPolicies());
        incident.incidentCategoryDefaultDeletionPolicies = p.getIncidentCategoryDefaultDeletionPolicies() == null
                ? new HashMap<>() : new HashMap<>(p.getIncidentCategoryDefaultDeletionPolicies());
        incident.incidentRetentionPeriod = p.getIncidentRetentionPeriod();
        // True only when a configuration type is set and the stored flag is true; for example, a
        // null type with the flag true gives false. The && stops before the flag getter when the
        // type is null. toDeletionPolicy does not write this value back.
        incident.incidentRetentionDefinedByAutoDeleteField = p.getIncidentRetentionConfigurationType() != null
                && p.getIncidentRetentionDefinedByAutoDeleteField();
        incident.notifyWhenIncidentsNearDeletion = p.getNotifyWhenIncidentsNearDeletion();

        export.deletionPolicyAutoDeleteExports = p.getAutoDeleteExports();
        export.deletionPolicyKeepExportsForSecs = p.getKeepExportsForSecs();

        audit.deletionPolicyAutoDeleteAuditLogs = p.getAutoDeleteAuditLogs();
        audit.deletionPolicyKeepAuditLogsForSecs = p.getKeepAuditLogsForSecs();
        audit.deletionPolicyAutoAnnualDeleteAuditLogs = p.getAutoAnnualDeleteAuditLogs();
        audit.deletionPolicyKeepAuditLogsForAtLeastYears = p.getKeepAuditLogsForAtLeastYears();
    }

    /**
     * The policy these settings describe, starting from the defaults for anything they leave
     * out. The labels and forecast are not part of the policy. A missing section keeps the
     * defaults for that section.
     */
    public DeletionPolicy toDeletionPolicy() {
        // Starts from a new DeletionPolicy, so anything the request leaves out keeps the policy's
        // default. That covers a null section, a null category map, a null configuration type and
        // a null retention period.
        DeletionPolicy p = new DeletionPolicy();
        if (media != null) {
            p.setAutoDeleteRecordingDate(media.autoDeleteRecordingDate);
            p.setKeepForSecsAfterRecord(media.deletionPolicyKeepForSecsAfterRecord);
            p.setAutoDeleteOffloadDate(media.autoDeleteOffloadDate);
            p.setKeepForSecsAfterDownload(media.deletionPolicyKeepForSecsAfterDownload);
            p.setProtectFootageAfterRemovedFromIncident(media.autoDeleteFootageRemovedFromIncident);
            p.setKeepForSecsAfterRemovedFromIncident(media.deletionPolicyKeepForSecsAfterRemovedFromIncident);
            p.setWhetherToProtectFootageAfterDeletionRequest(media.autoDeleteFootageDeleteRequested);
            p.setKeepForSecsAfterDeleteRequested(media.deletionPolicyKeepForSecsAfterDeleteRequested);
            p.setForceDeleteFootage(media.forceDeleteFootage);
            p.setForceDeleteSecsAfterRecord(media.forceDeleteSecsAfterRecord);
            p.setKeepNonExportedFootage(media.deletionPolicyKeepNonExportedFootage);
            p.setKeepRecordingFootage(media.deletionPolicyKeepRecordingFootage);
            p.setEnableBookmarkedDeletionPolicy(media.deletionPolicyEnableBookmarkedFootage);
            p.setAutoDeleteBookmarkedFootage(media.deletionPolicyAutoDeleteBookmarkedFootage);
            p.setKeepBookmarkedForSecsAfterRecord(media.deletionPolicyKeepBookmarkedForSecsAfterRecord);
            p.setMediaUsingCategoryBasedAutoDeletion(media.enableCategoryProtections);
            p.setSelectedMediaCategory(media.selectedCategory);
            // A null category map is skipped and the default is kept, while an empty map is stored
            // as empty; the two cases are not the same.
            if (media.mediaCategorySpecificDeletionPolicies != null) {
                p.setMediaCategorySpecificDeletionPolicies(copy(media.mediaCategorySpecificDeletionPolicies));
            }
            if (media.mediaCategoryDefaultDeletionPolicies != null) {
                p.setMediaCategoryDefaultDeletionPolicies(new HashMap<>(media.mediaCategoryDefaultDeletionPolicies));
            }
        }
        if (incident != null) {
            // The configuration type and the retention period are set only when present, but the
            // selected incident category below is set even when it is null, which clears it.
            if (incident.configurationType != null) {
                p.setIncidentRetentionConfigurationType(incident.configurationType);
            }
            p.setSelectedIncidentCategory(incident.selectedIncidentCategoryFieldName);
            if (incident.incidentCategorySpecificDeletionPolicies != null) {
                p.setIncidentCategorySpecificDeletionPolicies(copy(incident.incidentCategorySpecificDeletionPolicies));
            }
            if (incident.incidentCategoryDefaultDeletionPolicies != null) {
                p.setIncidentCategoryDefaultDeletionPolicies(new HashMap<>(incident.incidentCategoryDefaultDeletionPolicies));
            }
            if (incident.incidentRetentionPeriod != null) {
                p.setIncidentRetentionPeriod(incident.incidentRetentionPeriod);
            }
            p.setNotifyWhenIncidentsNearDeletion(incident.notifyWhenIncidentsNearDeletion);
        }
        // Within these sections every value is copied as it stands, with no null check, unlike the
        // incident section.
        if (export != null) {
            p.setAutoDeleteExports(export.deletionPolicyAutoDeleteExports);
            p.setKeepExportsForSecs(export.deletionPolicyKeepExportsForSecs);
        }
        if (audit != null) {
            p.setAutoDeleteAuditLogs(audit.deletionPolicyAutoDeleteAuditLogs);
            p.setKeepAuditLogsForSecs(audit.deletionPolicyKeepAuditLogsForSecs);
            p.setAutoAnnualDeleteAuditLogs(audit.deletionPolicyAutoAnnualDeleteAuditLogs);
            p.setKeepAuditLogsForAtLeastYears(audit.deletionPolicyKeepAuditLogsForAtLeastYears);
        }
        return p;
    }

    /** A copy of a map of per-field maps, so the DTO and the policy never share inner maps. */
    private static <V> LinkedHashMap<String, java.util.Map<String, V>> copy(java.util.Map<String, java.util.Map<String, V>> source) {
        // LinkedHashMap keeps the outer keys in the order the source gives them, while the inner
        // maps are plain HashMaps and their order is not kept. The values themselves are not
        // copied, only the maps that hold them.
        LinkedHashMap<String, java.util.Map<String, V>> result = new LinkedHashMap<>();
        if (source != null) {
            // A null inner map becomes an empty one, so {"fieldA": null} comes out as {"fieldA":
            // {}}, and later code can read each inner map without a null check.
            source.forEach((k, v) -> result.put(k, v == null ? new HashMap<>() : new HashMap<>(v)));
        }
        return result;
    }
}
