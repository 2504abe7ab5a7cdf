/*
 * Builds SimpleTimezoneDatabaseAdto lists of offset periods for a zone. Each entry comes from
 * makeEntry, which reads the UTC offset in seconds and a short zone name at one instant; the
 * three-argument form adds start and end as epoch milliseconds. One create describes a given zone
 * around an instant and logs the result. The other walks the system default zone's transitions
 * across a local date range.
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
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Locale;

public class SimpleTimeZoneDatabaseFactory
{
    private static final Log LOG = Log.makeLog();
    /**
     * Code point of the Unicode minus sign, which some locales put in zone names; makeEntry swaps
     * it for an ASCII hyphen.
     */
    private static final int UNICODE_MINUS_SIGN_CODE_POINT = 0x2212;
    /**
     * Prints only the short zone name, such as a standard or daylight abbreviation, never the
     * time.
     */
    private static final DateTimeFormatter ZONE_NAME_FORMATTER = new DateTimeFormatterBuilder()
            .appendZoneText(TextStyle.SHORT).toFormatter(TimeZoneUtil.TIME_ZONE_ABBREVIATION_LOCALE);

    private static SimpleTimezoneDatabaseAdto.Entry makeEntry(ZoneId zone, Instant instant)
    {
        SimpleTimezoneDatabaseAdto.Entry entry = new SimpleTimezoneDatabaseAdto.Entry();

        ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, zone);

        // The offset is taken at the instant itself, so a summer instant yields the daylight
        // offset in seconds, e.g. 3600 for one hour ahead of UTC.
        entry.offset = zdt.getOffset().getTotalSeconds();

        // Format the display name for the time zone.  This will take into account whether we are in standard time or
        // daylight saving, depending on the passed in instant, but we don't want zones to be displayed as
        // "GMT-06:00" so we fall back to english and try again.
        DateTimeFormatter formatter = ZONE_NAME_FORMATTER.withLocale(TimeZoneUtil.TIME_ZONE_ABBREVIATION_LOCALE);

        String name = formatter.format(zdt);

        // The English retry happens only when the abbreviation locale produced a numeric GMT name;
        // if English has no abbreviation either, whatever English returns is kept.
        if (name.startsWith("GMT-") || name.startsWith("GMT+"))
        {
            name = formatter.withLocale(Locale.ENGLISH).format(zdt);
        }

        if (name.codePoints().anyMatch(ch -> ch == UNICODE_MINUS_SIGN_CODE_POINT))
        {
            name = name.replace("\u2212", "-");
        }

        entry.name = name;
        return entry;
    }

    /**
     * Name and offset are computed at start, so they describe the period opening at that
     * transition.
     */
    public static SimpleTimezoneDatabaseAdto.Entry makeEntry(ZoneId zone, Instant start, Instant end)
    {
        SimpleTimezoneDatabaseAdto.Entry entry = makeEntry(zone, start);
        entry.start = start.toEpochMilli();
        entry.end = end.toEpochMilli();
        return entry;
    }

    private static void log(String id, SimpleTimezoneDatabaseAdto db)
    {
        LOG.info("%s : ", id);

        for (SimpleTimezoneDatabaseAdto.Entry e : db.entries)
        {
            LOG.info("    %s", e);
        }
    }

    /**
     * Creates a time zone database for the specified ZoneId at an instant in time represented by now.
     * <p>
     * The first entry describes the zone at <code>now</code> and has no <code>start</code> or <code>end</code>
     * values. It is followed by up to three entries, each spanning the period between two consecutive transitions,
     * beginning with the transition preceding <code>now</code>.
     * </p>
     */
    public static SimpleTimezoneDatabaseAdto create(ZoneId zone, Instant now)
    {
        SimpleTimezoneDatabaseAdto db = new SimpleTimezoneDatabaseAdto();

        db.entries = new ArrayList<>();
        db.entries.add(makeEntry(zone, now));

        ZoneRules rules = zone.getRules();

        ZoneOffsetTransition offsetTrans = rules.previousTransition(now);

        // Each pass takes the period from one transition to the next; a fixed-offset zone has no
        // previous transition, which leaves only the entry for now.
        for (int i = 0; i < 3 && offsetTrans != null; ++i)
        {
            Instant transition = offsetTrans.getInstant();
            offsetTrans = rules.nextTransition(transition);

            if (offsetTrans != null)
            {
                db.entries.add(makeEntry(zone, transition, offsetTrans.getInstant()));
            }
        }

        // Every call logs each entry at info level.
        log(zone.getId(), db);

        return db;
    }

    /**
     * Creates a time zone database for the system default zone covering the period from
     * <code>startDateTime</code> to <code>endDateTime</code>.
     * <p>
     * Each entry spans the period between two consecutive transitions, beginning with the transition preceding the
     * start time, and carries both <code>start</code> and <code>end</code> values. If the zone has no transitions, a
     * single entry covering the whole period is created.
     * </p>
     */
    public static SimpleTimezoneDatabaseAdto create(LocalDateTime startDateTime, LocalDateTime endDateTime)
    {
        // Uses the JVM's default zone, so the same arguments can give different entries on
        // differently configured hosts.
        ZoneId zone = ZoneId.systemDefault();
        Instant startTime = startDateTime.atZone(zone).toInstant();
        Instant endTime = endDateTime.atZone(zone).toInstant();
        SimpleTimezoneDatabaseAdto db = new SimpleTimezoneDatabaseAdto();

        db.entries = new ArrayList<>();
        ZoneRules rules = zone.getRules();
        ZoneOffsetTransition currentTransition = rules.previousTransition(startTime);
        Instant now = startTime;

        // Entries are not clipped to the range. With start in January and end in February, in a
        // zone switching in March and October, the single entry runs from the previous October to
        // March.
        while (currentTransition != null && !now.isAfter(endTime))
        {
            Instant transitionStart = currentTransition.getInstant();

            // next transition can be null if we are on the last point in a fixed point transition.  In this case we amend end of the
            // time period to the endTime and we break out of the loop.
            ZoneOffsetTransition nextTransition = rules.nextTransition(transitionStart);
            Instant nextTransitionStart = (nextTransition == null) ? endTime : nextTransition.getInstant();

            db.entries.add(makeEntry(zone, transitionStart, nextTransitionStart));
            currentTransition = nextTransition;
            now = nextTransitionStart;
        }

        // The list is empty only when no transition precedes startTime; the fallback entry then
        // takes its offset and name at startTime.
        if (db.entries.isEmpty())
        {
            db.entries.add(makeEntry(zone, startTime, endTime));
        }

        return db;
    }
}
