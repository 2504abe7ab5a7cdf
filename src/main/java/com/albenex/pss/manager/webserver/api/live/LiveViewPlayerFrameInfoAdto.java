package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.manager.logic.device.stream.AvStreamConsumerAvailability;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;

/**
 * JSON text message telling the browser player how to handle the frames that follow on a live
 * view web socket: sent when the stream starts or its format changes, and, carrying only
 * {@link #twoWayAudioState}, when talking back to the device becomes possible or impossible.
 * Fields left null are not sent.
 */
public class LiveViewPlayerFrameInfoAdto {

    /**
     * The form the frames are sent in, which decides how the player decodes them.
     */
    public enum LiveViewPlayerCodec {
        /** Fragmented MP4 for Media Source Extensions (H.264 or H.265 video). */
        MSE,
        /** Raw H.264 access units. */
        H264,
        /** AAC audio frames. */
        AAC,
        /** JPEG images. */
        JPEG,
        /** 32-bit float little-endian PCM audio. */
        PCM_F32LE;

        /**
         * The form in which frames of the codec are sent to the player: video goes as MSE when
         * the player supports it; PCM and G.711 audio are sent as float PCM. Null if the player
         * cannot be sent the codec.
         */
        public static LiveViewPlayerCodec fromCodec(Codec codec, LiveViewPlayerCapabilities capabilities) {
            if (codec == null) {
                return null;
            }
            switch (codec) {
                case H264:
                    return capabilities != null && capabilities.msePlayer ? MSE : H264;
                case H265:
                    return capabilities != null && capabilities.msePlayer ? MSE : null;
                case JPEG:
                    return JPEG;
                case AAC:
                    return AAC;
                case PCM_S16LE:
                case PCM_F32LE:
                case ALAW:
                case ULAW:
                    return PCM_F32LE;
                default:
                    return null;
            }
        }
    }

    /** Form of the frames. */
    public LiveViewPlayerCodec codec;

    /** For MSE, the MIME type and codecs of the stream, e.g. video/mp4; codecs="avc1.640028". */
    public String mimeCodec;

    /** Video frame width in pixels. */
    public Integer width;

    /** Video frame height in pixels. */
    public Integer height;

    /** Audio sample rate in Hz. */
    public Integer sampleRate;

    /** Number of audio channels. */
    public Integer channels;

    /** Whether the player should mirror the video horizontally. */
    public Boolean hFlip;

    /** False when the stream shows a placeholder (blue screen) rather than live frames. */
    public Boolean keepAlive;

    /** Transform the player should apply to the video. */
    public SimpleTransformMatrix transform;

    /** Whether the user can currently talk to the device over this stream. */
    public AvStreamConsumerAvailability twoWayAudioState;
}
