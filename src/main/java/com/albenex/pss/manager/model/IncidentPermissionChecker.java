package com.albenex.pss.manager.model;

/**
 * Checks, while an incident is being updated, that the changes made to it are allowed. Each check
 * throws an unchecked exception when the change is not allowed.
 */
public interface IncidentPermissionChecker {
    void checkCanDeleteClip();

    void checkCanCloneClip();

    /**
     * The flags are the clip's IncidentChanges bits: added, cloned, bounds, notes, bookmarks,
     * redaction and selected stream.
     */
    void checkCanEditClip(boolean added, boolean cloned, boolean editedBounds, boolean editedNotes, boolean editedBookmarks,
            boolean editedRedaction, boolean selectedStream);

    void checkCanAddVideoFile(VideoFile videoFile);

    void checkCanAddChildIncident(Incident child);
}
