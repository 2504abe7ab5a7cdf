package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.model.VideoFile;

/**
 * Playback of one prepared form of a video file (/videos/{id}/preparation/{n}), or of the file as
 * it was stored before any preparation (/videos/{id}/original, index -1). Permissions are those of
 * the file itself.
 */
public class VideoFilePreparationResource extends PlayableResource {
    private final VideoFileResource videoFileResource;
    private final int preparationIndex;

    public VideoFilePreparationResource(PssResourceContext context, VideoFileResource videoFileResource, AuditLogger auditLogger,
                                        int preparationIndex) {
        super(context, auditLogger);
        this.videoFileResource = videoFileResource;
        this.preparationIndex = preparationIndex;
    }

    @Override
    protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, boolean unredact, Integer audioStreamIndex, Integer videoStreamIndex) {
        return videoFileResource.getPlaybackClipInfo(action, preparationIndex, unredact, audioStreamIndex, videoStreamIndex);
    }

    @Override
    protected boolean checkSnapshotPermission(VideoFile vf, double offset, boolean extended, boolean unredact) {
        return videoFileResource.checkSnapshotPermission(vf, offset, extended, unredact);
    }
}
