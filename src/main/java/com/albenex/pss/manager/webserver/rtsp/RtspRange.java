package com.albenex.pss.manager.webserver.rtsp;

import java.util.Locale;

/**
 * An RTSP Range header value in normal play time (RFC 2326 section 3.6): "npt=start-end" in
 * seconds, where a missing start means "now" (live) and a missing end means "to the end".
 */
public class RtspRange {

    private final Double start;
    private final Double end;

    private RtspRange(Double start, Double end) {
        this.start = start;
        this.end = end;
    }

    /** A normal play time range; either bound may be null. */
    public static RtspRange NPT(Double start, Double end) {
        return new RtspRange(start, end);
    }

    /**
     * Reads a Range header; null for a missing header or one not in normal play time.
     * @throws NumberFormatException for bad numbers
     */
    public static RtspRange parse(String header) {
        if (header == null) {
            return null;
        }
        String h = header.trim();
        int semi = h.indexOf(';');
        if (semi >= 0) {
            h = h.substring(0, semi).trim();
        }
        if (!h.toLowerCase(Locale.ROOT).startsWith("npt=")) {
            return null;
        }
        String value = h.substring(4);
        int dash = value.indexOf('-');
        String s = dash < 0 ? value : value.substring(0, dash);
        String e = dash < 0 ? "" : value.substring(dash + 1);
        return new RtspRange(parseTime(s), parseTime(e));
    }

    private static Double parseTime(String s) {
        s = s.trim();
        if (s.isEmpty() || s.equalsIgnoreCase("now")) {
            return null;
        }
        return Double.parseDouble(s);
    }

    public Double getStart() {
        return start;
    }

    public Double getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "npt=" + (start == null ? "now" : String.format(Locale.ROOT, "%.3f", start)) + "-"
            + (end == null ? "" : String.format(Locale.ROOT, "%.3f", end));
    }
}
