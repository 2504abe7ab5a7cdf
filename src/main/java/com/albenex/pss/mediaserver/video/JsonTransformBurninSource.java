/*
 * Wraps a source and rewrites the text frames of one stream, filling a format template from JSON
 * cues, while forwarding everything else unchanged. Frames whose flags contain textStreamFlag are
 * decoded as UTF-8, parsed, and replaced by the filled template. Metadata, passthrough periods,
 * segment streams and close go straight to the wrapped source.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the text frames of a subtitle source whose cues are JSON objects into burn-in text: each
 * {name} (or {a.b} for a nested value) in the format is replaced by that value of the cue; a
 * missing value becomes empty. Cues that are not JSON objects, and frames of other streams, pass
 * unchanged.
 */
public class JsonTransformBurninSource implements RandomAccessVideoSource {

    /**
     * Matches a brace pair with no braces inside and captures the field path, so "{a.b}" captures
     * "a.b"; in "{{a}}" only the inner "{a}" is replaced and the outer braces stay literal.
     */
    private static final Pattern FIELD = Pattern.compile("\\{([^{}]+)}");

    private final RandomAccessVideoSource source;
    private final String format;
    /**
     * A bit mask: a frame is transformed when any of these bits is set in its flags.
     */
    private final int textStreamFlag;

    /**
     * @param textStreamFlag the read-frame flag of the text frames to transform
     */
    public JsonTransformBurninSource(RandomAccessVideoSource source, String format, int textStreamFlag) {
        this.source = source;
        this.format = format;
        this.textStreamFlag = textStreamFlag;
    }

    String transform(String text) {
        final JsonObject cue;
        // Malformed JSON and text that is not a JSON object are returned as they are, so plain
        // subtitle text passes through.
        try {
            JsonElement element = JsonParser.parseString(text);
            if (!element.isJsonObject()) {
                return text;
            }
            cue = element.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return text;
        }
        final Matcher m = FIELD.matcher(format);
        final StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // quoteReplacement keeps a "$" or backslash in a value literal instead of letting it
            // be read as a group reference; the path is trimmed, so "{ name }" works like
            // "{name}".
            m.appendReplacement(sb, Matcher.quoteReplacement(lookup(cue, m.group(1).trim())));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Format "{name}: {pos.x}" with cue {"name":"A","pos":{"x":3}} gives "A: 3"; a path through a
     * non-object, or a missing or null value, gives "", strings come without quotes, and objects
     * or arrays come as JSON text.
     */
    private static String lookup(JsonObject cue, String path) {
        JsonElement e = cue;
        for (String part : path.split("\\.")) {
            if (e == null || !e.isJsonObject()) {
                return "";
            }
            e = e.getAsJsonObject().get(part);
        }
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        source.readMetadata(flags, vmr, metrics);
    }

    @Override
    public void readFrames(double startTime, double duration, double clipStart, double clipEnd, int flags, int maxFps,
            VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        source.readFrames(startTime, duration, clipStart, clipEnd, flags, maxFps, new VideoFrameReceiver() {
            @Override
            public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int frameFlags) {
                if ((frameFlags & textStreamFlag) != 0 && frame.hasRemaining()) {
                    // Decoding a duplicate leaves the original buffer's position untouched; empty
                    // frames are passed on without being transformed.
                    String text = StandardCharsets.UTF_8.decode(frame.duplicate()).toString();
                    frame = ByteBuffer.wrap(transform(text).getBytes(StandardCharsets.UTF_8));
                }
                vfr.receiveFrame(frameDisplayTime, frameDisplaySeq, frame, frameFlags);
            }

            @Override
            public void finished(double lastFrameTimeIncluded, String error, int finishFlags) {
                vfr.finished(lastFrameTimeIncluded, error, finishFlags);
            }
        }, flowControl, metrics);
    }

    @Override
    public void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics) {
        source.readPassthroughManifestPeriods(receiver, metrics);
    }

    @Override
    public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        return source.getDashPassthroughSegmentStream(filename, isVideo);
    }

    @Override
    public void close() {
        source.close();
    }
}
