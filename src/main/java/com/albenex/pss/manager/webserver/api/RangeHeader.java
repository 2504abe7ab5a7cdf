package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * A simple representation of the "Range" web header
 *
 */
public class RangeHeader {

    private static final Log LOG = Log.makeLog();

    private long from;

    /**
     * Constructor
     *
     * @param from the starting offset of the range
     */
    public RangeHeader(long from) {
        this.from = from;
    }

    /**
     * This function will take a header like "bytes=123-" and return an object that represents the index from which a
     * byte stream must start.
     *
     * @param value the string to be converted
     * @return the {@code RangeHeader} representing the start offset that has been parsed from the input string
     * @throws IllegalArgumentException if the value can't be parsed. This method does not currently return null.
     */
    public static RangeHeader valueOf(String value) {
        // Only an open-ended range with a start offset, such as "bytes=123-", is accepted;
        // "bytes=0-99", suffix ranges and multiple ranges all throw.
        Matcher matcher = Pattern.compile("bytes=([0-9]+)-$").matcher(value);
        if (!matcher.matches()) {
            LOG.error("Unsupported: %s", value);
            throw new IllegalArgumentException(value);
        }
        String fromStr = matcher.group(1);
        long from;
        try {
            // The digits always match, but a value past Long.MAX_VALUE, such as 20 nines, still
            // fails parsing here.
            from = Long.valueOf(fromStr);
        } catch (NumberFormatException e) {
            LOG.error("Unparsable from: \"%s\" in: %s", fromStr, value);
            throw new IllegalArgumentException(value);
        }
        return new RangeHeader(from);
    }

    @Override
    public String toString() {
        return "bytes=" + from + "-";
    }

    /**
     * Get the start offset of the range
     *
     * @return the starting offset
     */
    public long getFrom() {
        return from;
    }


}
