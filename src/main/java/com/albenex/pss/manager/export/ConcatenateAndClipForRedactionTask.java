/*
 * Builds one redaction source file from a project's original clip. For each video file the clip
 * spans with a positive duration, it re-encodes that stretch into a temporary MP4 part. It then
 * lists the parts for ffmpeg's concat demuxer, joins them by stream copy, copies the result below
 * the output directory and records it in the job's export files. Re-encoding every part to the
 * same codecs first is what lets the join copy streams without decoding.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.model.ExportJobExportFile;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.calipsa.RedactionProject;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Makes the footage of a redaction project: the part of each video file the project's original
 * clip plays, converted to H.264/AAC MP4, joined into one file that is written to the export's
 * output as "&lt;project name&gt;.mp4" for the redaction service to work on.
 */
public class ConcatenateAndClipForRedactionTask extends ExportTask {

    private final RedactionProject project;
    private final IncidentVideoClip clip;

    public ConcatenateAndClipForRedactionTask(ExportTaskHelper helper, RedactionProject project) {
        super(helper);
        this.project = project;
        this.clip = project.getOriginalClip();
        // A missing clip counts as zero seconds, so the step still gets weight 1 and doRun reports
        // the missing clip; a 12.5 s clip gives weight 125 and 6250 as the second figure.
        double duration = clip == null ? 0 : clip.getDurationInSeconds();
        addProgressStep("Preparing footage for redaction", (int) Math.max(1, Math.round(duration * 10)), Math.round(duration * 500));
    }

    public String outputFileName() {
        String name = ExportFilenameSanitiser.sanitiseFileName(project.getProjectName() == null ? "" : project.getProjectName());
        // doRun calls this twice, for the target path and for the recorded name, so both match. A
        // null project name, or one the sanitiser empties, falls back to the job signature.
        return (name.isEmpty() ? "redaction-" + helper.getJob().getSignature() : name) + ".mp4";
    }

    private static String num(double d) {
        // Locale.ROOT keeps a dot as the decimal separator for ffmpeg, so 2.5 becomes "2.500" and
        // not "2,500".
        return String.format(Locale.ROOT, "%.3f", d);
    }

    @Override
    protected void doRun() throws Throwable {
        // This check comes before the simulated-run shortcut, so a project without a clip fails
        // even when nothing is made.
        if (clip == null) {
            throw new ExportException("Redaction project " + project.getProjectName() + " has no clip");
        }
        if (!helper.shouldRunTaskEvenForSimulatedRun()) {
            advanceProgress();
            return;
        }
        VideoFileClipBuffer buffer = new VideoFileClipBuffer(clip);
        List<File> parts = new ArrayList<>();
        for (VideoFileClipBuffer.ClipBufferFile file : buffer.getClipFiles()) {
            if (file.getDuration() <= 0) {
                continue;
            }
            helper.checkCancelled();
            ExportVideoFileSpec spec = new ExportVideoFileSpec(file.getVideoFile(), null, file.getStartOffset(), file.getDuration(),
                    null, buffer.getVideoStreamIndex(), buffer.getAudioStreamIndex());
            File part = getExportTempFile("redactpart", ".mp4");
            ExportFfmpegCommand ffmpeg = mkFfmpegCommand();
            ffmpeg.setDescription("redaction part " + spec);
            if (file.getVideoFile().isMultiFile()) {
                ffmpeg.getSourceMultiFile(spec, true);
            } else {
                ffmpeg.getSourceSingleFile(spec);
            }
            // The trailing ? lets the map match nothing, so a file without audio or video still
            // converts; -t cuts the part to the clip's share of this file.
            ffmpeg.add("-map", "0:v:0?", "-map", "0:a:0?", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-t", num(file.getDuration()));
            ffmpeg.outputFile(part);
            ffmpeg.run();
            parts.add(part);
        }
        if (parts.isEmpty()) {
            throw new ExportException("Redaction project " + project.getProjectName() + " has no footage");
        }
        File joined = getExportTempFile("redaction", ".mp4");
        File list = getExportTempFile("redaction", ".txt");
        try (PrintWriter w = new PrintWriter(list, StandardCharsets.UTF_8)) {
            for (File f : parts) {
                // Single quotes inside a path are closed, escaped and reopened as the concat list
                // syntax needs, so it's becomes 'it'\''s'.
                w.println("file '" + f.getAbsolutePath().replace("'", "'\\''") + "'");
            }
        }
        ExportFfmpegCommand concat = mkFfmpegCommand();
        concat.setDescription("redaction concat");
        // -safe 0 lets the list name absolute temp paths, and +faststart puts the MP4 index at the
        // front of the file.
        concat.add("-f", "concat", "-safe", "0", "-i", list.getAbsolutePath(), "-c", "copy", "-movflags", "+faststart");
        concat.outputFile(joined);
        concat.run();
        ExclusiveFileStoreFile target = CopyArtefactToExportDirTask.resolve(helper.getOutputDir(), outputFileName());
        long size = target.copyFrom(joined).getSize();
        // Other tasks of the job add to the same list while holding the job's lock.
        synchronized (helper.getJob()) {
            helper.getJob().getExportFiles().add(new ExportJobExportFile(outputFileName(), ExportFileType.MEDIA, size));
        }
        parts.forEach(File::delete);
        advanceProgress();
    }
}
