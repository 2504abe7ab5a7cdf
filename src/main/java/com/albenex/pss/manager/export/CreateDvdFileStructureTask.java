/*
 * Writes a dvdauthor XML config naming each segment's output as a VOB in one program chain of one
 * title, then runs dvdauthor to fill the target directory. The constructor registers every
 * segment's output as an input, so the segments are made first, and it sums their sizes and
 * durations for the estimates.
 */
package com.albenex.pss.manager.export;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Authors the DVD-Video file structure (VIDEO_TS) of the export's segments, which are already in
 * the DVD format: one title, a chapter per segment (dvdauthor).
 */
public class CreateDvdFileStructureTask extends ExternalToolTask {

    private final List<VideoSegmentProducerTask> segments;
    private final ExportTempFile fileStructure;

    public CreateDvdFileStructureTask(ExportTaskHelper helper, List<VideoSegmentProducerTask> segments) {
        super(helper);
        this.segments = segments;
        long size = 0;
        double duration = 0;
        for (VideoSegmentProducerTask s : segments) {
            addInput(s.getOutput());
            size += s.getOutput().getEstimatedSize();
            duration += s.getDuration();
        }
        this.fileStructure = new ExportTempFile(this, true, "DVD file structure", size, true);
        // Progress weight is the total duration times 100, rounded: segments of 30 s and 45.5 s
        // give 7550.
        addProgressStep("Authoring DVD", 100, Math.round(duration * 100));
    }

    public ExportTempFile getFileStructure() {
        return fileStructure;
    }

    /**
     * Escapes the characters that would break a double-quoted XML attribute; & is replaced first
     * so the entities added after it are not escaped again.
     */
    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    protected void doRun() throws Throwable {
        File dir = fileStructure.getTargetFile("dvd", "");
        if (!helper.shouldRunTaskEvenForSimulatedRun()) {
            advanceProgress();
            return;
        }
        File config = getExportTempFile("dvdauthor", ".xml");
        // Any TV norm other than NTSC is written as PAL.
        String format = helper.getJob().getTvNorm() == TvNorm.NTSC ? "ntsc" : "pal";
        try (PrintWriter w = new PrintWriter(config, StandardCharsets.UTF_8)) {
            w.println("<dvdauthor dest=\"" + xml(dir.getAbsolutePath()) + "\">");
            w.println(" <vmgm/>");
            w.println(" <titleset><titles>");
            w.println("  <video format=\"" + format + "\"/>");
            w.println("  <pgc>");
            for (VideoSegmentProducerTask s : segments) {
                File f = s.getOutput().getLocalFile();
                // Segments with no local file are left out of the chain.
                if (f != null) {
                    // chapters="0" marks a chapter at the start of each VOB, giving one chapter
                    // per segment.
                    w.println("   <vob file=\"" + xml(f.getAbsolutePath()) + "\" chapters=\"0\"/>");
                }
            }
            w.println("  </pgc>");
            w.println(" </titles></titleset>");
            w.println("</dvdauthor>");
        }
        runTool("dvdauthor", helper.getInitSettings().getDvdauthorTool(), "-x", config.getAbsolutePath());
        advanceProgress();
    }
}
