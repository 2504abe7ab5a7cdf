/*
 * Serves playback and thumbnails for a whole recording by treating all of its unjoined video files
 * as one clip. getPlaybackClipInfo loads those files through a read-only repository. It refuses
 * the request unless every file allows the requested action for the current visit. It then builds
 * one clip buffer from the first file's start to the last file's end, with an optional audio or
 * video stream switch. Snapshot permission is never granted for a recording.
 * RecordingResourceFactory creates instances and supplies the repository factory and the recording
 * id.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import java.util.List;
import java.util.UUID;

/**
 *
 * This resource provides access to a specific recording and its video
 */
@PssPermissionRequired({
    PssPermission.VIDEO_ACCESS_ALL,
    PssPermission.VIDEO_ACCESS_OWNED,
    PssPermission.VIDEO_ACCESS_SHARED,
    PssPermission.VIDEO_ACCESS_SUPERVISED,
    PssPermission.VIDEO_ACCESS_DELETED_ALL,
    PssPermission.VIDEO_ACCESS_DELETED_OWNED,
    PssPermission.VIDEO_ACCESS_DELETED_SHARED,
    PssPermission.VIDEO_ACCESS_DELETED_SUPERVISED
})
public class RecordingResource extends PlayableResource {

    private final EntityRepositoryFactory entityRepositoryFactory;
    private final UUID recordingId;

    /**
     * Constructor.
     *
     * @param context the context
     * @param auditLogger the audit logger
     * @param entityRepositoryFactory the repository factory
     * @param recordingId the recording id
     */
    public RecordingResource(PssResourceContext context, AuditLogger auditLogger, EntityRepositoryFactory entityRepositoryFactory, UUID recordingId) {
        super(context, auditLogger);
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.recordingId = recordingId;
    }

    @Override
    protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, boolean unredact, Integer audioStreamIndex, Integer videoStreamIndex) {
        // Try-with-resources closes the read-only repository on every exit, including each
        // forbidden() throw.
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class)) {
            List<VideoFile> videos = repo.getUnjoinedVideoFilesInRecording(recordingId);
            // A recording with no unjoined files is answered with forbidden, the same as a
            // permission failure.
            if (videos.isEmpty()) {
                throw forbidden();
            }
            List<VideoFileAllowedActions> allowedActions = videos.stream().map(video -> new VideoFileAllowedActions(video, getVisit())).toList();
            switch (action) {
                case PLAY:{
                    // A single file that cannot be played now refuses the whole recording. For
                    // example, with three files where the second fails canPlayNow, the request is
                    // forbidden.
                    if (allowedActions.stream().map(VideoFileAllowedActions::canPlayNow).anyMatch(a -> !a)) {
                        throw forbidden();
                    }
                    break;
                }
                case THUMBNAIL:{
                    if (allowedActions.stream().map(VideoFileAllowedActions::canShowThumbnailNow).anyMatch(a -> !a)) {
                        throw forbidden();
                    }
                    break;
                }
                // Every PlayAction other than PLAY and THUMBNAIL is refused for recordings.
                default:{
                    throw forbidden();
                }
            }

            PlaybackClipInfo ci = new PlaybackClipInfo();

            // Only PLAY sets the PRERECORD extend mode. THUMBNAIL keeps the value PlaybackClipInfo
            // starts with.
            if (action == PlayAction.PLAY) {
                ci.extendMode = ExtendMode.PRERECORD;
            }

            // Build a clip buffer spanning every video file in the recording
            VideoFile firstVideo = videos.getFirst();
            VideoFile lastVideo = videos.getLast();
            // The span runs from the first listed file's start timestamp to the last listed file's
            // end timestamp. The order of the repository's list therefore decides the clip's
            // bounds.
            ci.savedClip = new VideoFileClipBuffer(firstVideo.getStartTimeStamp(), firstVideo, lastVideo.getEndTimeStamp(), lastVideo, videos, null, 0, 0);
            ci.watermarkOptional = false;

            // Each stream change reassigns savedClip with the buffer it returns. When both indexes
            // are given, audio is applied first and then video.
            if (audioStreamIndex != null) {
                ci.savedClip = ci.savedClip.changeAudioStream(audioStreamIndex);
            }
            if (videoStreamIndex != null) {
                ci.savedClip = ci.savedClip.changeVideoStream(videoStreamIndex);
            }

            return ci;
        }
    }

    // Returns false for any file, offset or flag, so a recording never grants snapshot permission.
    @Override
    protected boolean checkSnapshotPermission(VideoFile vf, double offset, boolean extended, boolean unredacted) {
        return false; // Not applicable for entire recordings.
    }
}
