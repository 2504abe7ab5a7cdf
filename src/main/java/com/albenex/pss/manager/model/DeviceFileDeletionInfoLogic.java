package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.deletion.DeletionReasonDetail;
import com.albenex.pss.manager.model.deletion.MediaCategoryRestrictionDetail;
import com.albenex.pss.manager.model.deletion.MediaCategoryRestrictions;
import com.albenex.pss.manager.model.deletion.Reason;
import com.albenex.pss.manager.model.deletion.ReasonDetail;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.BookmarkPolicyMode;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;
import com.albenex.pss.util.StringUtil;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Builds the DeviceFileDeletionInfo that explains why a device file is kept, or when and why it
 * will be deleted. Each rule goes through replace, replaceIfLater, replaceIfEarlier or
 * replaceAsOverride, so the order of the steps decides which reason wins.
 */
public class DeviceFileDeletionInfoLogic {
    /**
     * Shared result for "no category restriction": both offload and record details are null, so
     * hasOffloadRestriction and hasRecordRestriction are expected to be false.
     */
    static MediaCategoryRestrictions EMPTY_MEDIA_RESTRICTIONS = new MediaCategoryRestrictions(null, null);

    /**
     * Create an object that describes the current reason that a device file has not yet been deleted, or
     *  shows why it is scheduled to be deleted, based on the supplied deletion policies.
     *
     * @param vf the video file
     * @param deletionPolicy the deletion policy in place
     * @param liveIncidentCount the number of live incidents that the file is in
     * @param lastIncidentDeletionDate the date when the last incident the device file has been in was deleted
     * @param lastIncidentRemovalDate the date when the file was last removed from an incident
     * @param unacknowledgedInNvrCount the number of NVRs that have not acknowledged the file
     * @param incompleteAutoExportCount the number of automatic exports of the file that are not yet completed
     * @param liveRecordingIncidentCount the number of live recording incidents that the recording containing the file is in
     * @param lastRecordingIncidentDeletionDate the date when the last recording incident the recording containing the device file has been in was deleted
     * @param lastRecordingIncidentRemovalDate the date when the recording was last removed from a recording incident
     * @return an object that describes whether a device file has already been deleted, or why it is kept or scheduled to be deleted
     */
    public static DeviceFileDeletionInfo create(
            VideoFile vf,
            DeletionPolicy deletionPolicy,
            int liveIncidentCount,
            Date lastIncidentDeletionDate,
            Date lastIncidentRemovalDate,
            int unacknowledgedInNvrCount,
            int incompleteAutoExportCount,
            int liveRecordingIncidentCount,
            Date lastRecordingIncidentDeletionDate,
            Date lastRecordingIncidentRemovalDate) {
        // Deleted files, or files whose file space is deleted, get no schedule at all. This check
        // must stay before every policy rule.
        if (vf.getDeletionTimeStamp() != null || (vf.getFileSpace() != null && vf.getFileSpace().isDeleted())) {
            return new DeviceFileDeletionInfo(Reason.ALREADY_DELETED);
        }
        // Files that are not local are reported as remote before any policy is looked at.
        if (!vf.isLocal()) {
            return new DeviceFileDeletionInfo(Reason.REMOTE_FILE);
        }

        // Any one of these four switches means some timed deletion may apply. The starting reason
        // is then TIMES_UNKNOWN rather than NO_AUTO_DELETION.
        final boolean autoDeletionEnabled = deletionPolicy.getAutoDeleteRecordingDate() || deletionPolicy.getAutoDeleteOffloadDate() || deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion() || deletionPolicy.getForceDeleteFootage();

        final DeviceFileDeletionInfo deletionReason = new DeviceFileDeletionInfo(autoDeletionEnabled ? Reason.TIMES_UNKNOWN : Reason.NO_AUTO_DELETION);

        if (deletionPolicy.getAutoDeleteFootage()) {
            // A category value that the policy has no entry for means indefinite retention. Only
            // forced deletion can still bring the date forward, so the later steps are skipped.
            if (isIndefiniteCategoryProtection(vf, deletionPolicy)) {
                deletionReason.replace(Reason.UNKNOWN_CATEGORY_VALUE_INDEFINITE_RETENTION, new DeletionReasonDetail(ReasonDetail.CATEGORY, deletionPolicy.getSelectedMediaCategory()));
                applyForceDeletion(vf, deletionPolicy, deletionReason);
                return deletionReason;
            } else {
                applyAutoDeleteRestrictions(vf, deletionPolicy, deletionReason);
            }
        }

        // request deletion is checked next, so it replaces any other reason
        if (vf.getDeletionRequestTimeStamp() != null) {
            // With protection off the request gives no grace period, so the file is due as soon as
            // the request is made.
            final long protectionApplied = deletionPolicy.getWhetherToProtectFootageAfterDeletionRequest() ? deletionPolicy.getKeepForSecsAfterDeleteRequested() : 0;
            deletionReason.replaceAsOverride(Reason.DELETE_REQUESTED, vf.getDeletionRequestTimeStamp(), protectionApplied);
        }

        final Date scheduledDeletion = deletionReason.getScheduledDeletionDate();
        // Incident, NVR and export holds only apply when some rule has already scheduled a
        // deletion. A file with no date is left with its current reason.
        if (scheduledDeletion != null) {
            applyIncidentAndRecordingRetentionIfScheduledDeletion(
                    deletionPolicy, liveIncidentCount, lastIncidentDeletionDate, lastIncidentRemovalDate,
                    liveRecordingIncidentCount, lastRecordingIncidentDeletionDate, lastRecordingIncidentRemovalDate, deletionReason);
            applyExportAndNvrChecksIfScheduledDeletion(deletionPolicy, unacknowledgedInNvrCount, incompleteAutoExportCount, deletionReason);
        }
        // Forced deletion runs last and only moves the date earlier, so it can cut short every
        // retention rule above it.
        applyForceDeletion(vf, deletionPolicy, deletionReason);
        return deletionReason;
    }

    /**
     * Record-time and offload-time retention are applied first. A bookmark under the
     * no-auto-deletion mode then replaces them as the shown reason.
     */
    private static void applyAutoDeleteRestrictions(VideoFile vf, DeletionPolicy deletionPolicy, DeviceFileDeletionInfo deletionReason) {
        final MediaCategoryRestrictions categoryRestrictions = determineApplicableCategoryRestrictionIfAny(vf, deletionPolicy);

        applyTimeSinceRecorded(vf, deletionPolicy, categoryRestrictions, deletionReason);
        applyTimeSinceDownloaded(vf, deletionPolicy, categoryRestrictions, deletionReason);

        // note that even if the bookmark is about to expire we show that it is bookmarked
        if (BookmarkPolicyMode.forConfig(deletionPolicy).equals(BookmarkPolicyMode.noAutoDeletion) && vf.getBookmarkConfig() != null) {
            deletionReason.replace(Reason.BOOKMARKED);
        }
    }

    /**
     * A live incident or a live recording incident blocks deletion outright. Otherwise each
     * removal or deletion date can only push the deletion later, and all four use the same
     * keep-for period.
     */
    private static void applyIncidentAndRecordingRetentionIfScheduledDeletion(DeletionPolicy deletionPolicy, int liveIncidentCount, Date lastIncidentDeletionDate, Date lastIncidentRemovalDate,
                                                                              int liveRecordingIncidentCount, Date lastRecordingIncidentDeletionDate, Date lastRecordingIncidentRemovalDate, DeviceFileDeletionInfo deletionReason) {
        // Check whether the file is in a live incident
        if (liveIncidentCount > 0) {
            deletionReason.replace(Reason.USED_IN_INCIDENT);
        } else if (deletionPolicy.getKeepRecordingFootage() && liveRecordingIncidentCount > 0) { // check whether the file's recording is in an incident
            deletionReason.replace(Reason.RECORDING_IN_INCIDENT);
        } else {
            // Check if the policy to keep the file while it is removed from an incident needs to apply
            if (deletionPolicy.getAutoDeleteFootageRemovedFromIncident()) {
                deletionReason.replaceIfLater(Reason.INCIDENT_DELETED, lastIncidentDeletionDate, deletionPolicy.getKeepForSecsAfterRemovedFromIncident(), null);
                deletionReason.replaceIfLater(Reason.REMOVED_FROM_INCIDENT, lastIncidentRemovalDate, deletionPolicy.getKeepForSecsAfterRemovedFromIncident(), null);
            }
            // Check if the policy to keep the recording's file while it is removed from an incident needs to apply
            if (deletionPolicy.getKeepRecordingFootage()) {
                deletionReason.replaceIfLater(Reason.RECORDING_INCIDENT_DELETED, lastRecordingIncidentDeletionDate, deletionPolicy.getKeepForSecsAfterRemovedFromIncident(), null);
                deletionReason.replaceIfLater(Reason.RECORDING_REMOVED_FROM_INCIDENT, lastRecordingIncidentRemovalDate, deletionPolicy.getKeepForSecsAfterRemovedFromIncident(), null);
            }
        }
    }

    /**
     * Both checks run in turn, so when both apply AWAITING_EXPORT replaces UNACKNOWLEDGED_IN_NVR.
     */
    private static void applyExportAndNvrChecksIfScheduledDeletion(
            DeletionPolicy deletionPolicy, int unacknowledgedInNvrCount, int incompleteAutoExportCount, DeviceFileDeletionInfo deletionReason) {
        if (unacknowledgedInNvrCount > 0) {
            deletionReason.replace(Reason.UNACKNOWLEDGED_IN_NVR);
        }

        // The export hold needs both keep-non-exported and auto-delete footage to be on.
        if (deletionPolicy.getKeepNonExportedFootage() && deletionPolicy.getAutoDeleteFootage()
                && incompleteAutoExportCount > 0) {
            deletionReason.replace(Reason.AWAITING_EXPORT);
        }
    }

    private static void applyForceDeletion(final VideoFile vf, final DeletionPolicy deletionPolicy, final DeviceFileDeletionInfo deletionReason) {
        if (deletionPolicy.getForceDeleteFootage()) {
            // The forced date is counted from the recording start, not from the download.
            deletionReason.replaceIfEarlier(Reason.FORCED_DELETION, vf.getStartTimeStamp(), deletionPolicy.getForceDeleteSecsAfterRecord());
        }
    }

    /**
     * The general offload retention and the category offload retention both go through
     * replaceIfLater, so the longer of the two wins.
     */
    private static void applyTimeSinceDownloaded(final VideoFile vf, final DeletionPolicy deletionPolicy, MediaCategoryRestrictions categoryRestrictions, final DeviceFileDeletionInfo deletionReason) {
        if (deletionPolicy.getAutoDeleteOffloadDate()) {
            deletionReason.replaceIfLater(Reason.TIME_SINCE_DOWNLOADED, vf.getDownloadTimeStamp(), deletionPolicy.getKeepForSecsAfterDownload(), null);
        }

        if (categoryRestrictions.hasOffloadRestriction()) {
            deletionReason.replaceIfLater(Reason.TIME_SINCE_DOWNLOADED, vf.getDownloadTimeStamp(), categoryRestrictions.offloadRestriction().restriction().getRetainForSecsSinceOffload().toSeconds(), new DeletionReasonDetail(ReasonDetail.CATEGORY, categoryRestrictions.offloadRestriction().category()));
        }
    }

    /**
     * Picks the longest of three retention periods: general, category and bookmark. The detail
     * records which one won. On a tie the earlier source keeps it, because the comparisons use a
     * strict greater-than. For example, general 30 days and category 60 days gives 60 days with
     * the category detail.
     */
    private static void applyTimeSinceRecorded(final VideoFile vf, final DeletionPolicy deletionPolicy, MediaCategoryRestrictions categoryRestrictions, final DeviceFileDeletionInfo deletionReason) {
        DeletionReasonDetail detail = null;

        if (deletionPolicy.getAutoDeleteRecordingDate() || categoryRestrictions.hasRecordRestriction() || (deletionPolicy.getAutoDeleteBookmarkedFootage() && vf.getBookmarkConfig() != null)) {
            // Without the general record rule the base is 0. A category or bookmark rule must then
            // supply a longer period, or the file falls due at its start time.
            long secs = deletionPolicy.getAutoDeleteRecordingDate() ? deletionPolicy.getKeepForSecsAfterRecord() : 0;
            if (categoryRestrictions.hasRecordRestriction() && (categoryRestrictions.recordRestriction().restriction().getRetainForSecsSinceRecorded().toSeconds() > secs)) {
                secs = categoryRestrictions.recordRestriction().restriction().getRetainForSecsSinceRecorded().toSeconds();
                detail = new DeletionReasonDetail(ReasonDetail.CATEGORY, categoryRestrictions.recordRestriction().category());
            }
            if (deletionPolicy.getEnableBookmarkedDeletionPolicy() && deletionPolicy.getAutoDeleteBookmarkedFootage() && vf.getBookmarkConfig() != null && deletionPolicy.getKeepBookmarkedForSecsAfterRecord() > secs) {
                secs = deletionPolicy.getKeepBookmarkedForSecsAfterRecord();
                detail = new DeletionReasonDetail(ReasonDetail.BOOKMARK, null);
            }
            deletionReason.replaceIfLater(Reason.TIME_SINCE_RECORDED, vf.getStartTimeStamp(), secs, detail);
        }
    }

    /**
     * True only when the file has a value for the selected category and none of its values appears
     * in that category's specific policy map. The category name is matched here with
     * case-sensitive equals.
     */
    static boolean isIndefiniteCategoryProtection(final VideoFile videoFile, final DeletionPolicy deletionPolicy) {
        if (!deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion() || videoFile.getProperties() == null || videoFile.getProperties().isEmpty() || deletionPolicy.getSelectedMediaCategory().isEmpty()) {
            return false;
        }

        Optional<Map.Entry<CustomField, Variant>> mediaValues = videoFile.getProperties().entrySet().stream().filter(entry -> entry.getKey().getName().equals(deletionPolicy.getSelectedMediaCategory())).findFirst();
        if (mediaValues.isEmpty()) {
            return false;
        }
        // A category with no entry in the specific-policy map has no known values, so every value
        // of the file counts as unknown.
        Set<String> knownValues = deletionPolicy.getMediaCategorySpecificDeletionPolicies().getOrDefault(deletionPolicy.getSelectedMediaCategory(), Map.of()).keySet();

        return mediaValues
                .stream()
                .map(entry -> entry.getKey().isTagList() ? CustomTagListField.getTagValues(entry.getValue()) : new String[]{entry.getValue().getText()})
                .flatMap(Stream::of)
                .noneMatch(knownValues::contains);
    }

    /**
     * Returns the strongest record and offload restriction for the file's category values. It
     * falls back to the category default when the file has no value, and returns empty when
     * category protection is off or not configured.
     */
    static MediaCategoryRestrictions determineApplicableCategoryRestrictionIfAny(VideoFile videoFile, DeletionPolicy deletionPolicy) {
        if (!deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion()) {
            return EMPTY_MEDIA_RESTRICTIONS;
        }
        final String category = deletionPolicy.getSelectedMediaCategory();
        if (StringUtil.isEmpty(category)) {
            return EMPTY_MEDIA_RESTRICTIONS;
        }

        // We can pre-calculate the default policy when we don't have tags.
        final MediaCategoryRestriction defaultRetentionPolicy = deletionPolicy.getMediaCategoryDefaultDeletionPolicies().get(category);

        if (videoFile.getProperties() == null || videoFile.getProperties().isEmpty()) {
            // A file with no properties uses the category default when one exists.
            return defaultRetentionPolicy != null ? calculateDefaultMediaCategoryRestrictions(defaultRetentionPolicy) : EMPTY_MEDIA_RESTRICTIONS;
        }

        final Map<String, MediaCategoryRestriction> retentionPolicy = deletionPolicy.getMediaCategorySpecificDeletionPolicies().get(category);
        if (retentionPolicy == null) {
            return EMPTY_MEDIA_RESTRICTIONS;
        }

        final String[] propertyValues;
        final Map.Entry<CustomField, Variant> videoProperty = videoFile
                .getProperties()
                .entrySet()
                .stream()
                .filter(e -> StringUtil.areEqualIgnoringCase(e.getKey().getName(), category))
                .findFirst()
                .orElse(null);
        // Like the branch at the top, this path checks the default for null before using it.
        if (videoProperty == null) {
            // the file has no value for the category, so the default applies
            return defaultRetentionPolicy != null ? calculateDefaultMediaCategoryRestrictions(defaultRetentionPolicy) : EMPTY_MEDIA_RESTRICTIONS;
        }
        if (videoProperty.getKey().isEnumeration()) {
            propertyValues = new String[]{videoProperty.getValue().getText()};
        } else if (videoProperty.getKey().isTagList()) {
            propertyValues = CustomTagListField.getTagValues(videoProperty.getValue());
        } else {
            // Only enumeration and tag-list fields can carry a category. Other field types get no
            // restriction.
            return EMPTY_MEDIA_RESTRICTIONS;
        }

        // If we got back with no values the default should be used, same as when the property did not exist
        return emptyCategoryValue(propertyValues)
                ? (defaultRetentionPolicy != null ? calculateDefaultMediaCategoryRestrictions(defaultRetentionPolicy) : EMPTY_MEDIA_RESTRICTIONS)
                : calculateMediaCategoryRestrictions(retentionPolicy, propertyValues);
    }

    private static boolean emptyCategoryValue(String[] propertyValues) {
        // An empty array and a single empty string both count as "no value", so the default
        // applies.
        return propertyValues.length == 0 || (propertyValues.length == 1 && propertyValues[0].isEmpty());
    }

    /**
     * The default fills only one slot, chosen by its restriction type, and is labelled "default".
     */
    static MediaCategoryRestrictions calculateDefaultMediaCategoryRestrictions(
            MediaCategoryRestriction defaultRestriction) {
        return MediaCategoryRestriction.RestrictionType.sinceRecorded.equals(defaultRestriction.getRestrictionType())
                ? new MediaCategoryRestrictions(null, new MediaCategoryRestrictionDetail(defaultRestriction, "default"))
                : new MediaCategoryRestrictions(new MediaCategoryRestrictionDetail(defaultRestriction, "default"), null);
    }

    static MediaCategoryRestrictions calculateMediaCategoryRestrictions(
            Map<String, MediaCategoryRestriction> retentionPolicy,
            String[] propertyValues) {
        MediaCategoryRestrictionDetail offloadRestriction = null;
        MediaCategoryRestrictionDetail recordRestriction = null;
        // Values that are blank or not in the map are skipped. If no value matches, both slots
        // stay null.
        for (String propertyValue : propertyValues) {
            if (StringUtil.isNotEmpty(propertyValue) && retentionPolicy.containsKey(propertyValue)) {
                final MediaCategoryRestriction restriction = retentionPolicy.get(propertyValue);
                switch (restriction.getRestrictionType()) {
                    // keep the strongest protection of each type
                    case sinceRecorded -> recordRestriction = checkRecorded(recordRestriction, propertyValue, restriction);
                    case sinceOffload -> offloadRestriction = checkOffloaded(offloadRestriction, propertyValue, restriction);
                    default -> { }
                }
            }
        }

        return new MediaCategoryRestrictions(offloadRestriction, recordRestriction);
    }

    /**
     * The parameter name says offload, but this compares record retention.
     */
    private static MediaCategoryRestrictionDetail checkRecorded(
            MediaCategoryRestrictionDetail existingOffloadRestriction,
            String propertyValue,
            MediaCategoryRestriction restriction) {
        return getBestProtection(existingOffloadRestriction, propertyValue, restriction, T -> T.getRetainForSecsSinceRecorded().toMillis());
    }

    private static MediaCategoryRestrictionDetail checkOffloaded(
            MediaCategoryRestrictionDetail existingOffloadRestriction,
            String propertyValue,
            MediaCategoryRestriction restriction) {
        return getBestProtection(existingOffloadRestriction, propertyValue, restriction, T -> T.getRetainForSecsSinceOffload().toMillis());
    }

    /**
     * Keeps whichever restriction has the longer period. On a tie the existing one stays, so the
     * first value found wins.
     */
    private static MediaCategoryRestrictionDetail getBestProtection(
            MediaCategoryRestrictionDetail existingRestriction,
            String propertyValue,
            MediaCategoryRestriction restriction,
            Function<MediaCategoryRestriction, Long> protectionPeriod) {
        if (restriction == null) {
            return existingRestriction;
        }
        if (existingRestriction == null) {
            return new MediaCategoryRestrictionDetail(restriction, propertyValue);
        }
        return protectionPeriod.apply(restriction) > protectionPeriod.apply(existingRestriction.restriction())
                ? new MediaCategoryRestrictionDetail(restriction, propertyValue)
                : existingRestriction;
    }

    /**
     * @return deletion info with the converted file deleted reason
     */
    public static DeviceFileDeletionInfo forOriginal() {
        return new DeviceFileDeletionInfo(Reason.CONVERTED_FILE_DELETED);
    }

}
