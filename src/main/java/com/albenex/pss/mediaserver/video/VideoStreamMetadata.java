package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.codec.PixelFormatAndRange;
import com.albenex.pss.util.ObjectUtil;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * A video stream's codec, frame size, display aspect ratio, frame rate and codec data, plus what
 * is learnt about it later: bit rate, pixel format, default transform and whether it may be
 * passed through without transcoding.
 */
public class VideoStreamMetadata {

    public final Codec codec;
    public final Dimension frameSize;
    public final VideoDar dar;
    /**
     * Frames per second; 0 when unknown.
     */
    public final double fps;
    public final byte[] codecData;

    public Double bps;
    public boolean passthroughCertified;
    public PixelFormatAndRange.PixelFormat pixelFormat;
    public PixelFormatAndRange.ColorRange range;
    /**
     * Extra read-frame flag bits that select this stream.
     */
    public int streamFlag;
    /**
     * Whether frames are stored out of display order (B-frames).
     */
    public boolean reorderedFrames;
    /**
     * Another video stream of the same recording (for example a smaller one), or null.
     */
    public VideoStreamMetadata nextStream;

    private SimpleTransformMatrix defaultTransform;
    private Rectangle2D.Double defaultCrop;

    public VideoStreamMetadata(Codec codec, Dimension frameSize, VideoDar dar, double fps, byte[] codecData) {
        this.codec = codec;
        this.frameSize = frameSize;
        this.dar = dar == null ? VideoDar.SQUARE_PIXELS : dar;
        this.fps = fps;
        this.codecData = codecData;
    }

    /**
     * A copy of another stream's metadata, including what was learnt after construction.
     */
    public VideoStreamMetadata(VideoStreamMetadata o) {
        this(o.codec, o.frameSize, o.dar, o.fps, o.codecData);
        this.bps = o.bps;
        this.passthroughCertified = o.passthroughCertified;
        this.pixelFormat = o.pixelFormat;
        this.range = o.range;
        this.streamFlag = o.streamFlag;
        this.reorderedFrames = o.reorderedFrames;
        this.nextStream = o.nextStream;
        this.defaultTransform = o.defaultTransform;
        this.defaultCrop = o.defaultCrop;
    }

    /**
     * A copy of this metadata with another frame rate (everything else as here).
     */
    public VideoStreamMetadata withFps(double newFps) {
        VideoStreamMetadata copy = new VideoStreamMetadata(codec, frameSize, dar, newFps, codecData);
        copy.bps = bps;
        copy.passthroughCertified = passthroughCertified;
        copy.pixelFormat = pixelFormat;
        copy.range = range;
        copy.streamFlag = streamFlag;
        copy.reorderedFrames = reorderedFrames;
        copy.nextStream = nextStream;
        copy.defaultTransform = defaultTransform;
        copy.defaultCrop = defaultCrop;
        return copy;
    }

    /**
     * The frame size, or 0x0 when it is unknown, so callers never see null.
     */
    public Dimension getSafeFrameSize() {
        return frameSize != null ? frameSize : new Dimension(0, 0);
    }

    public void setBps(double bps) {
        this.bps = bps;
    }

    public void setPassthroughCertified(boolean passthroughCertified) {
        this.passthroughCertified = passthroughCertified;
    }

    public void setPixelFormat(PixelFormatAndRange.PixelFormat pixelFormat, PixelFormatAndRange.ColorRange range) {
        this.pixelFormat = pixelFormat;
        this.range = range;
    }

    public void setStreamFlag(int streamFlag) {
        this.streamFlag = streamFlag;
    }

    /**
     * The rotation or flip stored with the stream (an MP4 track matrix) and a crop to apply with
     * it, or null.
     */
    public void setDefaultTransform(SimpleTransformMatrix transform, Rectangle2D.Double crop) {
        this.defaultTransform = transform;
        this.defaultCrop = crop;
    }

    /**
     * The stored transform, or the identity when there is none.
     */
    public SimpleTransformMatrix getDefaultTransform() {
        return defaultTransform != null ? defaultTransform : SimpleTransformMatrix.IDENT;
    }

    /**
     * The frame size as it is shown: scaled for the display aspect ratio.
     */
    public Dimension getDisplaySize() {
        return dar.getDisplaySize(getSafeFrameSize());
    }

    /**
     * Same stream format: codec, size, aspect ratio, frame rate and codec data. Learnt values
     * such as bit rate are not compared.
     */
    public boolean isEqual(VideoStreamMetadata o) {
        return o != null
            && o.codec == codec
            && ObjectUtil.areEqual(o.frameSize, frameSize)
            && ObjectUtil.areEqual(o.dar, dar)
            && o.fps == fps
            && Arrays.equals(o.codecData, codecData);
    }

    @Override
    public String toString() {
        return "VideoStreamMetadata{" + codec + " " + (frameSize == null ? "?" : frameSize.width + "x" + frameSize.height)
            + " dar=" + dar + " fps=" + fps + (bps != null ? " bps=" + bps : "") + (pixelFormat != null ? " " + pixelFormat + "/" + range : "") + "}";
    }
}
