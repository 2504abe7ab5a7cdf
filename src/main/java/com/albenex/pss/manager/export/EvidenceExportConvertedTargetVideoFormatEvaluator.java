package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoFile;

import java.awt.Dimension;

/**
 * The format one clip file is converted to for an evidence export: a JPEG for a still, AAC for a
 * file without video, otherwise MP4 at the video's own display size and a bit rate from
 * {@link #selectBitrate}.
 */
public class EvidenceExportConvertedTargetVideoFormatEvaluator extends BaseTargetVideoFormatEvaluator {

    private final IncidentVideoClip clip;
    private final VideoFile video;

    public EvidenceExportConvertedTargetVideoFormatEvaluator(ExportTaskHelper helper, ExportVideoFileAccessorProvider provider,
            IncidentVideoClip clip, VideoFile video) {
        super(helper, provider);
        this.clip = clip;
        this.video = video;
    }

    @Override
    public TargetVideoFormat get() {
        Dimension d = video.getDisplaySize();
        Dimension res = d == null || d.width <= 0 || d.height <= 0 ? new Dimension(1280, 720)
                : new Dimension(Math.max(2, d.width & ~1), Math.max(2, d.height & ~1));
        if (video.isStill()) {
            return TargetVideoFormat.forImage(res);
        }
        if (!video.hasVideo()) {
            return TargetVideoFormat.forAac();
        }
        Integer bps = evaluateClipBitrate(clip, video);
        return TargetVideoFormat.forMp4(res, selectBitrate(res, bps == null ? 0 : bps), 0);
    }
}
