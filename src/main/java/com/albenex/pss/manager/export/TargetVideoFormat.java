package com.albenex.pss.manager.export;

import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The media an export writes: MP4 (H.264/AAC) at a resolution and bit rate, DVD MPEG-2 of a TV
 * norm, AAC audio only, or JPEG stills. It gives the ffmpeg output options, the file extension,
 * the frame size and pixel aspect ratio, the fixed frame rate (0 for none) and the action safe
 * area titles keep within.
 */
public class TargetVideoFormat {

    /** ffmpeg's thread count for export encodes ("auto" or a number); set from the init settings */
    public static volatile String MAX_THREADS = "auto";

    /** fraction of each side outside the action safe area of TV formats */
    private static final double TV_ACTION_SAFE_MARGIN = 0.05;

    private final VideoFileMediaType mediaType;
    private final Dimension resolution;
    private final double par;
    private final double fixedFrameRate;
    private final String fixedFrameRateForFfmpeg;
    private final String fileExtension;
    private final List<String> outputOptions;
    private final boolean tvSafeArea;
    private final double stillImageSizeFactor;

    private TargetVideoFormat(VideoFileMediaType mediaType, Dimension resolution, double par, double fixedFrameRate,
            String fixedFrameRateForFfmpeg, String fileExtension, List<String> outputOptions, boolean tvSafeArea,
            double stillImageSizeFactor) {
        this.mediaType = mediaType;
        this.resolution = resolution;
        this.par = par;
        this.fixedFrameRate = fixedFrameRate;
        this.fixedFrameRateForFfmpeg = fixedFrameRateForFfmpeg;
        this.fileExtension = fileExtension;
        this.outputOptions = outputOptions;
        this.tvSafeArea = tvSafeArea;
        this.stillImageSizeFactor = stillImageSizeFactor;
    }

    private static List<String> threads(List<String> options) {
        List<String> result = new ArrayList<>(options);
        String threads = MAX_THREADS;
        if (threads != null && !threads.isBlank()) {
            result.add("-threads");
            result.add(threads.trim());
        }
        return result;
    }

    /**
     * H.264/AAC MP4 at the resolution (square pixels) and video bit rate (bits/s); fps 0 keeps the
     * source frame rate.
     */
    public static TargetVideoFormat forMp4(Dimension resolution, int videoBitRate, double fps) {
        List<String> o = new ArrayList<>(List.of("-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p",
                "-b:v", String.valueOf(videoBitRate), "-maxrate", String.valueOf(videoBitRate * 3 / 2),
                "-bufsize", String.valueOf(videoBitRate * 2), "-c:a", "aac", "-b:a", "128k", "-ar", "48000",
                "-movflags", "+faststart", "-f", "mp4"));
        String ffFps = fps > 0 ? String.format(Locale.ROOT, "%.3f", fps) : null;
        return new TargetVideoFormat(VideoFileMediaType.VIDEO, new Dimension(resolution), 1.0, Math.max(0, fps), ffFps,
                ".mp4", threads(o), false, 0.1);
    }

    /** DVD video (MPEG-2 program stream) of the norm, with the display aspect ratio. */
    public static TargetVideoFormat forDvd(TvNorm norm, AspectRatio displayAspectRatio) {
        Dimension res = norm.getResolution();
        double par = displayAspectRatio.getValue() * res.height / res.width;
        List<String> o = List.of("-target", norm.getFfmpegTargetPrefix() + "-dvd", "-aspect", displayAspectRatio.getFfmpegValue());
        return new TargetVideoFormat(VideoFileMediaType.VIDEO, res, par, norm.getFrameRate(), norm.getFfmpegFrameRate(),
                ".mpg", threads(o), true, 0.2);
    }

    /** Audio only: AAC in MP4. */
    public static TargetVideoFormat forAac() {
        List<String> o = List.of("-vn", "-c:a", "aac", "-b:a", "128k", "-ar", "48000", "-f", "mp4");
        return new TargetVideoFormat(VideoFileMediaType.AUDIO, new Dimension(0, 0), 1.0, 0, null, ".mp4", threads(o), false, 0);
    }

    /** A JPEG still at the resolution. */
    public static TargetVideoFormat forImage(Dimension resolution) {
        List<String> o = List.of("-frames:v", "1", "-q:v", "2", "-f", "image2");
        return new TargetVideoFormat(VideoFileMediaType.IMAGE, new Dimension(resolution), 1.0, 0, null, ".jpg", o, false, 1.0);
    }

    public VideoFileMediaType getMediaType() {
        return mediaType;
    }

    public Dimension getResolution() {
        return new Dimension(resolution);
    }

    /** pixel aspect ratio (width/height of one pixel) */
    public double getPar() {
        return par;
    }

    /** 0.0 when the source frame rate is kept */
    public double getFixedFrameRate() {
        return fixedFrameRate;
    }

    public String getFixedFrameRateForFfmpeg() {
        return fixedFrameRateForFfmpeg;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public List<String> getFfmpegOutputOptions() {
        return new ArrayList<>(outputOptions);
    }

    /**
     * Relative size of a still (title page) segment against the same length of video; used for
     * size estimates.
     */
    public double getStillImageSizeFactor() {
        return stillImageSizeFactor;
    }

    /** The area of the frame titles and watermarks stay in. */
    public Rectangle getActionSafeArea() {
        return getTargetAreaForAction(resolution);
    }

    /** The action safe area within a frame of the size given (whole frame for non TV formats). */
    public Rectangle getTargetAreaForAction(Dimension size) {
        if (!tvSafeArea) {
            return new Rectangle(0, 0, size.width, size.height);
        }
        int mx = (int) Math.round(size.width * TV_ACTION_SAFE_MARGIN);
        int my = (int) Math.round(size.height * TV_ACTION_SAFE_MARGIN);
        return new Rectangle(mx, my, size.width - 2 * mx, size.height - 2 * my);
    }

    /** Expected bytes for the seconds given (video and audio). */
    public long estimateSize(double seconds) {
        long bitsPerSecond = mediaType == VideoFileMediaType.AUDIO ? 128_000
                : mediaType == VideoFileMediaType.IMAGE ? 0
                : com.albenex.pss.mediaserver.VideoGeneration.getVideoBitRate(resolution) + 128_000L;
        return (long) (bitsPerSecond * Math.max(0, seconds) / 8);
    }

    @Override
    public String toString() {
        return "TargetVideoFormat{" + mediaType + " " + resolution.width + "x" + resolution.height + fileExtension + "}";
    }
}
