/*
 * Joins the outputs of several segment tasks into one temp file. It writes a concat demuxer list
 * of their local paths and runs ffmpeg with stream copy. The constructor registers each segment
 * output as an input and sizes both the joined output and the progress step from the segments'
 * totals.
 */
package com.albenex.pss.manager.export;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Joins segments made in the same target format into one file (ffmpeg's concat demuxer, streams
 * copied).
 */
public class ConcatenateVideosTask extends ExportTask {

    private final List<VideoSegmentProducerTask> segments;
    private final TargetVideoFormat format;
    private final ExportTempFile output;

    public ConcatenateVideosTask(ExportTaskHelper helper, List<VideoSegmentProducerTask> segments, TargetVideoFormat format) {
        super(helper);
        this.segments = segments;
        this.format = format;
        long size = 0;
        double duration = 0;
        for (VideoSegmentProducerTask s : segments) {
            addInput(s.getOutput());
            size += s.getOutput().getEstimatedSize();
            duration += s.getDuration();
        }
        // The estimated size is the sum of the segment estimates; segments of 30 s and 45 s give
        // progress weight 750 and 1500 as the second figure.
        this.output = new ExportTempFile(this, false, "joined video", size, true);
        addProgressStep("Joining video", (int) Math.max(1, Math.round(duration * 10)), Math.round(duration * 20));
    }

    public ExportTempFile getOutput() {
        return output;
    }

    private static String quote(String path) {
        return "'" + path.replace("'", "'\\''") + "'";
    }

    @Override
    protected void doRun() throws Throwable {
        File list = getExportTempFile("concat", ".txt");
        try (PrintWriter w = new PrintWriter(list, StandardCharsets.UTF_8)) {
            for (VideoSegmentProducerTask s : segments) {
                File f = s.getOutput().getLocalFile();
                // A segment with no local file is left out of the list instead of failing the
                // join.
                if (f != null) {
                    w.println("file " + quote(f.getAbsolutePath()));
                }
            }
        }
        File out = output.getTargetFile("joined", format.getFileExtension());
        ExportFfmpegCommand ffmpeg = mkFfmpegCommand();
        ffmpeg.setDescription("export concat");
        ffmpeg.add("-f", "concat", "-safe", "0", "-i", list.getAbsolutePath(), "-c", "copy");
        // Faststart is an MP4 muxer option, so it is added only for that extension.
        if (".mp4".equals(format.getFileExtension())) {
            ffmpeg.add("-movflags", "+faststart");
        }
        ffmpeg.outputFile(out);
        ffmpeg.run();
        advanceProgress();
    }
}
