package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.awt.Dimension;

/**
 * Decides whether source video may be passed to the client as it is instead of being transcoded,
 * under the codec.h264passthrough flags set at start-up: bit 0 (1, the default) allows H.264
 * passthrough of certified streams, bit 1 (2) also allows streams not certified for passthrough,
 * and bit 2 (4) passes through even when annotations would need transcoding (for testing).
 */
public final class PassthroughHelper {

    public static final int FLAG_H264 = 1;
    public static final int FLAG_UNCERTIFIED = 2;
    public static final int FLAG_IGNORE_ANNOTATIONS = 4;

    /**
     * A source may carry up to this many times the bit rate the transcode would use (a plain
     * margin: passthrough costs the server nothing, so a somewhat higher rate is accepted).
     */
    private static final double MAX_BIT_RATE_FACTOR = 1.5;

    private static volatile int flags = FLAG_H264;

    private PassthroughHelper() {
    }

    public static void init(int passthroughFlags) {
        flags = passthroughFlags;
    }

    public static boolean ignoreAnnotations() {
        return (flags & FLAG_IGNORE_ANNOTATIONS) != 0;
    }

    /**
     * H.264 source that is certified for passthrough (unless uncertified streams are allowed),
     * whose bit rate, when known, is not far above what the transcode would use.
     */
    public static boolean isH264WithAcceptableBitRateAndCertification(VideoStreamMetadata videoMetadata, VideoCodecValues codecValues) {
        if ((flags & FLAG_H264) == 0 || videoMetadata == null || videoMetadata.codec != Codec.H264) {
            return false;
        }
        if (!videoMetadata.passthroughCertified && (flags & FLAG_UNCERTIFIED) == 0) {
            return false;
        }
        if (videoMetadata.bps != null && codecValues instanceof VideoCodecValues.H264VideoCodecValues h264) {
            return videoMetadata.bps <= h264.bitRateBits * MAX_BIT_RATE_FACTOR;
        }
        return true;
    }

    /**
     * JPEG source with square pixels that is no larger than the frame the transcode would make, so
     * it can be sent as it is.
     */
    public static boolean isJpegSuitableForPassthrough(VideoStreamMetadata videoMetadata, VideoCodecValues codecValues) {
        if (videoMetadata == null || videoMetadata.codec != Codec.JPEG || codecValues == null) {
            return false;
        }
        if (!VideoDar.hasSquarePixels(videoMetadata.getSafeFrameSize(), videoMetadata.dar)) {
            return false;
        }
        Dimension size = videoMetadata.getSafeFrameSize();
        return size.width > 0 && size.width <= codecValues.finalWidth && size.height <= codecValues.finalHeight;
    }
}
