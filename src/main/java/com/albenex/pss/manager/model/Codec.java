package com.albenex.pss.manager.model;

import java.util.Arrays;
import java.util.List;

/**
 * The audio, video and image codecs the server knows. Each has the number that is stored for it
 * (video_file.video_codec and audio_codec, and the media files' own metadata); 0 means none. The
 * constant names follow the decoder library's codec names.
 */
public enum Codec {
    AAC(1, false),
    H264(2, true),
    PCM_S16LE(3, false),
    ALAW(9, false),
    MPEG4(11, true),
    JPEG(12, true),
    MP2(13, false),
    ULAW(15, false),
    H265(19, true),
    MP3(0x100, false),
    AC3(0x101, false),
    VORBIS(0x102, false),
    MPEG1VIDEO(0x103, true),
    MPEG2VIDEO(0x104, true),
    OPUS(0x105, false),
    WMAV2(0x106, false),
    WMAPRO(0x107, false),
    WMV3VIDEO(0x108, true),
    ADPCM_MS(0x109, false),
    PCM_S24LE(0x10a, false),
    PCM_F32LE(0x10b, false),
    PNG(0x10c, true),
    BMP(0x10d, true),
    GIF(0x10e, true);

    public static final List<Codec> ALL_AUDIO_CODECS =
            Arrays.stream(values()).filter(c -> !c.video).toList();

    public static final List<Codec> ALL_VIDEO_CODECS =
            Arrays.stream(values()).filter(c -> c.video).toList();

    private final int dbValue;
    private final boolean video;

    Codec(int dbValue, boolean video) {
        this.dbValue = dbValue;
        this.video = video;
    }

    /**
     * The number stored for the codec.
     */
    public int dbValue() {
        return dbValue;
    }

    /**
     * The codec stored as the given number; null for 0 or an unknown number.
     */
    public static Codec forDbValue(int dbValue) {
        for (Codec c : values()) {
            if (c.dbValue == dbValue) {
                return c;
            }
        }
        return null;
    }

    /**
     * The codec with the given name, ignoring case; null if there is none.
     */
    public static Codec forName(String name) {
        if (name == null) {
            return null;
        }
        for (Codec c : values()) {
            if (c.name().equalsIgnoreCase(name.trim())) {
                return c;
            }
        }
        return null;
    }

    /**
     * True for the codecs whose samples all have the same size, so that consecutive samples can
     * be passed to the decoder as one.
     */
    public boolean canCombineSamplesWhenSendingToLibAvCodec() {
        return getFixedBytesPerSample(1) > 0;
    }

    /**
     * The bytes one sample takes for the given number of channels; 0 when samples vary in size.
     */
    public int getFixedBytesPerSample(int channels) {
        switch (this) {
            case ALAW:
            case ULAW:
                return channels;
            case PCM_S16LE:
                return 2 * channels;
            case PCM_S24LE:
                return 3 * channels;
            case PCM_F32LE:
                return 4 * channels;
            default:
                return 0;
        }
    }
}
