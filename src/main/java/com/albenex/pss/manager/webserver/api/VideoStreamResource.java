/*
 * Makes a playable resource that is fixed to one video stream by wrapping an unedited
 * PlayableResource. Each override forwards to the wrapped resource and replaces one argument with
 * a fixed value, and the wrapped resource's context is reused.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.model.VideoFile;

public class VideoStreamResource extends PlayableResource{
    private final PlayableResource uneditedResource;
    private final int videoStreamIndex;

    public VideoStreamResource(PlayableResource uneditedResource, AuditLogger auditLogger, int videoStreamIndex){
        super(uneditedResource.getResourceContext(), auditLogger);
        this.uneditedResource = uneditedResource;
        this.videoStreamIndex = videoStreamIndex;
    }

    @Override
    protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, boolean unredacted, Integer embeddedStreamIndex, Integer edlIndex) {
        // The caller's edlIndex is dropped, and the fixed videoStreamIndex is passed in that
        // position; every other argument is forwarded as received.
        return uneditedResource.getPlaybackClipInfo(action, unredacted, embeddedStreamIndex, videoStreamIndex);
    }

    @Override
    protected boolean checkSnapshotPermission(VideoFile videoFile, double pos, boolean preProcess, boolean snapshotBeforeRedactions) {
        // The preProcess argument is always forced to true, whatever the caller passed.
        return uneditedResource.checkSnapshotPermission(videoFile, pos, true, snapshotBeforeRedactions);
    }


}
