/*
 * Builds and runs one ffmpeg command that composes an n-up segment. A generated black colour
 * source of the format's size, frame rate and layout duration is the base. Each part of each cell
 * that has video is scaled into its cell, shifted in time to its layout offset, and overlaid onto
 * the running chain. Watermarks go on the result, silent 48 kHz audio is added unless the format
 * is an image, and output is cut to the layout duration.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFileInputFile;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilter;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterArg;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterLink;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Renders one part of a composite (n-up) layout: a black frame of the target size with each
 * device's footage scaled into its cell at the time it was recorded, then the watermarks; the
 * segment has silent audio.
 */
public class CreateCompositeVideoSegmentTask extends VideoSegmentProducerTask {

    private static final double COMPOSITE_TIME_FACTOR = 2.0;

    private final NupLayoutInfo layout;
    private final ExportWatermarkSpec watermarkSpec;

    public CreateCompositeVideoSegmentTask(ExportTaskHelper helper, NupLayoutInfo layout, TargetVideoFormat format,
            ExportWatermarkSpec watermarkSpec) {
        super(helper, "Composing video", layout.getDuration(), format, COMPOSITE_TIME_FACTOR, 1.0);
        this.layout = layout;
        this.watermarkSpec = watermarkSpec;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale, as ffmpeg
     * arguments need; 12.5 becomes "12.500".
     */
    private static String num(double d) {
        return String.format(Locale.ROOT, "%.3f", d);
    }

    @Override
    protected void doRun() throws Throwable {
        File out = segment.getTargetFile("composite", format.getFileExtension());
        ExportFfmpegCommand ffmpeg = mkFfmpegCommand();
        ffmpeg.setDescription("export composite");
        Dimension res = format.getResolution();
        // Formats without a fixed frame rate get 25 fps for the black base.
        double fps = format.getFixedFrameRate() > 0 ? format.getFixedFrameRate() : 25.0;
        ffmpeg.add("-f", "lavfi", "-i", "color=c=black:s=" + res.width + "x" + res.height + ":r=" + num(fps) + ":d=" + num(layout.getDuration()));
        AvFilterLink video = ffmpeg.filters().newFile().getVideo();
        for (NupLayoutInfo.Cell cell : layout.getCells()) {
            for (NupLayoutInfo.Part part : cell.parts()) {
                ExportVideoFileSpec spec = new ExportVideoFileSpec(part.video(), null, part.fileOffset(), part.duration(), null,
                        part.clip().getVideoStreamIndex(), part.clip().getAudioStreamIndex());
                // Stills and parts whose source has no video stream are skipped, so the black base
                // shows where they would be.
                if (part.video().isStill() || !accessVideo(spec).hasVideo()) {
                    continue;
                }
                AvFileInputFile input = part.video().isMultiFile() ? ffmpeg.getSourceMultiFile(spec, true) : ffmpeg.getSourceSingleFile(spec);
                // force_original_aspect_ratio=decrease fits the footage inside the cell without
                // distortion, so 1920x1080 in a 640x640 cell becomes 640x360. setpts restarts
                // timestamps at zero and delays them by the layout offset, e.g.
                // PTS-STARTPTS+3.500/TB for a part starting 3.5 s in.
                AvFilterLink scaled = ffmpeg.filters().newChain(input.getVideo())
                        .add(new AvFilter("scale").addArgs(new AvFilterArg("w", String.valueOf(cell.area().width)),
                                new AvFilterArg("h", String.valueOf(cell.area().height)),
                                new AvFilterArg("force_original_aspect_ratio", "decrease")))
                        .add(new AvFilter("setpts").addArg("PTS-STARTPTS+" + num(part.layoutOffset()) + "/TB"))
                        .getOutLink();
                // Each overlay chains onto the previous output, so later parts draw above earlier
                // ones; eof_action=pass lets the base show through once a part ends.
                video = ffmpeg.filters().newChain(video, scaled)
                        .add(new AvFilter("overlay").addArgs(new AvFilterArg("x", String.valueOf(cell.area().x)),
                                new AvFilterArg("y", String.valueOf(cell.area().y)), new AvFilterArg("eof_action", "pass")))
                        .getOutLink();
            }
        }
        video = ffmpeg.addWatermark(video, format, watermarkSpec);
        List<AvFilterLink> outputs = new ArrayList<>();
        outputs.add(video);
        if (format.getMediaType() != VideoFileMediaType.IMAGE) {
            outputs.add(ffmpeg.getSilentAudio(48000));
        }
        ffmpeg.completeFilters(true, outputs.toArray(new AvFilterLink[0]));
        ffmpeg.addAll(format.getFfmpegOutputOptions());
        // The explicit -t keeps the output to the layout duration.
        ffmpeg.add("-t", num(layout.getDuration()));
        ffmpeg.outputFile(out);
        ffmpeg.run();
        advanceProgress();
    }
}
