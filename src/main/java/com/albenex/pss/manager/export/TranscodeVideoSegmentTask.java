/*
 * Runs one ffmpeg command per clip part and writes the result to this task's segment file, using
 * the format's file extension. The video branch (scaled, cropped, redacted, watermarked) is added
 * unless the format is audio only, and the redacted audio branch unless it is a still image. MP4
 * and DVD therefore get both branches, AAC gets only audio and JPEG only video. The format's own
 * output options follow the filters.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterLink;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Transcodes the part of a video file a clip plays into the export's target format, with its
 * crop, redactions, burn-in and watermarks applied.
 */
public class TranscodeVideoSegmentTask extends VideoSegmentProducerTask {

    /** seconds of work expected per second of video */
    private static final double TRANSCODE_TIME_FACTOR = 0.5;

    private final ExportVideoFileSpec spec;
    private final ExportWatermarkSpec watermarkSpec;

    public TranscodeVideoSegmentTask(ExportTaskHelper helper, ExportVideoFileSpec spec, TargetVideoFormat format,
            ExportWatermarkSpec watermarkSpec) {
        // The size factor 1.0 counts the segment at the format's full size estimate for its
        // duration.
        super(helper, "Converting " + spec.videoFile.getName(), spec.duration, format, TRANSCODE_TIME_FACTOR, 1.0);
        this.spec = spec;
        this.watermarkSpec = watermarkSpec;
    }

    public ExportVideoFileSpec getSpec() {
        return spec;
    }

    @Override
    protected void doRun() throws Throwable {
        File out = segment.getTargetFile("segment", format.getFileExtension());
        ExportFfmpegCommand ffmpeg = mkFfmpegCommand();
        ffmpeg.setDescription("export segment " + spec);
        List<AvFilterLink> outputs = new ArrayList<>();
        if (format.getMediaType() != VideoFileMediaType.AUDIO) {
            outputs.add(ffmpeg.getScaledCroppedRedactedVideo(spec, format, watermarkSpec));
        }
        if (format.getMediaType() != VideoFileMediaType.IMAGE) {
            outputs.add(ffmpeg.getRedactedAudio(spec));
        }
        // The flag is true only when the format fixes a frame rate: DVD, or MP4 made with fps
        // above 0. AAC, JPEG and MP4 made with fps 0 store 0.
        ffmpeg.completeFilters(format.getFixedFrameRate() != 0.0, outputs.toArray(new AvFilterLink[0]));
        ffmpeg.addAll(format.getFfmpegOutputOptions());
        ffmpeg.outputFile(out);
        ffmpeg.run();
        advanceProgress();
    }
}
