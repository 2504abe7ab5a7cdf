package com.albenex.pss.mediaserver;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * One byte range of an HTTP Range request (RFC 9110 section 14.1), with both ends inclusive, as
 * resolved against the size of the content.
 */
public class InclusiveByteRange {

    private static final String BYTES_UNIT = "bytes=";

    private final long first;
    private final long last;

    public InclusiveByteRange(long first, long last) {
        this.first = first;
        this.last = last;
    }

    public long getFirst() {
        return first;
    }

    public long getLast() {
        return last;
    }

    public long getSize() {
        return last - first + 1;
    }

    /**
     * The Content-Range value for this range of content of the given size, "bytes first-last/size".
     */
    public String toHeaderRangeString(long size) {
        return "bytes " + first + "-" + last + "/" + size;
    }

    /**
     * The Content-Range value of a 416 response, "bytes &#42;/size".
     */
    public static String to416HeaderRangeString(long size) {
        return "bytes */" + size;
    }

    /**
     * Reads the Range headers and returns the ranges that can be served from content of the given
     * size ("first-last", "first-" and suffix "-length" forms; a last byte past the end is cut to
     * the end). Overlapping or touching ranges are merged.
     * @return the ranges, or null when none is satisfiable or a header is malformed
     */
    public static List<InclusiveByteRange> satisfiableRanges(Enumeration<String> headers, long size) {
        List<InclusiveByteRange> ranges = new ArrayList<>();
        while (headers != null && headers.hasMoreElements()) {
            String header = headers.nextElement();
            if (header == null) {
                continue;
            }
            String value = header.trim();
            if (!value.regionMatches(true, 0, BYTES_UNIT, 0, BYTES_UNIT.length())) {
                return null;
            }
            for (String spec : value.substring(BYTES_UNIT.length()).split(",")) {
                spec = spec.trim();
                if (spec.isEmpty()) {
                    continue;
                }
                int dash = spec.indexOf('-');
                if (dash < 0) {
                    return null;
                }
                try {
                    String from = spec.substring(0, dash).trim();
                    String to = spec.substring(dash + 1).trim();
                    long first;
                    long last;
                    if (from.isEmpty()) {
                        long suffix = Long.parseLong(to);
                        if (suffix <= 0) {
                            continue;
                        }
                        first = Math.max(0, size - suffix);
                        last = size - 1;
                    } else {
                        first = Long.parseLong(from);
                        last = to.isEmpty() ? size - 1 : Math.min(Long.parseLong(to), size - 1);
                        if (!to.isEmpty() && Long.parseLong(to) < first) {
                            return null;
                        }
                    }
                    if (first < size && first <= last) {
                        add(ranges, new InclusiveByteRange(first, last));
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return ranges.isEmpty() ? null : ranges;
    }

    private static void add(List<InclusiveByteRange> ranges, InclusiveByteRange range) {
        InclusiveByteRange merged = range;
        List<InclusiveByteRange> kept = new ArrayList<>();
        for (InclusiveByteRange r : ranges) {
            if (r.last + 1 < merged.first || merged.last + 1 < r.first) {
                kept.add(r);
            } else {
                merged = new InclusiveByteRange(Math.min(r.first, merged.first), Math.max(r.last, merged.last));
            }
        }
        kept.add(merged);
        kept.sort((a, b) -> Long.compare(a.first, b.first));
        ranges.clear();
        ranges.addAll(kept);
    }

    @Override
    public String toString() {
        return first + "-" + last;
    }
}
