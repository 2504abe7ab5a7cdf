package com.albenex.pss.mediaserver;

import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The query parameters of a media request: what part of the source to serve (start, duration,
 * clip and padding), how (quality, size, seeking, playback speed) and form-specific values such as
 * the DASH segment number. Each parameter has the name of its field; absent parameters keep their
 * defaults.
 */
public class MediaRequestQueryParams {

    private static final Log LOG = Log.makeLog();

    /** start value meaning "the resource's default thumbnail time" (see MediaRequest) */
    public static final double DEFAULT_THUMBNAIL_START = -42.42;

    /** clip end meaning "no end": one year in seconds */
    public static final double NO_CLIP_END = 3600 * 24 * 365;

    public double start;
    public double duration;
    public boolean exactDuration;
    public Boolean audioVideoPassthrough;
    public MediaRequest.SeekMode seekMode = MediaRequest.SeekMode.FASTEST;
    public PlayQuality quality = PlayQuality.STANDARD;
    public int maxDimension = Integer.MAX_VALUE;
    public double qdiv = 1.0;
    public double clipStart;
    public double clipEnd = NO_CLIP_END;
    public double padStart;
    public double padEnd;
    public int dashSegmentNumber;
    public double blankSegmentDuration;
    public boolean syncFrameTimesOnly;
    public boolean throttled;
    public double playbackSpeed = 1.0;
    public List<TimecodeTrackElementType> timecodeTrackElements;
    public boolean meta;

    /**
     * Reads the parameters. On a malformed value a 400 response is sent and false returned.
     */
    public boolean parse(HttpServletRequest request, HttpServletResponse response, MediaResourceForm form) throws IOException {
        try {
            start = getDouble(request, "start", form == MediaResourceForm.THUMBNAIL ? DEFAULT_THUMBNAIL_START : 0.0);
            duration = getDouble(request, "duration", Double.MAX_VALUE);
            exactDuration = getBoolean(request, "exactDuration", false);
            String passthrough = request.getParameter("audioVideoPassthrough");
            audioVideoPassthrough = passthrough == null ? null : Boolean.valueOf(passthrough);
            String seek = request.getParameter("seekMode");
            if (seek != null) {
                seekMode = MediaRequest.SeekMode.valueOf(seek.toUpperCase());
            }
            String q = request.getParameter("quality");
            if (q != null) {
                quality = parseQuality(q);
            }
            maxDimension = getInt(request, "maxDimension", Integer.MAX_VALUE);
            qdiv = getDouble(request, "qdiv", 1.0);
            clipStart = getDouble(request, "clipStart", 0.0);
            clipEnd = getDouble(request, "clipEnd", NO_CLIP_END);
            padStart = getDouble(request, "padStart", 0.0);
            padEnd = getDouble(request, "padEnd", 0.0);
            dashSegmentNumber = getInt(request, "dashSegmentNumber", 0);
            blankSegmentDuration = getDouble(request, "blankSegmentDuration", 0.0);
            syncFrameTimesOnly = getBoolean(request, "syncFrameTimesOnly", false);
            throttled = getBoolean(request, "throttled", false);
            playbackSpeed = getDouble(request, "playbackSpeed", 1.0);
            String elements = request.getParameter("timecodeTrackElements");
            if (elements != null) {
                timecodeTrackElements = new ArrayList<>();
                for (String element : elements.split(",")) {
                    if (!element.isBlank()) {
                        timecodeTrackElements.add(TimecodeTrackElementType.valueOf(element.trim().toUpperCase()));
                    }
                }
            }
            meta = getBoolean(request, "meta", false);
            return parseMore(request);
        } catch (IllegalArgumentException e) {
            LOG.info("Reject media request with bad parameters: %s", e.getMessage());
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().println("Invalid parameter");
            return false;
        }
    }

    /**
     * Reads parameters of a subclass; true when they are all valid.
     */
    protected boolean parseMore(HttpServletRequest request) {
        return true;
    }

    /**
     * Quality as the client sends it: the constant's name, or its number offset by one (0 is
     * FULL_RES), as the rest of the API does.
     */
    static PlayQuality parseQuality(String value) {
        try {
            int index = Integer.parseInt(value) + 1;
            return index > 0 && index < PlayQuality.values().length ? PlayQuality.values()[index] : PlayQuality.INVALID;
        } catch (NumberFormatException e) {
            return PlayQuality.valueOf(value.toUpperCase());
        }
    }

    protected static double getDouble(HttpServletRequest request, String name, double defaultValue) {
        String value = request.getParameter(name);
        return value == null || value.isEmpty() ? defaultValue : Double.parseDouble(value);
    }

    protected static int getInt(HttpServletRequest request, String name, int defaultValue) {
        String value = request.getParameter(name);
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    protected static boolean getBoolean(HttpServletRequest request, String name, boolean defaultValue) {
        String value = request.getParameter(name);
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value) || "1".equals(value);
    }
}
