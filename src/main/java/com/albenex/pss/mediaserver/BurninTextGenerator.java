/*
 * Decoding is only forwarded to a decoder fixed at construction from the source's timecode track,
 * while synthesis works out each frame's absolute instant and fills the format's placeholders from
 * it. That instant is the source's external start time plus the frame's display offset.
 * Placeholders are formatted in UTC, or in the source's zone when they carry the local suffix.
 * Nothing changes after construction, so one generator serves every frame of a request.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.burnin.MediaRequestBurninGenerator;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Burn-in text of a media request: decoded from the source's burn-in samples, or made from the
 * synthetic format for sources without them. The synthetic format has "{name}" placeholders:
 * yyyy, yy, MM, dd, h24 (or HH), h12, mm, ss, date, time, tz (or tz_best), frame, serial and
 * operator; a "_l" suffix gives local time in the source's time zone instead of UTC. Unknown
 * placeholders are kept as written.
 */
public class BurninTextGenerator implements MediaRequestBurninGenerator {

    private final VideoSourceMetadata meta;
    private final String syntheticFormat;
    private final String deviceSerial;
    private final String operator;
    private final BurninDecoderFactory.BurninDecoder decoder;

    public BurninTextGenerator(VideoSourceMetadata meta, String syntheticFormat, String deviceSerial, String operator,
                               BurninDecoderFactory decoderFactory, BurninMetadataBuilder metadataBuilder) {
        this.meta = meta;
        this.syntheticFormat = syntheticFormat;
        this.deviceSerial = deviceSerial;
        this.operator = operator;
        // The decoder is built once here, with no track when meta is null, so decodeBurninMetadata
        // only hands frames to it.
        this.decoder = decoderFactory.create(meta != null ? meta.timecodeTrack : null, metadataBuilder);
    }

    @Override
    public BurninMetadata decodeBurninMetadata(ByteBuffer frame) throws IOException {
        return decoder.decode(frame);
    }

    @Override
    public String synthesize(double frameDisplayTime) {
        if (syntheticFormat == null) {
            return null;
        }
        // Without external metadata the start is the epoch, so times count from 1970-01-01T00:00Z;
        // e.g. a start of 1000 ms and a display time of 2.5 s give the instant 3500 ms.
        long start = meta != null && meta.externalMetadata != null ? meta.externalMetadata.startTimeMillis : 0L;
        Instant at = Instant.ofEpochMilli(start + Math.round(frameDisplayTime * 1000));
        ZoneId local = ZoneOffset.UTC;
        if (meta != null && meta.timeZone != null) {
            try {
                // ZoneId.of throws on a malformed or unknown id; catching it keeps UTC, so local
                // placeholders still render.
                local = ZoneId.of(meta.timeZone);
            } catch (RuntimeException e) {
                // unknown zone: UTC
            }
        }
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (pos < syntheticFormat.length()) {
            int open = syntheticFormat.indexOf('{', pos);
            // With no '{' left, or no '}' after it, the rest of the format is copied as it stands
            // and the loop ends; e.g. "a{b" comes out as "a{b".
            int close = open < 0 ? -1 : syntheticFormat.indexOf('}', open + 1);
            if (close < 0) {
                sb.append(syntheticFormat, pos, syntheticFormat.length());
                break;
            }
            sb.append(syntheticFormat, pos, open);
            String name = syntheticFormat.substring(open + 1, close);
            // The suffix is stripped before the lookup, so "time_l" formats as "time" does but in
            // the source's zone, and "tz_l" gives the local zone id.
            boolean isLocal = name.endsWith("_l");
            String value = value(isLocal ? name.substring(0, name.length() - 2) : name,
                    at.atZone(isLocal ? local : ZoneOffset.UTC), frameDisplayTime);
            // A null value means the name is unknown, so the whole "{name}" with braces goes back
            // in; e.g. "{foo}" stays "{foo}".
            sb.append(value != null ? value : syntheticFormat.substring(open, close + 1));
            pos = close + 1;
        }
        return sb.toString();
    }

    private String value(String name, ZonedDateTime t, double frameDisplayTime) {
        switch (name) {
            case "yyyy": return fmt(t, "yyyy");
            case "yy": return fmt(t, "yy");
            case "MM": return fmt(t, "MM");
            case "dd": return fmt(t, "dd");
            case "h24":
            case "HH": return fmt(t, "HH");
            case "h12": return fmt(t, "hh");
            case "mm": return fmt(t, "mm");
            case "ss": return fmt(t, "ss");
            case "date": return fmt(t, "yyyy-MM-dd");
            case "time": return fmt(t, "HH:mm:ss");
            case "tz":
            case "tz_best": return t.getZone().getId();
            case "frame":
                double fps = meta != null && meta.video != null ? meta.video.fps : 0;
                // The frame number is the display time times the frame rate, rounded; e.g. 2.0 s
                // at 25 fps gives 50. An unknown or zero rate gives an empty string.
                return fps > 0 ? Long.toString(Math.round(frameDisplayTime * fps)) : "";
            case "serial": return deviceSerial != null ? deviceSerial : "";
            case "operator": return operator != null ? operator : "";
            default: return null;
        }
    }

    private static String fmt(ZonedDateTime t, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).format(t);
    }
}
