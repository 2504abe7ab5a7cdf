package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoFile;

import java.awt.Dimension;

/**
 * The MP4 format of an incident export: the largest display size among the incident's videos
 * (even, at least 2x2; 1280x720 when none has video), or 1920x1080 for a composite (n-up) clip, at
 * the bit rate {@link #selectBitrate} gives for that size and the sources.
 */
public class Mp4TargetVideoFormatEvaluator extends BaseTargetVideoFormatEvaluator {

    private static final Dimension COMPOSITE_RESOLUTION = new Dimension(1920, 1080);
    private static final Dimension DEFAULT_RESOLUTION = new Dimension(1280, 720);

    private final boolean compositeClip;

    public Mp4TargetVideoFormatEvaluator(ExportTaskHelper helper, ExportVideoFileAccessorProvider provider, boolean compositeClip) {
        super(helper, provider);
        this.compositeClip = compositeClip;
    }

    @Override
    public TargetVideoFormat get() {
        Incident incident = helper.getIncident();
        Dimension res = null;
        int sourceBps = 0;
        if (incident != null) {
            for (IncidentVideoClip clip : incident.getClipsIncludingChildClips()) {
                for (VideoFile video : clip.getVideoFiles()) {
                    if (!video.hasVideo() || video.isStill()) {
                        continue;
                    }
                    Dimension d = video.getDisplaySize();
                    if (d != null && (res == null || (long) d.width * d.height > (long) res.width * res.height)) {
                        res = d;
                    }
                    Integer bps = evaluateClipBitrate(clip, video);
                    if (bps != null) {
                        sourceBps = Math.max(sourceBps, bps);
                    }
                }
            }
        }
        if (compositeClip) {
            res = COMPOSITE_RESOLUTION;
        } else if (res == null) {
            res = DEFAULT_RESOLUTION;
        }
        Dimension even = new Dimension(Math.max(2, res.width & ~1), Math.max(2, res.height & ~1));
        return TargetVideoFormat.forMp4(even, selectBitrate(even, sourceBps), 0);
    }
}
