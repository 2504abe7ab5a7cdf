/*
 * Builds tables of time zone offset intervals, as lists of entries that each hold a UTC offset in
 * seconds, a short zone name and optional start and end epoch milliseconds. get() hands out one
 * shared table for the current zone and rebuilds it under the class lock once its expiry passes.
 * create(LocalDateTime, LocalDateTime) builds an uncached table for a given range in the system
 * default zone.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.TimeZoneUtil;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SimpleTimezoneDatabaseAdto {
    private static Log LOG = Log.makeLog();

    public static class Entry {
        /**
         * Short zone text in the default locale, fixed when the class is loaded.
         */
        private static final DateTimeFormatter ZONE_NAME_FORMATTER = new DateTimeFormatterBuilder().appendZoneText(TextStyle.SHORT)
                .toFormatter(Locale.getDefault());

        /**
         * Null for the open-ended entry; toString then leaves it out.
         */
        public Long start;
        public Long end;
        /**
         * Total offset from UTC in seconds, e.g. 7200 for +02:00.
         */
        public int offset;
        public String name;

        protected Entry() {
        }

        /** Create entry valid for indefinite time interval */
        public Entry(ZoneId zone, Instant start) {
            ZonedDateTime zdt = ZonedDateTime.ofInstant(start, zone);
            // At exactly a transition instant this gives the offset in force after the transition.
            this.offset = zdt.getOffset().getTotalSeconds();
            this.name = ZONE_NAME_FORMATTER.format(zdt);
        }

        /** Create entry valid for given time interval */
        public Entry(ZoneId zone, Instant start, Instant end) {
            this(zone, start);
            this.start = start.toEpochMilli();
            this.end = end.toEpochMilli();
        }

        @Override
        public String toString() {
            return "{offset=" + this.offset + (this.start == null ? "" : (", start=" + start)) + (this.end == null ? "" : (", end=" + end)) +
                    (this.name == null ? "" : (", name=" + name)) + "}";
        }
    }

    /**
     * Only create fills this list, so every instance it returns has at least one entry.
     */
    public List<Entry> entries;

    private static SimpleTimezoneDatabaseAdto instance;
    /**
     * Written and read only under the class lock in get.
     */
    private static Instant instanceExpiryTime;

    private void log() {
        for (Entry e : this.entries)
            LOG.info("%s", e);
        LOG.info("Expires: %s", instanceExpiryTime);
    }

    public static SimpleTimezoneDatabaseAdto get() {
        synchronized (SimpleTimezoneDatabaseAdto.class) {
            Instant now = Instant.now();

            // isAfter means the instance is still reused at the exact expiry instant.
            if (instance == null || now.isAfter(instanceExpiryTime)) {
                ZoneId zone = TimeZoneUtil.getZoneIdUncached();
                SimpleTimezoneDatabaseAdto.instance = create(zone, now);
                // Truncating an Instant to days rounds down to midnight UTC, so a call at 15:30
                // UTC expires at the following 00:00 UTC.
                instanceExpiryTime = now.plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.DAYS);
                instance.log();
            }
            return instance;
        }
    }

    private static SimpleTimezoneDatabaseAdto create(ZoneId zone, Instant now) {
        final SimpleTimezoneDatabaseAdto db = new SimpleTimezoneDatabaseAdto();
        db.entries = new ArrayList<>();

        // Create first entry set of valid for indefinite (long) future time interval
        db.entries.add(new Entry(zone, now));

        ZoneRules rules = zone.getRules();

        // Add entries for the last few transition intervals
        ZoneOffsetTransition offsetTrans = rules.previousTransition(now);
        // Starts at the interval that contains now and steps forward, adding at most three bounded
        // entries, and fewer if the zone has no earlier or later transition.
        for (int i = 0; i < 3 && offsetTrans != null; ++i) {
            Instant start = offsetTrans.getInstant();
            offsetTrans = rules.nextTransition(start);
            if (offsetTrans != null) {
                Instant end = offsetTrans.getInstant();
                db.entries.add(new Entry(zone, start, end));
            }
        }
        return db;
    }

    /** Creates new SimpleTimezoneDatabaseAdto instance valid for specified time interval. */
    public static SimpleTimezoneDatabaseAdto create(LocalDateTime startDateTime, LocalDateTime endDateTime) {
        ZoneId zone = ZoneId.systemDefault();
        Instant startTime = startDateTime.atZone(zone).toInstant();
        Instant endTime = endDateTime.atZone(zone).toInstant();
        final SimpleTimezoneDatabaseAdto db = new SimpleTimezoneDatabaseAdto();
        db.entries = new ArrayList<>();

        ZoneRules rules = zone.getRules();
        ZoneOffsetTransition currentTransition = rules.previousTransition(startTime);

        // Each pass advances now to the end of the entry just added, so the loop ends once an
        // entry ends after endTime.
        for (Instant now = startTime; currentTransition != null && !now.isAfter(endTime);) {
            final Instant transitionStart = currentTransition.getInstant();
            currentTransition = rules.nextTransition(transitionStart);
            // With no later transition, the final entry is cut off at endTime, and the null
            // transition then stops the loop.
            final Instant transitionEnd = currentTransition == null ? endTime : currentTransition.getInstant();
            db.entries.add(new Entry(zone, transitionStart, transitionEnd));
            now = transitionEnd;
        }

        // If there is no any transitions then create single entry for all time interval
        if (db.entries.isEmpty())
            db.entries.add(new Entry(zone, startTime, endTime));
        return db;
    }

    /**
     * Builds and logs the shared table once, and any failure is only logged.
     */
    public static void main(String[] args) {
        try {
            SimpleTimezoneDatabaseAdto.get();
        } catch (Throwable e) {
            LOG.error(e, "%s", e.getMessage());
        }
    }
}
