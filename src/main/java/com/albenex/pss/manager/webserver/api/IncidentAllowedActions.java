package com.albenex.pss.manager.webserver.api;

import java.time.Instant;
import java.util.Date;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomField;

/**
 * What one caller may do with one incident and its clips. The incident permissions come in scoped
 * families (INCIDENT_EDIT_ALL/_OWNED/_SHARED/_SUPERVISED ...) checked against the caller's
 * relationship to the incident; clip permissions depend on the {@link ClipEditMode} (whether the
 * clip is new, already in the incident, cloned from another incident, or part of a child incident,
 * which is read-only). An anonymous access link grants INCIDENT VIEW on the single incident.
 * <p>
 * The letters of {@link #asString} and {@link #asClipString} are read by the web client.
 * Incident: e edit, d delete, i reinstate, x
 * export, s share, w see shares, a anonymous share, o change owner, r restrict, u derestrict, c
 * clone, l audit log, m view attachments, n add attachment, g view location, h edit location,
 * k commit to vault, P push to centre (with a centre), L pull (central manager). Clip: p play,
 * t thumbnail, v view file, b edit bounds, k bookmarks, n notes, r redact, a assisted redaction,
 * s select streams, d delete, u unredacted view.
 */
public class IncidentAllowedActions implements CustomFieldHolderAllowedActions {

    /** How a clip stands to the incident it is shown in. */
    public enum ClipEditMode {
        NEW("_NEW"),
        EXISTING("_EXISTING"),
        CLONED("_CLONED"),
        CHILD(null);

        private final String suffix;

        ClipEditMode(String suffix) {
            this.suffix = suffix;
        }
    }

    /** The incident's id, deletion and nesting; no incident for one being created or for "any". */
    private final boolean exists;
    private final Long incidentId;
    private final boolean deleted;
    private final boolean child;
    private final UserPermissionProvider visit;
    private final ClipEditMode mode;
    private final Instant playbackReasonRequiredThreshold;
    private final int relationship;
    private final boolean allPossible;

    public IncidentAllowedActions(Incident incident, UserPermissionProvider visit, ClipEditMode mode) {
        this(incident, visit, mode, null);
    }

    public IncidentAllowedActions(Incident incident, UserPermissionProvider visit, ClipEditMode mode, Instant playbackReasonRequiredThreshold) {
        this(incident != null, incident != null ? incident.getId() : null, incident != null && incident.isDeleted(),
                incident != null && incident.isChildIncident(), visit, mode, playbackReasonRequiredThreshold,
                ScopedPermission.relationship(visit, incident), false);
    }

    /**
     * For an incident of a search result: the summary carries the caller's relationship to the
     * incident as worked out by the query.
     */
    public IncidentAllowedActions(IncidentSummary summary, UserPermissionProvider visit, ClipEditMode mode) {
        this(summary != null, summary != null ? summary.id : null, summary != null && summary.deletionTimeStamp != null, false,
                visit, mode, null, summary != null ? summary.userRelationship : 0, false);
    }

    private IncidentAllowedActions(boolean exists, Long incidentId, boolean deleted, boolean child, UserPermissionProvider visit,
                                   ClipEditMode mode, Instant threshold, int relationship, boolean allPossible) {
        this.exists = exists;
        this.incidentId = incidentId;
        this.deleted = deleted;
        this.child = child;
        this.visit = visit;
        this.mode = mode == null ? ClipEditMode.EXISTING : mode;
        this.playbackReasonRequiredThreshold = threshold;
        this.relationship = relationship;
        this.allPossible = allPossible;
    }

    /** For an incident being created: the caller will own it. */
    public static IncidentAllowedActions getForCreate(UserPermissionProvider visit, ClipEditMode mode, Instant playbackReasonRequiredThreshold) {
        return new IncidentAllowedActions(false, null, false, false, visit, mode, playbackReasonRequiredThreshold, OwnedItemVisibility.OWNER, false);
    }

    /** Everything the caller could do to some incident (any relationship, any clip mode). */
    public static IncidentAllowedActions getAllPossible(UserPermissionProvider visit) {
        return new IncidentAllowedActions(false, null, false, false, visit, null, null, ScopedPermission.ANY, true);
    }

    public static boolean canSeeDeleted(UserPermissionProvider visit) {
        return ScopedPermission.has(visit, "INCIDENT_ACCESS_DELETED", ScopedPermission.ANY);
    }

    public static boolean isRestrictedClip(IncidentVideoClip clip) {
        return clip != null && clip.isRestricted();
    }

    /** True when a file of the clip is held on another site, not on this server. */
    public static boolean clipContainsRemoteFiles(IncidentVideoClip clip) {
        if (clip == null || clip.getVideoFiles() == null) {
            return false;
        }
        for (VideoFile vf : clip.getVideoFiles()) {
            if (vf != null && !vf.isLocal()) {
                return true;
            }
        }
        return false;
    }

    private boolean isDeleted() {
        return deleted;
    }

    private boolean isChild() {
        return child;
    }

    private boolean specific(SpecificActionPermission.ActionType action) {
        return incidentId != null && visit != null
                && visit.hasSpecificPermission(SpecificActionPermission.ObjectType.INCIDENT, incidentId, action);
    }

    private boolean scoped(String family) {
        return ScopedPermission.has(visit, family, relationship);
    }

    private boolean has(PssPermission permission) {
        return visit != null && PssPermissions.has(visit, permission);
    }

    public boolean isVisible() {
        if (!exists) {
            return true;
        }
        if (specific(SpecificActionPermission.ActionType.VIEW) || specific(SpecificActionPermission.ActionType.VISIBLE)) {
            return true;
        }
        return scoped(isDeleted() ? "INCIDENT_ACCESS_DELETED" : "INCIDENT_ACCESS");
    }

    private boolean canChange(String family) {
        return !isDeleted() && !isChild() && isVisible() && scoped(family);
    }

    public boolean canEdit() {
        return canChange("INCIDENT_EDIT");
    }

    public boolean canEditCustomFields() {
        return canEdit();
    }

    public boolean canDelete() {
        return canChange("INCIDENT_DELETE");
    }

    public boolean canReinstate() {
        return (allPossible || isDeleted()) && scoped("INCIDENT_REINSTATE");
    }

    public boolean canExport() {
        return !isDeleted() && isVisible() && scoped("INCIDENT_EXPORT");
    }

    public boolean canShare() {
        return canChange("INCIDENT_SHARE");
    }

    public boolean canSeeShares() {
        return isVisible() && scoped("INCIDENT_VIEW_SHARE");
    }

    public boolean canAnonShare() {
        return canChange("INCIDENT_ANON_SHARE");
    }

    public boolean canChangeOwner() {
        return canChange("INCIDENT_CHANGE_OWNER");
    }

    public boolean canRestrict() {
        return canChange("INCIDENT_RESTRICT");
    }

    public boolean canDerestrict() {
        return canChange("INCIDENT_DERESTRICT");
    }

    public boolean canClone() {
        return !isDeleted() && isVisible() && scoped("INCIDENT_CLONE");
    }

    public boolean canViewAuditLog() {
        return isVisible() && scoped("INCIDENT_VIEW_AUDIT_LOG");
    }

    public boolean canViewAttachments() {
        return isVisible() && (scoped("INCIDENT_VIEW_ATTACHMENT") || specific(SpecificActionPermission.ActionType.VIEW));
    }

    public boolean canAddAttachment() {
        return canChange("INCIDENT_ADD_ATTACHMENT");
    }

    public boolean canViewLocation() {
        return isVisible() && scoped("INCIDENT_VIEW_LOCATION");
    }

    public boolean canEditLocation() {
        return canChange("INCIDENT_EDIT_LOCATION");
    }

    public boolean canCommitToVault() {
        return canChange("INCIDENT_CCVAULT_COMMIT");
    }

    public boolean canSubmitAssistedTranscription() {
        return canChange("INCIDENT_SUBMIT_ASSISTED_TRANSCRIPTION");
    }

    public boolean canEditAssistedTranscription() {
        return canChange("INCIDENT_EDIT_ASSISTED_TRANSCRIPTION");
    }

    public boolean canViewAssistedTranscription() {
        return isVisible() && scoped("INCIDENT_VIEW_ASSISTED_TRANSCRIPTION");
    }

    public boolean canVerifyAssistedTranscription() {
        return canChange("INCIDENT_VERIFY_ASSISTED_TRANSCRIPTION");
    }

    @Override
    public boolean isVisibleCustomField(CustomField field) {
        if (field == null) {
            return false;
        }
        CustomField.FieldPermGroup group = field.getPermissionGroup();
        if (group == null || group.viewPermission == null) {
            return isVisible();
        }
        return isVisible() && (has(group.viewPermission) || (group.viewAction != null && specific(group.viewAction)));
    }

    @Override
    public boolean canViewEmptyCustomFields() {
        return canEdit();
    }

    // ---- clips

    /** A clip permission INCIDENTCLIP_base_mode; child clips are read-only. */
    private boolean clipPermission(String base, ClipEditMode clipMode) {
        if (allPossible) {
            for (ClipEditMode m : ClipEditMode.values()) {
                if (m.suffix != null && ScopedPermission.has(visit, "INCIDENTCLIP_" + base + m.suffix)) {
                    return true;
                }
            }
            return false;
        }
        ClipEditMode m = clipMode == null ? mode : clipMode;
        if (m.suffix == null || isDeleted() || isChild()) {
            return false;
        }
        if (m == ClipEditMode.EXISTING && exists && !canEdit()) {
            return false;
        }
        return ScopedPermission.has(visit, "INCIDENTCLIP_" + base + m.suffix);
    }

    /**
     * A clip permission for clips in the given mode: base is the middle of the permission name,
     * e.g. EDIT_BOUNDS for INCIDENTCLIP_EDIT_BOUNDS_NEW/_EXISTING/_CLONED.
     */
    public boolean canChangeClip(String base, ClipEditMode clipMode) {
        return clipPermission(base, clipMode);
    }

    /** Play permission on the clips of this incident, leaving out any playback reason. */
    public boolean canPlayClip(IncidentVideoClip clip) {
        if (!isVisible()) {
            return false;
        }
        return scoped("INCIDENT_PLAY_CLIPS") || specific(SpecificActionPermission.ActionType.PLAY)
                || specific(SpecificActionPermission.ActionType.VIEW);
    }

    /**
     * True when no playback reason is owed: no threshold is set, or every file of the clip was
     * recorded at or after it, or the visit was granted play on the file (a reason was given).
     */
    public boolean isPlaybackReasonGiven(IncidentVideoClip clip) {
        if (playbackReasonRequiredThreshold == null || clip == null || clip.getVideoFiles() == null) {
            return true;
        }
        for (VideoFile vf : clip.getVideoFiles()) {
            Date start = vf.getStartTimeStamp();
            if (start != null && start.toInstant().isBefore(playbackReasonRequiredThreshold) && !vf.isPreRecording()
                    && (vf.getId() == null || !visit.hasSpecificPermission(SpecificActionPermission.ObjectType.VIDEO, vf.getId(), SpecificActionPermission.ActionType.PLAY))) {
                return false;
            }
        }
        return true;
    }

    public boolean canPlayClipNow(IncidentVideoClip clip) {
        return canPlayClip(clip) && isPlaybackReasonGiven(clip);
    }

    public boolean canShowClipThumbnailNow(IncidentVideoClip clip, ClipEditMode clipMode) {
        if (clipMode == ClipEditMode.NEW) {
            // a clip being added comes from videos the caller has just chosen
            return isPlaybackReasonGiven(clip);
        }
        return canPlayClipNow(clip);
    }

    public boolean canViewFileNow(IncidentVideoClip clip, boolean canView) {
        return canView && canPlayClipNow(clip);
    }

    public boolean canUnredactClip(IncidentVideoClip clip) {
        return canPlayClipNow(clip) && clipPermission("REDACT", mode);
    }

    public boolean canSelectClipStreams(ClipEditMode clipMode) {
        return clipPermission("SELECT_STREAM", clipMode);
    }

    public boolean canSelectClipStreamsNow(IncidentVideoClip clip) {
        return canPlayClipNow(clip) && canSelectClipStreams(mode);
    }

    public String asClipString(IncidentVideoClip clip, ClipEditMode clipMode, boolean canView) {
        StringBuilder sb = new StringBuilder();
        if (canPlayClipNow(clip)) sb.append('p');
        if (canShowClipThumbnailNow(clip, clipMode)) sb.append('t');
        if (canViewFileNow(clip, canView)) sb.append('v');
        appendClipEditLetters(sb, clipMode);
        if (canPlayClipNow(clip) && clipPermission("REDACT", clipMode)) sb.append('u');
        return sb.toString();
    }

    private void appendClipEditLetters(StringBuilder sb, ClipEditMode clipMode) {
        if (clipPermission("EDIT_BOUNDS", clipMode)) sb.append('b');
        if (clipPermission("EDIT_BOOKMARKS", clipMode)) sb.append('k');
        if (clipPermission("EDIT_NOTES", clipMode)) sb.append('n');
        if (clipPermission("REDACT", clipMode)) sb.append('r');
        if (clipPermission("AI_REDACT", clipMode)) sb.append('a');
        if (clipPermission("SELECT_STREAM", clipMode)) sb.append('s');
        if (clipPermission("DELETE", clipMode)) sb.append('d');
    }

    /** The clip letters of every clip permission the caller holds in any mode. */
    public String getAllPossibleClipString() {
        StringBuilder sb = new StringBuilder();
        if (scoped("INCIDENT_PLAY_CLIPS")) sb.append("ptv");
        appendClipEditLetters(sb, null);
        return sb.toString();
    }

    public String asString(boolean isChild, boolean vdsCentreExists, boolean isCvm) {
        StringBuilder sb = new StringBuilder();
        if (isChild) {
            return canViewAuditLog() ? "l" : "";
        }
        if (canEdit()) sb.append('e');
        if (canDelete()) sb.append('d');
        if (canReinstate()) sb.append('i');
        if (canExport()) sb.append('x');
        if (canShare()) sb.append('s');
        if (canSeeShares()) sb.append('w');
        if (canAnonShare()) sb.append('a');
        if (canChangeOwner()) sb.append('o');
        if (canRestrict()) sb.append('r');
        if (canDerestrict()) sb.append('u');
        if (canClone()) sb.append('c');
        if (canViewAuditLog()) sb.append('l');
        if (canViewAttachments()) sb.append('m');
        if (canAddAttachment()) sb.append('n');
        if (canViewLocation()) sb.append('g');
        if (canEditLocation()) sb.append('h');
        if (canCommitToVault()) sb.append('k');
        if (vdsCentreExists && has(PssPermission.INCIDENT_PUSH_ALL)) sb.append('P');
        if (isCvm && has(PssPermission.INCIDENT_PULL_ALL)) sb.append('L');
        return sb.toString();
    }
}
