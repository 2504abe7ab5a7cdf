package com.albenex.pss.manager.model.download;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A GPS filter that keeps the fixes taken within any of a set of time ranges (the spans of the
 * recordings being downloaded). Ranges include both ends.
 */
public class TimeRangeFilter implements GpsFilter {
    private final List<long[]> ranges = new ArrayList<>();

    public TimeRangeFilter() {
    }

    /**
     * Adds the range from start to end; a range missing either end is ignored.
     */
    public synchronized void addEntry(Date start, Date end) {
        if (start != null && end != null) {
            ranges.add(new long[] { Math.min(start.getTime(), end.getTime()), Math.max(start.getTime(), end.getTime()) });
        }
    }

    @Override
    public synchronized boolean accept(Date timestamp) {
        if (timestamp == null) {
            return false;
        }
        long t = timestamp.getTime();
        for (long[] r : ranges) {
            if (t >= r[0] && t <= r[1]) {
                return true;
            }
        }
        return false;
    }
}
