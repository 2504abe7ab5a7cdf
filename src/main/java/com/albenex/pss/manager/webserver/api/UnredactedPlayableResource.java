package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.audit.AuditLogger;

/**
 * Wraps a playable resource and plays its clip without redactions. The wrapped resource decides
 * whether the caller may see the clip unredacted (an incident clip checks canUnredactClip).
 */
public class UnredactedPlayableResource extends PlayableResource {
    private final PlayableResource redactedResource;

    public UnredactedPlayableResource(PlayableResource redactedResource, AuditLogger auditLogger) {
        super(redactedResource.getResourceContext(), auditLogger);
        this.redactedResource = redactedResource;
    }

    @Override
    protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, boolean unredact, Integer audioStreamIndex, Integer videoStreamIndex) {
        return redactedResource.getPlaybackClipInfo(action, true, audioStreamIndex, videoStreamIndex);
    }

    @Override
    protected boolean checkSnapshotPermission(VideoFile vf, double offset, boolean extended, boolean unredact) {
        return redactedResource.checkSnapshotPermission(vf, offset, extended, true);
    }
}
