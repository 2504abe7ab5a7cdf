/*
 * Validates incoming deletion policy settings and returns the first problem found as a message, or
 * empty when every enabled rule is in range. findErrorIn checks media, incidents, exports and
 * audit logs in that order and stops at the first error. Values counted in seconds must lie
 * between 1 second and 99999 days, and year-based ones between 1 and 999 years. A value whose
 * enabling flag is off is not checked at all.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.manager.webserver.api.dto.DeletionPolicySettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.AuditLogDeletionPolicyAdto;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.ExportDeletionPolicyAdto;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.IncidentDeletionPolicyAdto;
import com.albenex.pss.manager.webserver.api.dto.deletionpolicy.MediaDeletionPolicyAdto;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

public class DeletionPolicyAdtoValidator {

    private static final int MAX_DAYS_ALLOWED = 99999;
    private static final int MAX_YEARS_ALLOWED = 999;
    /**
     * 99999 * 86400 = 8,639,913,600 seconds. The 24L forces long arithmetic, because that total
     * exceeds the int range.
     */
    private static final long MAX_SECS_ALLOWED = MAX_DAYS_ALLOWED * 24L*60*60;

    /**
     * The offending field name fills the %s. The message states the limit in days even though the
     * checked value is in seconds.
     */
    private static final String MSG_BAD_DAYS = "%s must be equivalent to a value in the range 1-" +MAX_DAYS_ALLOWED + " days";
    private static final String MSG_BAD_YEARS = "%s must be equivalent to a value in the range 1-" +MAX_YEARS_ALLOWED + " years";

    /**
     * Each section must be non-null, because its fields are read directly. An error in a later
     * section is not reported while an earlier section fails.
     */
    public Optional<String> findErrorIn(DeletionPolicySettingsAdto adto) {
        Optional<String> foundError;
        foundError = checkMedia(adto.media);
        if (foundError.isPresent()) return foundError;

        foundError = checkIncidents(adto.incident);
        if (foundError.isPresent()) return foundError;

        foundError = checkExport(adto.export);
        if (foundError.isPresent()) return foundError;

        return checkAudit(adto.audit);
    }

    private Optional<String> checkMedia(MediaDeletionPolicyAdto media) {

        if (media.autoDeleteRecordingDate && tooLongOrTooShort(media.deletionPolicyKeepForSecsAfterRecord)) {
            return Optional.of(MSG_BAD_DAYS.formatted("deletionPolicyKeepForSecsAfterRecord"));
        }

        if (media.autoDeleteOffloadDate && tooLongOrTooShort(media.deletionPolicyKeepForSecsAfterDownload)) {
            return Optional.of(MSG_BAD_DAYS.formatted("deletionPolicyKeepForSecsAfterDownload"));
        }

        if (media.autoDeleteFootageDeleteRequested && tooLongOrTooShort(media.deletionPolicyKeepForSecsAfterDeleteRequested)) {
            return Optional.of(MSG_BAD_DAYS.formatted("deletionPolicyKeepForSecsAfterDeleteRequested"));
        }

        if (media.autoDeleteFootageRemovedFromIncident && tooLongOrTooShort(media.deletionPolicyKeepForSecsAfterRemovedFromIncident)) {
            return Optional.of(MSG_BAD_DAYS.formatted("deletionPolicyKeepForSecsAfterRemovedFromIncident"));
        }

        // Bookmarked footage is only checked when both the bookmark feature and its auto delete
        // are on.
        if (media.deletionPolicyEnableBookmarkedFootage
                && media.deletionPolicyAutoDeleteBookmarkedFootage
                && tooLongOrTooShort(media.deletionPolicyKeepBookmarkedForSecsAfterRecord)) {
            return Optional.of(MSG_BAD_DAYS.formatted("deletionPolicyKeepBookmarkedForSecsAfterRecord"));
        }

        return media.enableCategoryProtections
                ? checkForMediaCategories(media)
                : Optional.empty();
    }

    /**
     * Only the policies stored under the currently selected category field are checked, and
     * entries under other keys are ignored. Each restriction contributes the one value that
     * matches its restriction type. A bad value among them and a bad default give the same
     * message.
     */
    private Optional<String> checkForMediaCategories(MediaDeletionPolicyAdto media) {
        var field = media.selectedCategory;
        var valueError = media.mediaCategorySpecificDeletionPolicies.containsKey(field)
                            && media.mediaCategorySpecificDeletionPolicies.get(field)
                                    .values()
                                    .stream()
                                    .map(restriction -> switch (restriction.getRestrictionType()) {
                                        // This switch expression has no default, so it must cover
                                        // every restriction type constant, and adding a constant
                                        // requires a new case here.
                                        case sinceRecorded -> restriction.getRetainForSecsSinceRecorded();
                                        case sinceOffload -> restriction.getRetainForSecsSinceOffload();
                                    })
                                    .anyMatch(this::tooLongOrTooShortYears);
        var defaultError = media.mediaCategoryDefaultDeletionPolicies.containsKey(field)
                                && tooLongOrTooShortYears(media.mediaCategoryDefaultDeletionPolicies.get(field).retentionPeriod);

        return valueError || defaultError
                ? Optional.of(MSG_BAD_YEARS.formatted("deletionPolicyMediaCategoryRestriction"))
                : Optional.empty();
    }

    private Optional<String> checkIncidents(IncidentDeletionPolicyAdto incident) {
        // Only delete_after_time and protect_by_category have limits to check; any other
        // configuration type passes.
        return switch (incident.configurationType) {
            case delete_after_time -> tooLongOrTooShortYears(incident.incidentRetentionPeriod.retentionPeriod)
                        ? Optional.of(MSG_BAD_YEARS.formatted("deletionPolicyIncidentRetentionPeriod"))
                        : Optional.empty();
            case protect_by_category -> checkForIncidentCategories(incident);
            default -> Optional.empty();
        };
    }

    private Optional<String> checkForIncidentCategories(IncidentDeletionPolicyAdto incident) {
        var field = incident.selectedIncidentCategoryFieldName;
        var error = incident.incidentCategorySpecificDeletionPolicies.containsKey(field)
                            && incident.incidentCategorySpecificDeletionPolicies.get(field)
                                    .values()
                                    .stream()
                                    .map(restriction -> switch (restriction.getRestrictionType()) {
                                        case sinceIncidentCreated -> restriction.getRetainSinceIncidentCreated();
                                        case sinceIncidentUpdated -> restriction.getRetainSinceIncidentLastUpdated();
                                        case sinceEarliestIncidentMediaStart -> restriction.getRetainSinceIncidentEarliestStartTimeOfMediaInIncident();
                                        case sinceLatestIncidentMediaStart -> restriction.getRetainSinceIncidentLatestStartTimeOfMediaInIncident();
                                    })
                                    .anyMatch(this::tooLongOrTooShortYears);

        // Passes only when no restriction failed and the default for the field is either absent or
        // in range. Otherwise it reports one shared category message.
        return !error && (!incident.incidentCategoryDefaultDeletionPolicies.containsKey(field)
                            || !tooLongOrTooShortYears(incident.incidentCategoryDefaultDeletionPolicies.get(field).retentionPeriod))
                ? Optional.empty()
                : Optional.of(MSG_BAD_YEARS.formatted("deletionPolicyIncidentCategoryRestriction"));
    }

    private Optional<String> checkAudit(AuditLogDeletionPolicyAdto audit) {
        if (audit.deletionPolicyAutoDeleteAuditLogs && tooLongOrTooShort(audit.deletionPolicyKeepAuditLogsForSecs)) {
            return Optional.of(MSG_BAD_DAYS.formatted("deletionPolicyKeepAuditLogsForSecs"));
        }

        // This value is a plain count of years, so 1 to 999 passes and 0 fails.
        if (audit.deletionPolicyAutoAnnualDeleteAuditLogs && tooLongOrTooShortYears(audit.deletionPolicyKeepAuditLogsForAtLeastYears)) {
            return Optional.of(MSG_BAD_YEARS.formatted("deletionPolicyKeepAuditLogsForAtLeastYears"));
        }

        return Optional.empty();
    }

    private Optional<String> checkExport(ExportDeletionPolicyAdto export) {
        return export.deletionPolicyAutoDeleteExports && tooLongOrTooShort(export.deletionPolicyKeepExportsForSecs)
                ? Optional.of(MSG_BAD_DAYS.formatted("deletionPolicyKeepExportsForSecs"))
                : Optional.empty();
    }

    private boolean tooLongOrTooShort(long durationSecs) {
        return outsideOf(durationSecs, 0, MAX_SECS_ALLOWED);
    }

    /**
     * Reads only the whole-second part of the Duration and ignores nanoseconds. The upper bound
     * uses 365-day years: 999 * 365 * 86400 = 31,504,464,000 seconds.
     */
    private boolean tooLongOrTooShortYears(Duration duration) {
        return outsideOf(duration.get(ChronoUnit.SECONDS), 0, MAX_YEARS_ALLOWED * 365 * 24L * 3600);
    }

    private boolean tooLongOrTooShortYears(long durationYears) {
        return outsideOf(durationYears, 0, MAX_YEARS_ALLOWED);
    }

    /**
     * Excludes min and includes max. With min 0 and max 999, the value 0 is rejected, 1 and 999
     * pass, and 1000 is rejected, so negative values always fail.
     */
    private boolean outsideOf(long value, long min, long max) {
        return value <= min || value > max;
    }
}
