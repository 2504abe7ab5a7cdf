package com.albenex.pss.qbox;

import com.albenex.pss.util.Range;

/**
 * The payload of the PSS footer qbox: the PSS header layout, whose footer fields hold the CTS
 * range of the file's samples and the CTS at which prerecorded footage ends (0 for none).
 */
public class QBoxPssFooter extends QBoxPssHeader {

    public QBoxPssFooter() {
    }

    /** The first and last sample CTS, or null when the footer records none. */
    public Range<Long> getCtsRange() {
        long start = fixed.getLong(OFF_CTS_START);
        long stop = fixed.getLong(OFF_CTS_STOP);
        if (start == 0 && stop == 0) {
            return null;
        }
        return new Range<>(start, stop);
    }

    public void setCtsRange(Range<Long> range) {
        fixed.putLong(OFF_CTS_START, range == null ? 0 : range.getStart());
        fixed.putLong(OFF_CTS_STOP, range == null ? 0 : range.getStop());
    }

    public long getPrerecordTransition() {
        return fixed.getLong(OFF_PRERECORD_TRANSITION);
    }

    public void setPrerecordTransition(long cts) {
        fixed.putLong(OFF_PRERECORD_TRANSITION, cts);
    }
}
