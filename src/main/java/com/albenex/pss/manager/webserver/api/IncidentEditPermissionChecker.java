package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentPermissionChecker;
import com.albenex.pss.manager.model.VideoFile;

/**
 * Checks the changes the logic is about to save to an incident against what the caller may do
 * ({@link IncidentAllowedActions}): clips added, cloned, deleted or edited, video files added and
 * child incidents added. A refused change answers 403 with the change named.
 */
public class IncidentEditPermissionChecker implements IncidentPermissionChecker {

    private final PssResource resource;
    private final IncidentAllowedActions actions;
    private final boolean create;

    /**
     * @param create - true when the incident is being created: its clips are new (or cloned), so
     *                 they are checked in the mode the actions were made for
     */
    public IncidentEditPermissionChecker(PssResource resource, IncidentAllowedActions actions, boolean create) {
        this.resource = resource;
        this.actions = actions;
        this.create = create;
    }

    private static void refuse(String change) {
        throw PssResource.forbidden("Not allowed to " + change);
    }

    private IncidentAllowedActions.ClipEditMode existingMode() {
        return create ? null : IncidentAllowedActions.ClipEditMode.EXISTING;
    }

    @Override
    public void checkCanDeleteClip() {
        if (!create && !actions.canChangeClip("DELETE", IncidentAllowedActions.ClipEditMode.EXISTING)) {
            refuse("delete clips");
        }
    }

    @Override
    public void checkCanCloneClip() {
        if (!create && !actions.canEdit()) {
            refuse("clone clips");
        }
    }

    @Override
    public void checkCanEditClip(boolean added, boolean cloned, boolean editedBounds, boolean editedNotes,
                                 boolean editedBookmarks, boolean editedRedaction, boolean selectedStream) {
        IncidentAllowedActions.ClipEditMode mode = added ? IncidentAllowedActions.ClipEditMode.NEW
                : cloned ? IncidentAllowedActions.ClipEditMode.CLONED : existingMode();
        if (added && !create && !resource.hasPermission(PssPermission.INCIDENT_ADD_CLIPS)) {
            refuse("add clips");
        }
        if (editedBounds && !actions.canChangeClip("EDIT_BOUNDS", mode)) {
            refuse("edit clip bounds");
        }
        if (editedNotes && !actions.canChangeClip("EDIT_NOTES", mode)) {
            refuse("edit clip notes");
        }
        if (editedBookmarks && !actions.canChangeClip("EDIT_BOOKMARKS", mode)) {
            refuse("edit clip bookmarks");
        }
        if (editedRedaction && !actions.canChangeClip("REDACT", mode)) {
            refuse("redact clips");
        }
        if (selectedStream && !actions.canChangeClip("SELECT_STREAM", mode)) {
            refuse("select clip streams");
        }
    }

    @Override
    public void checkCanAddVideoFile(VideoFile videoFile) {
        if (videoFile.isPreRecording()) {
            return;
        }
        if (!new VideoFileAllowedActions(videoFile, resource.getVisit()).canAddToIncident()) {
            refuse("add " + videoFile.getUrn() + " to an incident");
        }
    }

    @Override
    public void checkCanAddChildIncident(Incident child) {
        if (!resource.hasPermission(PssPermission.INCIDENT_CREATE_FROM_INCIDENT)
                || !new IncidentAllowedActions(child, resource.getVisit(), IncidentAllowedActions.ClipEditMode.CHILD).isVisible()) {
            refuse("add incident " + child.getId() + " as a child");
        }
    }
}
