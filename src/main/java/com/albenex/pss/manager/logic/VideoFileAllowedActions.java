package com.albenex.pss.manager.logic;

import java.time.Instant;
import java.util.Date;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.CustomFieldHolderAllowedActions;
import com.albenex.pss.manager.webserver.api.ScopedPermission;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

/**
 * What one caller may do with one video file (any media file: video, audio, image, document). The
 * VIDEO_* permissions come in scoped families checked against the caller's relationship to the
 * file (owner, sharee, supervisor of the owner). Restricted files need VIDEO_LIST_RESTRICTED and
 * routine recordings the *_ROUTINE permissions. A file recorded before the playback-reason
 * threshold can be played only once a reason was given (the visit then holds VIDEO PLAY on it).
 * <p>
 * Letters of {@link #asString} (read by the web client): p play,
 * t thumbnail, v view file, w download, k view metadata, e edit fields, o change operator,
 * b change device, y edit times, s share, h see shares, r restrict, l view location, m edit
 * location, g add to incident, n add to new incident, d delete, x expunge, i reinstate, a audit
 * log, f fetch (central manager only), c edit transform, q prepare media.
 */
public class VideoFileAllowedActions implements CustomFieldHolderAllowedActions {

    private final VideoFile vf;
    private final UserPermissionProvider visit;
    private final boolean showPrerecord;
    private final Boolean hasLocations;
    private final Boolean allUserLocations;
    private final boolean canViewFile;
    private final Instant playbackReasonRequiredThreshold;
    private final int relationship;
    private final boolean allPossible;

    public VideoFileAllowedActions(VideoFile vf, UserPermissionProvider visit) {
        this(vf, visit, false, null, null, vf != null && vf.canViewFile(), null);
    }

    /**
     * @param hasLocations     whether the file has location fixes in its time span; null when not known
     * @param allUserLocations whether all those fixes were entered by users; null when not known
     */
    public VideoFileAllowedActions(VideoFile vf, UserPermissionProvider visit, boolean showPrerecord, Boolean hasLocations,
                                   Boolean allUserLocations, boolean canViewFile, Instant playbackReasonRequiredThreshold) {
        this(vf, visit, showPrerecord, hasLocations, allUserLocations, canViewFile, playbackReasonRequiredThreshold,
                ScopedPermission.relationship(visit, vf), false);
    }

    private VideoFileAllowedActions(VideoFile vf, UserPermissionProvider visit, boolean showPrerecord, Boolean hasLocations,
                                    Boolean allUserLocations, boolean canViewFile, Instant threshold, int relationship, boolean allPossible) {
        this.vf = vf;
        this.visit = visit;
        this.showPrerecord = showPrerecord;
        this.hasLocations = hasLocations;
        this.allUserLocations = allUserLocations;
        this.canViewFile = canViewFile;
        this.playbackReasonRequiredThreshold = threshold;
        this.relationship = relationship;
        this.allPossible = allPossible;
    }

    /** Every action the caller could take on some file. */
    public static VideoFileAllowedActions getAllPossible(UserPermissionProvider visit) {
        return new VideoFileAllowedActions(null, visit, true, null, null, true, null, ScopedPermission.ANY, true);
    }

    public static boolean canSeeDeleted(UserPermissionProvider visit) {
        return ScopedPermission.has(visit, "VIDEO_ACCESS_DELETED", ScopedPermission.ANY);
    }

    private boolean has(PssPermission p) {
        return visit != null && PssPermissions.has(visit, p);
    }

    private boolean scoped(String family) {
        return ScopedPermission.has(visit, family, relationship);
    }

    private boolean specific(SpecificActionPermission.ActionType action) {
        return vf != null && vf.getId() != null && visit != null
                && visit.hasSpecificPermission(SpecificActionPermission.ObjectType.VIDEO, vf.getId(), action);
    }

    private boolean isDeletionRequested() {
        return vf != null && vf.isDeletionRequested();
    }

    private boolean isRoutine() {
        return vf != null && vf.isRoutineRecording();
    }

    /** For a routine recording the routine permission is needed as well. */
    private boolean routineOk(PssPermission routinePermission) {
        return !isRoutine() || has(routinePermission);
    }

    public boolean isVisible() {
        if (allPossible) {
            return true;
        }
        if (vf == null || vf.getDeletionTimeStamp() != null || (vf.isPreRecording() && !showPrerecord)) {
            return false;
        }
        if (specific(SpecificActionPermission.ActionType.VIEW) || specific(SpecificActionPermission.ActionType.VISIBLE)
                || specific(SpecificActionPermission.ActionType.PLAY)) {
            return true;
        }
        if (vf.isRestricted() && !has(PssPermission.VIDEO_LIST_RESTRICTED)) {
            return false;
        }
        if (!routineOk(PssPermission.VIDEO_LIST_ROUTINE)) {
            return false;
        }
        return scoped(isDeletionRequested() ? "VIDEO_ACCESS_DELETED" : "VIDEO_ACCESS");
    }

    /** Changes need a visible file whose deletion was not requested and which is held here. */
    private boolean canChange(String family) {
        return isVisible() && !isDeletionRequested() && (vf == null || vf.isLocal()) && scoped(family);
    }

    public boolean canViewMetadata() {
        return isVisible();
    }

    /** Play permission, whether or not a playback reason is still owed. */
    public boolean canPlayMaybeWithReason() {
        if (!isVisible()) {
            return false;
        }
        if (specific(SpecificActionPermission.ActionType.PLAY)) {
            return true;
        }
        return scoped("VIDEO_PLAY") && routineOk(PssPermission.VIDEO_PLAY_ROUTINE);
    }

    /** True when no playback reason is owed for this file. */
    public boolean isPlaybackReasonGiven() {
        if (playbackReasonRequiredThreshold == null || vf == null || vf.isPreRecording()) {
            return true;
        }
        Date start = vf.getStartTimeStamp();
        return start == null || !start.toInstant().isBefore(playbackReasonRequiredThreshold)
                || specific(SpecificActionPermission.ActionType.PLAY);
    }

    public boolean canPlayNow() {
        return canPlayMaybeWithReason() && isPlaybackReasonGiven();
    }

    public boolean canShowThumbnailNow() {
        return canPlayNow();
    }

    public boolean canViewFileNow() {
        return canViewFile && canPlayNow();
    }

    /** Download of the stored file as it is. */
    public boolean canRawDownloadNow() {
        if (!isVisible() || !isPlaybackReasonGiven()) {
            return false;
        }
        if (specific(SpecificActionPermission.ActionType.DOWNLOAD)) {
            return true;
        }
        return has(PssPermission.VIDEO_DOWNLOAD_ALL) && routineOk(PssPermission.VIDEO_DOWNLOAD_ROUTINE);
    }

    public boolean canEditCustomFields() {
        return canChange("VIDEO_EDIT_CUSTOM_FIELD");
    }

    public boolean canEditOperator() {
        return canEditCustomFields();
    }

    public boolean canEditDevice() {
        return canEditCustomFields();
    }

    public boolean canEditTimestamps() {
        return canEditCustomFields();
    }

    public boolean canChangeOwner() {
        return canEditCustomFields();
    }

    public boolean canShare() {
        return canChange("VIDEO_SHARE");
    }

    public boolean canSeeShares() {
        return isVisible() && scoped("VIDEO_VIEW_SHARE");
    }

    public boolean canRestrict() {
        return canEditCustomFields() && has(PssPermission.VIDEO_LIST_RESTRICTED);
    }

    /**
     * Locations are part of the footage: shown to callers who may play it now, when the file has
     * fixes (or when that is not known).
     */
    public boolean canViewLocation() {
        return !Boolean.FALSE.equals(hasLocations) && canPlayNow();
    }

    public boolean canEditLocation() {
        return canChange("VIDEO_EDIT_LOCATION");
    }

    /**
     * A location may be set by hand only when the file has none recorded by the device: either it
     * has no fixes or all of them were entered by users.
     */
    public boolean canSetLocation() {
        if (!canEditLocation()) {
            return false;
        }
        return hasLocations == null || !hasLocations || Boolean.TRUE.equals(allUserLocations);
    }

    public boolean canAddToIncident() {
        if (!isVisible() || isDeletionRequested()) {
            return false;
        }
        if (vf != null && vf.isRestricted() && !has(PssPermission.VIDEO_ADD_TO_INCIDENT_RESTRICTED)) {
            return false;
        }
        return scoped("VIDEO_ADD_TO_INCIDENT") && routineOk(PssPermission.VIDEO_ADD_TO_INCIDENT_ROUTINE);
    }

    public boolean canAddToNewIncident() {
        return canAddToIncident() && has(PssPermission.INCIDENT_CREATE_FROM_EVIDENCE);
    }

    public boolean canDelete() {
        return canChange("VIDEO_DELETE");
    }

    public boolean canExpunge() {
        return isVisible() && (allPossible || isDeletionRequested()) && scoped("VIDEO_EXPUNGE");
    }

    public boolean canReinstate() {
        return isVisible() && (allPossible || isDeletionRequested()) && scoped("VIDEO_REINSTATE");
    }

    /** Reinstating a file whose deletion was requested. */
    public boolean canUndelete() {
        return canReinstate();
    }

    /** The list of incidents the file is in: needs access to some incidents. */
    public boolean canRequestIncidentList() {
        return isVisible() && ScopedPermission.has(visit, "INCIDENT_ACCESS", ScopedPermission.ANY);
    }

    /** Checking the stored file against its recorded digest, for a file held here. */
    public boolean canVerifyDigest() {
        return canViewMetadata() && (vf == null || vf.isLocal());
    }

    public boolean canViewAuditLog() {
        return isVisible() && scoped("VIDEO_VIEW_AUDIT_LOG") && routineOk(PssPermission.VIDEO_VIEW_AUDIT_LOG_ROUTINE);
    }

    /** Fetch the file's content from the site that holds it. */
    public boolean canFetch() {
        return isVisible() && (allPossible || !vf.isLocal()) && scoped("VIDEO_FETCH");
    }

    /** Ask the site that holds the file to upload it here (a fetch). */
    public boolean canInitiateUpload() {
        return canFetch();
    }

    /** The permission to transform, whatever the media type. */
    public boolean allowEditTransform() {
        return canChange("VIDEO_EDIT_TRANSFORM");
    }

    /** Transform permission and a file that can be transformed (video or image). */
    public boolean canEditTransform() {
        if (!allowEditTransform()) {
            return false;
        }
        if (vf == null) {
            return true;
        }
        VideoFileMediaType type = vf.getMediaType();
        return type == VideoFileMediaType.VIDEO || type == VideoFileMediaType.IMAGE;
    }

    public boolean canPrepareMedia() {
        return canPlayNow() && scoped("MEDIA_PREPARATIONS");
    }

    public boolean canSubmitAssistedTranscription() {
        return canPlayNow() && scoped("VIDEO_SUBMIT_ASSISTED_TRANSCRIPTION");
    }

    public boolean canEditAssistedTranscription() {
        return canChange("VIDEO_EDIT_ASSISTED_TRANSCRIPTION");
    }

    public boolean canViewAssistedTranscription() {
        return isVisible() && scoped("VIDEO_VIEW_ASSISTED_TRANSCRIPTION");
    }

    public boolean canVerifyAssistedTranscription() {
        return canChange("VIDEO_VERIFY_ASSISTED_TRANSCRIPTION");
    }

    @Override
    public boolean isVisibleCustomField(CustomField field) {
        if (field == null || !isVisible()) {
            return false;
        }
        CustomField.FieldPermGroup group = field.getPermissionGroup();
        if (group == null || group.viewPermission == null) {
            return true;
        }
        return has(group.viewPermission) || (group.viewAction != null && specific(group.viewAction));
    }

    @Override
    public boolean canViewEmptyCustomFields() {
        return canEditCustomFields();
    }

    public String asString() {
        StringBuilder sb = new StringBuilder();
        if (canPlayNow()) sb.append('p');
        if (canShowThumbnailNow()) sb.append('t');
        if (canViewFileNow()) sb.append('v');
        if (canRawDownloadNow()) sb.append('w');
        if (canViewMetadata()) sb.append('k');
        if (canEditCustomFields()) sb.append("eoby");
        if (canShare()) sb.append('s');
        if (canSeeShares()) sb.append('h');
        if (canRestrict()) sb.append('r');
        if (canViewLocation()) sb.append('l');
        if (canEditLocation()) sb.append('m');
        if (canAddToIncident()) sb.append('g');
        if (canAddToNewIncident()) sb.append('n');
        if (canDelete()) sb.append('d');
        if (canExpunge()) sb.append('x');
        if (canReinstate()) sb.append('i');
        if (canViewAuditLog()) sb.append('a');
        if (canFetch()) sb.append('f');
        if (canEditTransform()) sb.append('c');
        if (canPrepareMedia()) sb.append('q');
        return sb.toString();
    }
}
