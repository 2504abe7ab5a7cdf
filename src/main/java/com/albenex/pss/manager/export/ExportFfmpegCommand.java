/*
 * Builds the ffmpeg command line for one export: it registers source inputs (a single file, or a
 * concat list for multi-file recordings), assembles filter chains for video (deinterlace, deblock,
 * still looping, crop, scale, transform, eq, redaction, padding, fps) and for audio (channel
 * redaction), and writes the sendcmd/asendcmd text files that change the redact, crop and aredact
 * filters over time. Time-varying redactions, watermarks and burn-in text come from stepping the
 * spec's annotation keyframe by keyframe and printing one timed command per step. Input options
 * must be added before the input they apply to is registered, because ffmpeg applies -ss, -t and
 * decoder options to the next -i. run() executes the assembled command, or only writes a stub
 * output in a simulated run.
 */
package com.albenex.pss.manager.export;

import com.coremedia.iso.Hex;
import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.mediaserver.burnin.BurninFormatter;
import com.albenex.pss.mediaserver.burnin.BurninFormatterFactory;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;
import com.albenex.pss.mediaserver.watermark.WatermarkHelper;
import com.albenex.pss.micrometer.MetricsRecorder;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFileInputFile;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilter;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterArg;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterChain;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterLink;
import com.albenex.pss.manager.export.AudioRedactCommand;
import com.albenex.pss.manager.export.RedactFilterInBetweeningCommand;
import com.albenex.pss.manager.export.RedactFilterKeyFrame;
import com.albenex.pss.manager.export.RedactFilterShape;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExportFfmpegCommand extends FfmpegCommandBuilder {
    
    private static final Log LOG = Log.makeLog();
    
    private final ExportTask task;
    private final ExportTaskHelper helper;
    /**
     * Overlay width per unit of height, used when keepOverlayAspectRatio is set to derive the
     * overlay width from the target height.
     */
    private static final double OVERLAY_ASPECT_RATIO = 1.7777777777777777;
    
    public ExportFfmpegCommand(ExportTask task, ExportTaskHelper helper) {
        super(helper.getInitSettings(), helper.dependencyResolver().getInstanceOf(MetricsRecorder.class));
        this.task = task;
        this.helper = helper;
    }

    public void run() throws InterruptedException, IOException {
        
        // When the helper says not to run, no ffmpeg process starts; outputFile still gets a stub
        // so later steps find a file.
        boolean runActualJob = helper.shouldRunTaskEvenForSimulatedRun();
        if (runActualJob) {
            // A progress monitor is passed only if the task currently has a progress step.
            run(null, task.getCurrentProgressStep() == null ? null : task.makeProgressMonitor());

        } else {
            // Simulated run: only create a stub output file
            FileUtil.createStubFile(outputFile);
        }
    }
    
    public AvFileInputFile getSourceSingleFile(ExportVideoFileSpec spec) throws IOException {
        // Hardware decoding is requested only when the helper allows it and the stored codec value
        // is 2; these options must precede the input registered next.
        addInputArgs(spec.startOffset, spec.duration, task.helper.shouldUseHardwareAcceleration() && spec.videoFile.getVideoCodec() == 2);
        return inputSingleFile(task.accessVideo(spec).getLocalPath(), FileType.FILE);
    }
    
    public AvFileInputFile getSourceMultiFile(ExportVideoFileSpec spec, boolean video) throws IOException {
        
        PssFileType fileType = spec.videoFile.getFileType();
        // Only WATCHGUARD_EVENT files can be concatenated; any other type fails with an
        // IOException.
        if (fileType != PssFileType.WATCHGUARD_EVENT) {
            throw new IOException("Unsupported video type for multifile export: " + fileType);
        }
        
        WatchGuardVideoFfmpegConcatBuilder concat = new WatchGuardVideoFfmpegConcatBuilder(inputs, task, spec, video);
        concat.processManifest(spec.startOffset, spec.duration);
        File concatFile = concat.generateInputFile();
        inputs.add(concatFile.getPath());
        // The concat list can start earlier than the clip, so the seek is shortened by that lead
        // time, e.g. startOffset 12.0 with 2.0 s before the clip gives -ss 10.0.
        addInputArgs(spec.startOffset - concat.getSegmentTimeBeforeClipStarts(), spec.duration, 
                task.helper.shouldUseHardwareAcceleration() && spec.videoFile.getVideoCodec() == 2);
        
        // "-safe 0" lets the concat demuxer accept any file path listed in the generated file.
        add("-f", "concat", "-safe", "0", "-i", concatFile.getAbsolutePath());
        
        // Returns the filter-graph handle for the input just added with -i.
        return filters().newFile();
    }
    
    /**
     * The sendcmd filter reads the file when ffmpeg runs, so callers may fill the returned file
     * after adding the filter but before running.
     */
    public File createSendCmdFilter(String name, AvFilterChain filters) {
        File cmdFile = task.getExportTempFile(name, ".txt");
        filters.add(new AvFilter("sendcmd")
                .addArg(new AvFilterArg("f", cmdFile.getPath())));
        return cmdFile;
    }
    
    private void createRedactCmdList(File cmdFile, String redactFilterName, String cropFilterName, 
            Dimension displayAspectRatio, ExportVideoFileSpec spec, Rectangle2D.Double watermarkArea,
            ExportWatermarkSpec watermarkSpec) throws FileNotFoundException {
        
        Rectangle2D.Double crop = null;
        if (spec.annotation != null) {
            crop = spec.annotation.getStaticCrop();
        }
        // Redaction coordinates are computed against the static crop and transform, so they line
        // up with the cropped, transformed frame.
        RedactFilterInBetweeningCommand cmd = new RedactFilterInBetweeningCommand(new VideoCropAndTransform(spec.getTransform(), crop), displayAspectRatio);
        RedactFilterKeyFrame keyFrame = new RedactFilterKeyFrame();
        // The same default keyframe serves as start and end for every watermark, so watermarks do
        // not move between keyframes.
        keyFrame.points = WatermarkHelper.getDefaultWatermarkFramePoints();
        
        try (PrintWriter writer = new PrintWriter(cmdFile)) {
            
            if (spec.annotation != null) {
                
                int commandCount = 0;
                // The annotation is stateful; its clock is reset to 0 before walking, and
                // createVolumeCmdList resets it the same way.
                spec.annotation.setTime(0.0);
                
                // Walks keyframes until the clock reaches duration + 0.5; a returned time of
                // duration + 1.0 ends the loop.
                while (spec.annotation.getTime() < spec.duration + 0.5) {
                    spec.annotation.getVideoRedactions(cmd, helper.getTimecodeTrackElementsForOverride());
                    addWatermarksRedaction(watermarkSpec, displayAspectRatio, cmd, keyFrame);
                    
                    
                    // Keyframes before the first redaction are skipped; after the first command,
                    // every keyframe writes one so that removals are also sent.
                    if (commandCount > 0 || cmd.hasRedactions()) {
                        // Scheduled 10 microseconds ahead of the keyframe and clamped at 0, e.g.
                        // keyframe 2.0 becomes 1.999990.
                        double reportTime = Math.max(0.0, spec.annotation.getTime() - 0.00001);
                        // Locale.ROOT keeps '.' as the decimal separator whatever the default
                        // locale is.
                        writer.printf(Locale.ROOT, "%.6f [enter] %s setup %s, %s config %s;\n", 
                                reportTime, redactFilterName, cmd.toRedactCommandArgs(false), cropFilterName, cmd.toCropArgs(false));

                        commandCount++;
                    }
                    
                    spec.annotation.setTime(spec.annotation.getNextVideoKeyFrameTime(spec.duration + 1.0));
                }
                
                // With no commands written, one setup at time 0 still configures the redact and
                // crop filters.
                if (commandCount == 0) {
                    writer.printf(Locale.ROOT, "%.6f [enter] %s setup %s, %s config %s;\n", 
                            0.0, redactFilterName, cmd.toRedactCommandArgs(false), cropFilterName, cmd.toCropArgs(false));
                }
                
                LOG.info("Wrote %s redactions to command file", commandCount);
                
            } else {
                
                addWatermarksRedaction(watermarkSpec, displayAspectRatio, cmd, keyFrame);
                
                // Without an annotation, one command at time 0 sets up the watermarks alone, or an
                // empty setup if there are none.
                writer.printf("0 [enter] %s setup %s;\n", redactFilterName, cmd.toRedactCommandArgs(false));
                LOG.info("Wrote %s redaction to command file", 
                        (watermarkSpec == null || watermarkSpec.watermarks() == null || watermarkSpec.watermarks().isEmpty()) 
                                ? "nothing" : "watermark");
                
            }
        }
    }

    private void addWatermarksRedaction(ExportWatermarkSpec watermarkSpec, Dimension displayAspectRatio,
            RedactFilterInBetweeningCommand cmd, RedactFilterKeyFrame keyFrame) {
        // Adds nothing when the spec, its list or the list is empty; each watermark becomes a TEXT
        // shape at offset 0.
        if (watermarkSpec != null && watermarkSpec.watermarks() != null && !watermarkSpec.watermarks().isEmpty()) {
            
            watermarkSpec.watermarks().stream()
                    .map(w -> watermarkSpec.redactionBuilder().buildForExport(w, displayAspectRatio))
                    .forEach(redaction -> cmd.addRedaction(RedactFilterShape.TEXT, redaction, keyFrame, keyFrame, 0.0, false));
            
        }
    }
    
    private void createBurninCmdFile(File cmdFile, String redactFilterName, ExportVideoFileAccessor exportAccessor
          , Date startTime, Device device, PssUserOrGroup operator, List<TimecodeTrackElementType> timecodeTrackElements) throws InterruptedException, IOException {
        
        
        // Records come in offset order from the generator; records without metadata are skipped
        // below.
        BurninStreamGenerator burninGenerator = new BurninStreamGenerator(exportAccessor, startTime, device, operator, task.helper.getLogic());
        BurninStreamGenerator.BurninStream burninStream = burninGenerator.getBurninIterator();
        BurninFormatter formatter = BurninFormatterFactory.create();
        

        int commandCount = 0;
        
        try (PrintWriter writer = new PrintWriter(cmdFile)) {
            while (burninStream.hasNext()) {
                BurninStreamGenerator.BurninRecord burnin = burninStream.next();
                if (burnin.burninMetadata != null) {
                    
                    // The formatter applies only when track elements are given or overrides exist;
                    // otherwise the metadata's raw value is written unchanged.
                    String burninText = 
                            ((timecodeTrackElements != null || helper.getTimecodeTrackElementsForOverride().hasOverrides()))
                            ? formatter.format(burnin.burninMetadata, AnnotationConfigIterator.onlyRequiredTrackElements(timecodeTrackElements, helper.getTimecodeTrackElementsForOverride()))
                            : burnin.burninMetadata.value();

                    double reportTime = Math.max(0.0, burnin.offset - 0.00001);
                    // The UTF-8 text is hex-encoded, so spaces or ';' in it cannot break the
                    // command-file syntax.
                    writer.printf(Locale.ROOT, "%.6f [enter] %s burnin %s;\n", reportTime, redactFilterName, Hex.encodeHex(burninText.getBytes(StandardCharsets.UTF_8)));
                    
                    commandCount++;
                }
            }
            
            // If no record had metadata, one fixed burnin command at 0 is still written so the
            // file is not empty.
            if (commandCount == 0) {
                writer.printf(Locale.ROOT, "%.6f [enter] %s burnin 20;\n", 0.0, redactFilterName);
            }
        }
        
        LOG.info("Wrote %s redactions to burnin file", commandCount);
    }

    /**
     * Adds a watermark-only chain (sendcmd then redact) to an existing link, with no source
     * annotation behind it.
     */
    public AvFilterLink addWatermark(AvFilterLink src, TargetVideoFormat format, ExportWatermarkSpec watermarkSpec) throws FileNotFoundException {
        AvFilterChain chain = filters().newChain(src);   
        File cmds = createSendCmdFilter("watermark", chain);
        final String redactFilterName = filters().getFilterInstanceName("redact", 0);
        chain.add(createRedactFilter(format.getPar()));

        // Placeholder device and file, only needed to build the spec for the watermark export
        Device fakeDevice = new Device("", 0);
        // Empty device and file values only satisfy the spec constructor; no media is read from
        // them.
        VideoFile fakeVf = new VideoFile(fakeDevice, "", null, new Date(0L), null, null, false, null, 0, 0, null);

        Dimension totalArea = format.getResolution();
        Rectangle actionSafeArea = format.getActionSafeArea();
        Rectangle2D.Double watermarkArea = null;
        // Computed only when the action-safe area differs from the full frame, as fractions of it,
        // e.g. 1920x1080 with safe area (96,54,1728,972) gives (0.05, 0.05, 0.9, 0.9).
        if (! ObjectUtil.areEqual(actionSafeArea.getBounds(), totalArea)) {
            watermarkArea = new Rectangle2D.Double(
                    actionSafeArea.getX() / totalArea.getWidth(),
                    actionSafeArea.getY() / totalArea.getHeight(),
                    actionSafeArea.getWidth() / totalArea.getWidth(),
                    actionSafeArea.getHeight() / totalArea.getHeight());
        }

        // The crop filter name is null because this chain has no crop filter.
        createRedactCmdList(cmds, redactFilterName, null, totalArea, new ExportVideoFileSpec(fakeVf, null, 0.0, 0.0, null, 0, 0), 
                watermarkArea, watermarkSpec);
        
        return chain.getOutLink();
    }
    
    /**
     * Returns null when no command was written, so the caller can omit asendcmd.
     */
    private File createVolumeCmdList(ExportVideoFileSpec spec, String aredactInstanceName
            , AudioStreamChannelMode channelMode) throws FileStoreUnavailableException, IOException, InterruptedException {
        
        File annotationTmpFile = task.getExportTempFile("aredact", ".txt");

        final AudioRedactCommand cmd = new AudioRedactCommand(channelMode);

        int commandCount = 0;
        try (PrintWriter writer = new PrintWriter(annotationTmpFile)) {
            
            if (spec.annotation != null) {
                spec.annotation.setTime(0.0);
                
                // Same keyframe walk as for video redactions, using audio keyframe times.
                while (spec.annotation.getTime() < spec.duration + 0.5) {
                    spec.annotation.getAudioRedactions(cmd);
                    // As with video, nothing is written until the first redaction; after that,
                    // every keyframe writes a command.
                    if (commandCount > 0 || cmd.hasRedactions()) {
                        double reportTime = Math.max(0.0, spec.annotation.getTime() - 0.00001);
                        writer.printf(Locale.ROOT, "%.6f [enter] %s chmap %s;\n", reportTime, aredactInstanceName, cmd.toRedactCommandArgs());
                        commandCount++;
                    }

                    spec.annotation.setTime(spec.annotation.getNextAudioKeyFrameTime(spec.duration + 1.0));
                }
                
            } else if (cmd.hasRedactions()) {
                // Without an annotation a command is written only if the command already holds
                // redactions.
                writer.printf(Locale.ROOT, "0.0 [enter] %s chmap %s;\n", aredactInstanceName, cmd.toRedactCommandArgs());
                commandCount++;
            }
        }
        
        LOG.info("Wrote %s volume changes to %s", commandCount, annotationTmpFile.getName());
        return commandCount > 0 ? annotationTmpFile : null;
    }
    
    public AvFilterLink addOverlayImageIfRequired(AvFilterLink input, Rectangle targetArea, double duration, boolean keepOverlayAspectRatio) throws IOException {
        
        ExportOverlay overlay = task.helper.getOverlay();
        // A disabled overlay leaves the graph unchanged and adds no input.
        if (! overlay.isEnabled()) {
            return input;
        }
        
        List<String> overlayArgs = getOverlayArgs(overlay);
        if (overlayArgs == null) {
            throw new IOException("Unsupported overlay format " + overlay);
        }
        
        // Format options go before the overlay input so ffmpeg applies them to it.
        addAll(overlayArgs);
        AvFileInputFile overlayFile = inputSingleFile(task.helper.getOverlayTempAccess().getLocalPath(), FileType.FILE);
        
        if (keepOverlayAspectRatio) {
            // Copied so the caller's rectangle is not changed.
            targetArea = new Rectangle(targetArea);
            // For a 2560x1080 area, 1080 x 1.7778 = 1920 leaves 640, so x becomes 640 and width -1
            // lets scale derive it; for 1440x1080 the value is negative, so the width stays and
            // height becomes -1.
            int overlayLeftPadding = targetArea.width - (int)(targetArea.height*OVERLAY_ASPECT_RATIO);
            if (overlayLeftPadding >= 0) {
                targetArea.x = overlayLeftPadding;
                targetArea.width = -1;
            } else {
                targetArea.height = -1;
            }
        }
        
        AvFilterChain scaleOverlay = filters().newChain(overlayFile.getVideo());
        scaleOverlay.add(new AvFilter("scale")
                .addArg(targetArea.width)
                .addArg(targetArea.height)
                );
        // A still overlay repeats its frame ceil(duration)+1 times at one frame per second, e.g.
        // 9.2 s gives 11 frames, so it outlasts the clip.
        if (overlay.getFormat().isStill() && duration > 0.0) {
            scaleOverlay.add(new AvFilter("loop")
                .addArg(new AvFilterArg("size", "1"))
                .addArg(new AvFilterArg("loop", String.valueOf(Math.ceil(duration) + 1))));
            scaleOverlay.add(new AvFilter("settb")
                .addArg("1"));
            scaleOverlay.add(new AvFilter("setpts")
                .addArg("N/TB"));
        }
        
        AvFilterChain addOverlay = filters().newChain(input, scaleOverlay.getOutLink());
        // shortest=1 ends the output with the shorter input, so the looped overlay cannot extend
        // the video.
        addOverlay.add(new AvFilter("overlay")
                .addArg("shortest=1")
                .addArg("x=" + targetArea.x)
                .addArg("y=" + targetArea.y)
                );
        
        return addOverlay.getOutLink();
    }
    
    /**
     * Returns null for any format other than APNG or PNG; the caller turns that into an
     * IOException.
     */
    private List<String> getOverlayArgs(ExportOverlay overlay) {
        
        List<String> overlayArgs;
        
        switch (overlay.getFormat()) {
        case APNG:
            overlayArgs = Arrays.asList("-f", "apng", "-ignore_loop", "1");
            break;
            
        case PNG:
            overlayArgs = Arrays.asList("-f", "image2", "-c:v", "png");
            break;
            
        default:
            overlayArgs = null;
            break;
        }
        
        return overlayArgs;
    }

    private AvFileInputFile getSourceFile(ExportVideoFileSpec spec, boolean video)
            throws FileStoreUnavailableException, IOException {

        AvFileInputFile file;
        // The video flag only matters for multi-file sources, where the concat list is built per
        // stream.
        if (spec.videoFile.isMultiFile()) {
            file = getSourceMultiFile(spec, video);
        } else {
            file = getSourceSingleFile(spec);
        }
        return file;
    }

    /**
     * Adds the -ss, -t and decoder options that go before the matching "-i".
     */
    private void addInputArgs(double startOffset, double duration, boolean useHardwareAcceleration) {
        // -ss is omitted for a zero or negative offset, while -t is always given.
        if (startOffset > 0) {
            add("-ss", "" + startOffset);
        }
        add("-t", "" + duration);
        
        if(useHardwareAcceleration) {
        	add("-c:v", "h264_cuvid");
        }
    }
    
    public AvFilterLink getScaledCroppedRedactedVideo(ExportVideoFileSpec spec, TargetVideoFormat targetFormat, ExportWatermarkSpec watermarkSpec) throws InterruptedException, IOException {
        // The source is registered as an input even when it has no video stream.
        final AvFileInputFile sourceFile = getSourceFile(spec, true);
        final ExportVideoFileAccessor fileAccess = task.accessVideo(spec);
        final AvFilterLink video;
        
        if (fileAccess.hasVideo()) {
            video = sourceFile.getVideo();
        } else {
            // No video stream: use a blank frame instead, looped below to the clip's duration.
            File blankFrame = task.helper.copyBlankFrameFile();
            AvFileInputFile blankFrameFile = inputSingleFile(blankFrame.getPath(), FileType.FILE);
            video = blankFrameFile.getVideo();
        }

        // The display size is transformed first, so the target area fits the frame as it will
        // appear.
        Dimension displayAspectRatio = spec.videoFile.getDisplaySize();
        displayAspectRatio = spec.getTransform().apply(displayAspectRatio);
        Rectangle targetArea = targetFormat.getTargetAreaForAction(displayAspectRatio);
        
        Codec codec = Codec.forDbValue(spec.videoFile.getVideoCodec()); 
        // Deblocking is added only for codecs without an in-loop filter and only when both frame
        // dimensions are known.
        boolean deblock = ! codecHasInLoopBlockingFilter(codec)
                && spec.videoFile.getFrameWidth() > 0 && spec.videoFile.getFrameHeight() > 0;
        
        AvFilterChain videoFilters = filters().newChain(video);
        if (fileAccess.wasConvertedOnIngest()) {
            videoFilters.add(AvFilter.deinterlace());
        }
        
        if (deblock) {
            videoFilters.add(AvFilter.deblock());
        }
        
        // Stills and video-less sources are looped at 25 fps: ceil(duration*25)+1 frames, e.g. 4.0
        // s gives 101, each stamped N/25 s.
        if ((spec.videoFile.isStill() && spec.duration > 0) || !fileAccess.hasVideo()) {
            videoFilters.add(new AvFilter("loop")
                .addArg(new AvFilterArg("size", "1"))
                .addArg(new AvFilterArg("loop", String.valueOf(Math.ceil(spec.duration * 25) + 1))));
            videoFilters.add(new AvFilter("settb")
                .addArg("1/25"));
            videoFilters.add(new AvFilter("setpts")
                .addArg("N/(25*TB)"));
        }
        
        File redactCmdFile = null;
        File burninCmdFile = null;
        // sendcmd is placed ahead of crop and redact so its commands reach both; burn-in text
        // needs a second command file.
        if (spec.annotation != null || (watermarkSpec != null && watermarkSpec.watermarks() != null && !watermarkSpec.watermarks().isEmpty())) {
            redactCmdFile = createSendCmdFilter("redact", videoFilters);
            if (spec.annotation != null && spec.annotation.requiresBurninText()) {
                burninCmdFile = createSendCmdFilter("burnin", videoFilters);
            }
        }

        // This is the name the redaction command file uses to address the crop filter added next.
        final String cropFilterInstance = filters().getFilterInstanceName("crop", 0);
        videoFilters.add(new AvFilter("crop")
                .addArg(new AvFilterArg("fr_eval", "1"))
                );
        // The scale size is computed before the transform by inverting it, so after transform the
        // frame matches targetArea; for example, if the transform swaps width and height,
        // 1080x1920 becomes 1920x1080.
        final Dimension scaleTarget = spec.getTransform().invert().apply(targetArea.getSize());
        videoFilters.add(AvFilter.resize(scaleTarget));

        transform(videoFilters, spec.getTransform());
        
        if (spec.annotation != null && spec.annotation.getEqArgs() != null) {
            videoFilters.add(new AvFilter("eq")
                    .addArgs(eqArgsToFilterArgs(spec.annotation.getEqArgs())));
        }
        
        final String redactFilterInstance = filters().getFilterInstanceName("redact", 0);
        videoFilters.add(createRedactFilter(targetFormat.getPar()));
        
        // The command files are written only now, once the redact instance name they address is
        // known; redaction and burn-in commands both target that same instance.
        if (redactCmdFile != null) {
            createRedactCmdList(redactCmdFile, redactFilterInstance, cropFilterInstance, displayAspectRatio, spec, null, watermarkSpec);
        }
        if (burninCmdFile != null) {
            List<TimecodeTrackElementType> timecodeTrackElements = spec.annotation.getTimecodeTrackElements();
            createBurninCmdFile(burninCmdFile, redactFilterInstance, fileAccess, spec.startTime, spec.device, spec.operator, timecodeTrackElements);
        }
        
        // Padding places the scaled frame at targetArea inside the full output resolution when the
        // two sizes differ.
        boolean pad = !targetArea.getSize().equals(targetFormat.getResolution());
        if (pad) {
            videoFilters.add(AvFilter.pad(targetFormat.getResolution(), targetArea));
        }
        
        // A fixed frame rate of 0 means the source rate is kept.
        if (targetFormat.getFixedFrameRate() != 0.0) {
            videoFilters.add(new AvFilter("fps")
                .addArg(targetFormat.getFixedFrameRateForFfmpeg())
                .addArg(0L));
        }
        
        return videoFilters.getOutLink();
	}

    /**
     * true means no deblock filter is added; null and every codec value except the two listed
     * count as true.
     */
    private boolean codecHasInLoopBlockingFilter(Codec codec) {
        if(codec == null) {
            return true;
        }
        
        switch(codec.dbValue()) {
        case 11:
        case 0x0104:
            return false;

        default:
            return true;
        }
    }
    
    public AvFilterLink getRedactedAudio(ExportVideoFileSpec spec) throws IOException, InterruptedException {
        
        final ExportVideoFileAccessor fileAccess = task.accessVideo(spec);

        String audioLayout = null;
        AvFilterLink audioInput;
        if (!fileAccess.hasAudio()) {
        	// Sources without audio get a silent stream with no redaction filters.
        	audioInput = getSilentAudio(null);

        } else {
            final AvFileInputFile sourceFile = getSourceFile(spec, false);

			// Picks the audio stream chosen in the spec from the source input.
			audioInput = sourceFile.getAudio(spec.getAudioStreamIndex());
			// For mono sources, "stereo" is passed as the aredact layout argument.
			if(fileAccess.isMono()) {
				audioLayout = "stereo";
			}
			final String aredactInstanceName = filters().getFilterInstanceName("aredact", 1);
			File volumeCmdTmpFile = createVolumeCmdList(spec, aredactInstanceName, fileAccess.getAudioChannelMode());

			// The raw stream is returned unless there are volume commands or a layout to apply.
			if (volumeCmdTmpFile != null || audioLayout != null) {
				AvFilterChain audioFilters = filters().newChain(audioInput);
				if (volumeCmdTmpFile != null) {
					audioFilters.add(new AvFilter("asendcmd")
							.addArg(new AvFilterArg("f", volumeCmdTmpFile.getPath())));
				}

				AvFilter aredact = new AvFilter("aredact");
				if (audioLayout != null) {
					aredact.addArg(audioLayout);
				}
				audioFilters.add(aredact);


				audioInput = audioFilters.getOutLink();
			}
		}

        return audioInput;
    }

    
    /**
     * Builds the redact filter, whose text rendering uses the configured font directory.
     */
    protected AvFilter createRedactFilter(double par) {
        AvFilter filter = new AvFilter("redact");
        filter.addArg(new AvFilterArg("fontdir", OsUtil.getProperty("redact.text.fontdir")));
        // xscale is 1/par for a usable pixel aspect ratio, e.g. par 1.3333 gives 0.75; par at or
        // below 0.1 gives 1.0, and no argument is added.
        double xscale = par > 0.1 ?  1.0/par : 1.0; 
        if (xscale != 1.0) {
            filter.addArg(new AvFilterArg("xscale", "" + xscale));
        }
        
        // The font directory is also recorded in inputs, like the concat file.
        inputs.add(OsUtil.getProperty("redact.text.fontdir"));
        
        return filter;
    }
    
    /**
     * Keeps only non-default values as compared by exact string, so "1.0" is passed although "1"
     * is dropped; e.g. contrast "1.2" and brightness "0" yield just contrast.
     */
    private AvFilterArg[] eqArgsToFilterArgs(FilterFrameInfo.FilterFrameEqArgs eq) {
        ArrayList<AvFilterArg> args = new ArrayList<>();
        if (eq.contrast != null && ! "1".equals(eq.contrast)) {
            args.add(new AvFilterArg("contrast", eq.contrast));
        }
        if (eq.saturation != null && ! "1".equals(eq.saturation)) {
            args.add(new AvFilterArg("saturation", eq.saturation));
        }
        if (eq.brightness != null && ! "0".equals(eq.brightness)) {
            args.add(new AvFilterArg("brightness", eq.brightness));
        }
        if (eq.gamma != null && ! "1".equals(eq.gamma)) {
            args.add(new AvFilterArg("gamma", eq.gamma));
        }
        // Returns an empty array when every value is null or at its default.
        return args.toArray(new AvFilterArg[args.size()]);
    }
}
