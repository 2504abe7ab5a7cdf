/*
 * Wraps another playable resource and delegates to it, but always treats playback as extended:
 * clip info comes from the wrapped resource with full extend mode and no parent incident, and
 * snapshot checks are made as if the original request were already extended.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.model.VideoFile;

public class ExtendedPlayableResource extends PlayableResource {
    PlayableResource unextendedResource;

    public ExtendedPlayableResource(PlayableResource unextendedResource, AuditLogger auditLogger) {
        super(unextendedResource.getResourceContext(), auditLogger);
        this.unextendedResource = unextendedResource;
    }

    @Override
    protected PlaybackClipInfo getPlaybackClipInfo(
                PlayAction action,
                boolean unredact,
                Integer audioStreamIndex,
                Integer videoStreamIndex) {
        PlaybackClipInfo clipInfo = unextendedResource.getPlaybackClipInfo(
            action,
            unredact,
            audioStreamIndex,
            videoStreamIndex
        );
        // This changes the object returned by the wrapped resource in place, forcing FULL whatever
        // mode that resource chose.
        clipInfo.extendMode = ExtendMode.FULL;
        clipInfo.parentIncidentId = null;
        return clipInfo;
    }

    @Override
    protected boolean checkSnapshotPermission(
            VideoFile vf, double startTimeOffset, boolean origExtended, boolean unredact) {
        // The origExtended argument from the caller is replaced with true, while the other
        // arguments pass through unchanged.
        return unextendedResource.checkSnapshotPermission(vf, startTimeOffset, true, unredact);
    }
}
