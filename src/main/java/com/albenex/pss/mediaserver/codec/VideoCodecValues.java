package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.PlayQualityCodecMapping;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

/**
 * The output of a video transcode (or passthrough): codec, frame size before and after the
 * transform, whether the transform is applied to the pixels (otherwise it is left to the player
 * through the MP4 track matrix), aspect ratio and frame rate limit. {@link #compute} derives them
 * from the source, the crop/transform asked for and the client's parameters.
 */
public class VideoCodecValues {

    /** the source metadata, with its frame rate filled in from the request when it was unknown */
    public final VideoStreamMetadata srcMetadata;
    public final Codec outputCodec;
    /** the transform (rotation/flip) of the output */
    public final SimpleTransformMatrix transform;
    /** true when the transform (and crop) are applied to the pixels by the codec */
    public final boolean transformApplied;
    /** crop after the transform, in the 0-1 range, or null */
    public final Rectangle2D.Double crop;
    /** encoded frame size before the transform */
    public final int preRotateWidth;
    public final int preRotateHeight;
    /** frame size as shown, after the transform */
    public final int finalWidth;
    public final int finalHeight;
    public final VideoDar dar;
    /** highest frame rate to read from the source, 0 for no limit */
    public final int maxFrameRate;

    /**
     * The values of an H.264 encode: target bit rate and the constant frame rate of the output.
     */
    public static class H264VideoCodecValues extends VideoCodecValues {
        public final int bitRateBits;
        public final double cfrFps;

        H264VideoCodecValues(VideoStreamMetadata srcMetadata, SimpleTransformMatrix transform, boolean transformApplied,
                Rectangle2D.Double crop, int preRotateWidth, int preRotateHeight, int finalWidth, int finalHeight,
                VideoDar dar, int maxFrameRate, int bitRateBits, double cfrFps) {
            super(srcMetadata, Codec.H264, transform, transformApplied, crop, preRotateWidth, preRotateHeight, finalWidth,
                    finalHeight, dar, maxFrameRate);
            this.bitRateBits = bitRateBits;
            this.cfrFps = cfrFps;
        }
    }

    protected VideoCodecValues(VideoStreamMetadata srcMetadata, Codec outputCodec, SimpleTransformMatrix transform,
            boolean transformApplied, Rectangle2D.Double crop, int preRotateWidth, int preRotateHeight, int finalWidth,
            int finalHeight, VideoDar dar, int maxFrameRate) {
        this.srcMetadata = srcMetadata;
        this.outputCodec = outputCodec;
        this.transform = transform;
        this.transformApplied = transformApplied;
        this.crop = crop;
        this.preRotateWidth = preRotateWidth;
        this.preRotateHeight = preRotateHeight;
        this.finalWidth = finalWidth;
        this.finalHeight = finalHeight;
        this.dar = dar;
        this.maxFrameRate = maxFrameRate;
    }

    /**
     * Works out the values of a transcode. The output has square pixels at the source's display
     * size after the transform and crop, scaled down (keeping the aspect) to fit the smaller of
     * the client's max dimension and the quality's, with even sides.
     * @param src - the source stream
     * @param allowMatrixTransform - whether the output format can carry the transform as a track
     *     matrix; when false (or when there is a crop, or no browser-compatible matrix exists) the
     *     transform is applied to the pixels
     * @param cropAndTransform - the transform and crop asked for
     * @param clientParams - the client's quality and limits
     * @param fps - frame rate asked for, 0 or less for the source's
     * @param outputCodec - the codec to encode to
     */
    public static VideoCodecValues compute(VideoStreamMetadata src, boolean allowMatrixTransform,
            VideoCropAndTransform cropAndTransform, ClientCodecParams clientParams, double fps, Codec outputCodec) {

        VideoStreamMetadata srcMetadata = (src.fps <= 0 && fps > 0) ? src.withFps(fps) : src;

        SimpleTransformMatrix transform = cropAndTransform != null && cropAndTransform.transform != null
                ? cropAndTransform.transform : SimpleTransformMatrix.IDENT;
        Rectangle2D.Double crop = cropAndTransform != null ? cropAndTransform.crop : null;

        Dimension shown = transform.apply(srcMetadata.getDisplaySize());
        double width = shown.width;
        double height = shown.height;
        if (crop != null) {
            width *= crop.width;
            height *= crop.height;
        }

        PlayQualityCodecMapping.Values quality = PlayQualityCodecMapping.get(clientParams.quality);
        int limit = clientParams.maxDimension > 0 ? clientParams.maxDimension : Integer.MAX_VALUE;
        if (quality.maxDimension > 0) {
            limit = Math.min(limit, quality.maxDimension);
        }
        double longest = Math.max(width, height);
        double scale = longest > limit ? limit / longest : 1.0;
        int finalWidth = toEven(width * scale);
        int finalHeight = toEven(height * scale);

        boolean transformApplied = transform == SimpleTransformMatrix.IDENT
                || !allowMatrixTransform
                || crop != null
                || !transform.canConvertToBrowserCompatibleMp4Matrix();

        Dimension preRotate = transformApplied
                ? new Dimension(finalWidth, finalHeight)
                : transform.apply(new Dimension(finalWidth, finalHeight));

        int maxFrameRate = fps > 0 ? (int) Math.ceil(fps) : 0;

        if (outputCodec == Codec.H264) {
            double cfrFps = fps > 0 ? fps : (srcMetadata.fps > 0 ? srcMetadata.fps : DEFAULT_FPS);
            return new H264VideoCodecValues(srcMetadata, transform, transformApplied, crop, preRotate.width, preRotate.height,
                    finalWidth, finalHeight, VideoDar.SQUARE_PIXELS, maxFrameRate,
                    computeBitRate(srcMetadata, clientParams, quality, finalWidth, finalHeight), cfrFps);
        }
        return new VideoCodecValues(srcMetadata, outputCodec, transform, transformApplied, crop, preRotate.width,
                preRotate.height, finalWidth, finalHeight, VideoDar.SQUARE_PIXELS, maxFrameRate);
    }

    /**
     * The values when the source is passed through unchanged: its own codec, size and aspect ratio,
     * with the transform left to the player.
     */
    public static VideoCodecValues forPassthrough(VideoStreamMetadata src, SimpleTransformMatrix transform) {
        SimpleTransformMatrix t = transform != null ? transform : SimpleTransformMatrix.IDENT;
        Dimension size = src.getSafeFrameSize();
        Dimension shown = t.apply(size);
        return new VideoCodecValues(src, src.codec, t, false, null, size.width, size.height, shown.width, shown.height,
                src.dar, 0);
    }

    /** frame rate of the output when neither the request nor the source gives one */
    private static final double DEFAULT_FPS = 30.0;

    /** lowest bit rate an encode is given, whatever the size (a plain floor) */
    private static final int MIN_BIT_RATE = 100_000;

    /**
     * The quality's bit rate is meant for a 16:9 frame at its max dimension (1920 wide when the
     * quality has no limit); smaller frames get a share by area. The client's divisor is applied,
     * and where the source bit rate may be used it is taken, up to its maximum.
     */
    private static int computeBitRate(VideoStreamMetadata src, ClientCodecParams clientParams,
            PlayQualityCodecMapping.Values quality, int width, int height) {
        PlaybackSourceBitrateOptions sourceOptions = clientParams.sourceBitrateOptions;
        if (sourceOptions != null && sourceOptions.useSourceBitrate && src.bps != null && src.bps > 0) {
            return (int) Math.min(src.bps, sourceOptions.maximumBitrate);
        }
        double refLong = quality.maxDimension > 0 ? quality.maxDimension : 1920;
        double refArea = refLong * (refLong * 9 / 16);
        double share = Math.min(1.0, (double) width * height / refArea);
        double bitRate = quality.videoBitrate * share / clientParams.qdiv;
        return (int) Math.max(MIN_BIT_RATE, bitRate);
    }

    private static int toEven(double value) {
        int v = (int) Math.round(value) & ~1;
        return Math.max(2, v);
    }

    @Override
    public String toString() {
        return "VideoCodecValues{" + outputCodec + " " + finalWidth + "x" + finalHeight + " " + transform
                + (transformApplied ? " applied" : " matrix") + (maxFrameRate > 0 ? " max " + maxFrameRate + "fps" : "") + "}";
    }
}
