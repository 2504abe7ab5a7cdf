package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

/**
 * What a caller may do with one recording shown in an incident (the clips of one recording grouped
 * together). Only audio and video recordings have a timeline from which the rest of the recording
 * can be added as a clip. Letter (read by the web client): a add recording clip.
 */
public class IncidentRecordingAllowedActions {

    private final boolean canAddRecordingClip;

    public IncidentRecordingAllowedActions(UserPermissionProvider visit, VideoFileMediaType mediaType) {
        boolean timed = mediaType == VideoFileMediaType.AUDIO || mediaType == VideoFileMediaType.VIDEO;
        this.canAddRecordingClip = timed && visit != null && PssPermissions.has(visit, PssPermission.INCIDENT_ADD_RECORDING_CLIP);
    }

    public boolean canAddRecordingClip() {
        return canAddRecordingClip;
    }

    public String asString() {
        return canAddRecordingClip ? "a" : "";
    }
}
