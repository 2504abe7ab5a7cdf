/*
 * Stores, per stream number, the time intervals recorded for an event, and finds gaps in each
 * stream's coverage measured in milliseconds from the event start.
 */
package com.albenex.pss.manager.logic.download;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class WatchguardEventTiming {

    private final Map<Integer, List<Pair<Instant, Instant>>> intervalsByStream = new HashMap<>();

    /**
     * Copies the list, so later changes to the caller's list have no effect, and replaces any
     * earlier list for that stream.
     */
    public void setIntervals(int stream, List<ImmutablePair<Instant, Instant>> intervals) {
        intervalsByStream.put(stream, new ArrayList<>(intervals));
    }

    /**
     * @param minIntervalLength in millis
     * @return Pairs of start & end offsets from event start in millis
     */
    public Map<Integer, List<Pair<Long, Long>>> findEmptyIntervals(Instant eventStart, long minIntervalLength) {
        // Gaps shorter than minIntervalLength are ignored; only the first gap found in each stream is reported.
        HashMap<Integer, List<Pair<Long,Long>>> emptyIntervalsByStream = new HashMap<>();
        intervalsByStream.forEach((streamNumber, intervals) -> {
            ArrayList<Pair<Long,Long>> empties = new ArrayList<>();
            // Holds the end of the previous interval as an offset from event start, starting at 0
            // so a gap before the first interval also counts. Intervals are assumed to be in time
            // order, and the span after the last interval is never checked. For example, with a
            // minimum of 1000 and intervals [500,2000] and [4000,6000], the first gap of 500 is
            // skipped and the result is (2000,4000).
            long index = 0;
            for (Pair<Instant, Instant> interval : intervals) {
                long intervalStart = getEventOffset(eventStart, interval.getLeft());
                if (intervalStart - index >= minIntervalLength) {
                    empties.add(ImmutablePair.of(index, intervalStart));
                }
                index = getEventOffset(eventStart, interval.getRight());
            }
            if (!empties.isEmpty()) {
                List<Pair<Long, Long>> sanitisedEmpties = List.of(empties.getFirst());
                emptyIntervalsByStream.put(streamNumber, sanitisedEmpties);
            }
        });
        return emptyIntervalsByStream;
    }

    /**
     * Negative for times before the event start; finer precision than milliseconds is truncated.
     */
    private static long getEventOffset(Instant eventStart, Instant time) {
        return Duration.between(eventStart, time).toMillis();
    }
}
