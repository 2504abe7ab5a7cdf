/*
 * The constructor creates the output temp file, sized from the stored video, and registers one
 * progress step whose weight scales with the video's length. doRun builds an ffmpeg command that
 * reads the video's local copy and maps its streams. It chooses copy or re-encode for each kind of
 * stream and writes under the given name to the temp file's target. When ffmpeg ends, it advances
 * the step.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.VideoFile;

import java.io.File;

/**
 * Rewrites a stored video into the container its new name asks for (e.g. MP4), copying its
 * streams or, when asked, transcoding the audio to AAC and/or the video to H.264.
 */
public class RecontainVideoTask extends ExportTask {

    private final VideoFile video;
    private final String name;
    private final boolean transcodeAudio;
    private final boolean transcodeVideo;
    private final ExportTempFile output;

    public RecontainVideoTask(ExportTaskHelper helper, VideoFile video, String name, boolean transcodeAudio, boolean transcodeVideo) {
        super(helper);
        this.video = video;
        this.name = name;
        this.transcodeAudio = transcodeAudio;
        this.transcodeVideo = transcodeVideo;
        this.output = new ExportTempFile(this, false, "recontained " + video.getName(), video.safeGetSize(), true);
        double duration = video.getDurationInSeconds();
        // A 12-second video gives weight 120. Its estimate is 600 when copying and 6000 when the
        // video is transcoded; the weight is at least 1.
        addProgressStep("Converting " + video.getName(), (int) Math.max(1, Math.round(duration * 10)),
                Math.round(duration * (transcodeVideo ? 500 : 50)));
    }

    public ExportTempFile getOutput() {
        return output;
    }

    @Override
    protected void doRun() throws Throwable {
        File out = output.getNamedTargetFile(name, true);
        // The spec covers the whole file, from offset 0 with stream indexes 0 and no annotations;
        // it is only used to reach the file's local path.
        ExportVideoFileSpec spec = new ExportVideoFileSpec(video, null, 0.0, video.getDurationInSeconds(), null, 0, 0);
        ExportFfmpegCommand ffmpeg = mkFfmpegCommand();
        ffmpeg.setDescription("export recontain " + video.getName());
        ffmpeg.inputSingleFile(new File(accessVideo(spec).getLocalPath()));
        // The trailing "?" makes each mapping optional, so a file with no audio or no video still
        // converts.
        ffmpeg.add("-map", "0:v?", "-map", "0:a?");
        if (transcodeVideo) {
            ffmpeg.add("-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p");
        } else {
            ffmpeg.add("-c:v", "copy");
        }
        if (transcodeAudio) {
            ffmpeg.add("-c:a", "aac", "-b:a", "128k");
        } else {
            ffmpeg.add("-c:a", "copy");
        }
        if (name.toLowerCase().endsWith(".mp4")) {
            // Puts the MP4 index at the start of the file.
            ffmpeg.add("-movflags", "+faststart");
        }
        ffmpeg.outputFile(out);
        ffmpeg.run(null, makeProgressMonitor());
        advanceProgress();
    }
}
