package com.albenex.pss.mediaserver;

import com.albenex.pss.util.Log;

import java.util.EnumMap;
import java.util.Map;

/**
 * The transcoding values used for each {@link PlayQuality}: the largest frame dimension, the video
 * bit rate and the audio bit rate. The values can be overridden at run time from the
 * {@code codec.overrides} init setting or the support page, as a list of
 * {@code QUALITY.key=value} entries separated by commas, semicolons or white space, for example
 * {@code STANDARD.videoBitrate=1500000;LOW.maxDimension=480}. Keys are {@code maxDimension},
 * {@code videoBitrate} and {@code audioBitrate}.
 */
public final class PlayQualityCodecMapping {

    private static final Log LOG = Log.makeLog();

    /**
     * The values for one quality. A max dimension of 0 means no limit (the source size is kept).
     */
    public static final class Values {
        public final int maxDimension;
        public final int videoBitrate;
        public final int audioBitrate;

        public Values(int maxDimension, int videoBitrate, int audioBitrate) {
            this.maxDimension = maxDimension;
            this.videoBitrate = videoBitrate;
            this.audioBitrate = audioBitrate;
        }

        Values with(String key, int value) {
            switch (key) {
                case "maxDimension":
                    return new Values(value, videoBitrate, audioBitrate);
                case "videoBitrate":
                    return new Values(maxDimension, value, audioBitrate);
                case "audioBitrate":
                    return new Values(maxDimension, videoBitrate, value);
                default:
                    throw new IllegalArgumentException("unknown codec setting " + key);
            }
        }

        @Override
        public String toString() {
            return "max=" + maxDimension + ", video=" + videoBitrate + ", audio=" + audioBitrate;
        }
    }

    private static final Map<PlayQuality, Values> VALUES = new EnumMap<>(PlayQuality.class);

    static {
        // The default values for H.264/AAC playback.
        VALUES.put(PlayQuality.FULL_RES, new Values(0, 8_000_000, 128_000));
        VALUES.put(PlayQuality.HIGHEST, new Values(1920, 4_000_000, 128_000));
        VALUES.put(PlayQuality.STANDARD, new Values(1280, 2_000_000, 96_000));
        VALUES.put(PlayQuality.LOW, new Values(854, 800_000, 64_000));
        VALUES.put(PlayQuality.LOWEST, new Values(640, 400_000, 48_000));
    }

    private PlayQualityCodecMapping() {
    }

    /**
     * Returns the values for a quality; INVALID and null are given STANDARD's.
     */
    public static synchronized Values get(PlayQuality quality) {
        Values values = quality == null ? null : VALUES.get(quality);
        return values != null ? values : VALUES.get(PlayQuality.STANDARD);
    }

    /**
     * Applies the overrides in the given text over the current values. Null or empty text changes
     * nothing; a malformed entry is logged and skipped.
     */
    public static synchronized void addOverrides(String overrides) {
        if (overrides == null || overrides.isBlank()) {
            return;
        }
        for (String entry : overrides.trim().split("[,;\\s]+")) {
            if (entry.isEmpty()) {
                continue;
            }
            try {
                int eq = entry.indexOf('=');
                int dot = entry.indexOf('.');
                if (eq < 0 || dot < 0 || dot > eq) {
                    throw new IllegalArgumentException("expected QUALITY.key=value");
                }
                PlayQuality quality = PlayQuality.valueOf(entry.substring(0, dot).trim().toUpperCase());
                String key = entry.substring(dot + 1, eq).trim();
                int value = Integer.parseInt(entry.substring(eq + 1).trim());
                VALUES.put(quality, get(quality).with(key, value));
                LOG.info("codec override %s: %s", quality, VALUES.get(quality));
            } catch (RuntimeException e) {
                LOG.warn("ignoring codec override '%s': %s", entry, e.getMessage());
            }
        }
    }
}
