package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;

/**
 * What a file copied to an export destination was made from: an incident clip, or a video file
 * (also when its original file is what is copied), so that an upload service can describe the
 * media and record the export against it.
 */
public class ExportArtefactMetadata {

    private final IncidentVideoClip incidentVideoClip;
    private final VideoFile videoFile;

    private ExportArtefactMetadata(IncidentVideoClip incidentVideoClip, VideoFile videoFile) {
        this.incidentVideoClip = incidentVideoClip;
        this.videoFile = videoFile;
    }

    public static ExportArtefactMetadata fromClip(IncidentVideoClip clip) {
        return new ExportArtefactMetadata(clip, null);
    }

    /** The original file copied, if any, is described by its video file. */
    public static ExportArtefactMetadata fromVideo(VideoFile videoFile, OriginalFile originalFile) {
        return new ExportArtefactMetadata(null, videoFile);
    }

    public boolean hasIncidentVideoClip() {
        return incidentVideoClip != null;
    }

    public IncidentVideoClip getIncidentVideoClip() {
        return incidentVideoClip;
    }

    public boolean hasVideoFile() {
        return videoFile != null;
    }

    public VideoFile getVideoFile() {
        return videoFile;
    }
}
