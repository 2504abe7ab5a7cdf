package com.albenex.pss.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time helpers: the current time (from one clock, so that all "now" values agree),
 * null-safe comparisons, calendar arithmetic in a given zone, conversions between Date and the
 * java.time types in the server's zone, parsing and human readable durations.
 */
public class DateUtil {

    /** A leap year, for month lengths that must allow 29 February. */
    public static final int LEAP_YEAR = 2000;

    /** A unit for SQL date arithmetic; its string form is the unit name that DATEADD and a Postgres interval take. */
    public enum DatePart {
        DAY;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** A SimpleDateFormat that may be shared between threads: each use is synchronized. */
    public static class ThreadsafeSimpleDateFormat extends DateFormat {
        private static final long serialVersionUID = 1L;
        private final SimpleDateFormat format;

        public ThreadsafeSimpleDateFormat(String pattern) {
            this.format = new SimpleDateFormat(pattern);
            this.calendar = format.getCalendar();
            this.numberFormat = format.getNumberFormat();
        }

        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
            synchronized (format) {
                return format.format(date, toAppendTo, fieldPosition);
            }
        }

        @Override
        public Date parse(String source, ParsePosition pos) {
            synchronized (format) {
                return format.parse(source, pos);
            }
        }

        @Override
        public void setTimeZone(TimeZone zone) {
            synchronized (format) {
                format.setTimeZone(zone);
            }
        }

        @Override
        public TimeZone getTimeZone() {
            synchronized (format) {
                return format.getTimeZone();
            }
        }
    }

    private static final Clock CLOCK = Clock.systemUTC();

    // ---- now

    public static Clock getClock() {
        return CLOCK;
    }

    public static long currentTimeMillis() {
        return CLOCK.millis();
    }

    public static Date getNow() {
        return new Date(currentTimeMillis());
    }

    public static Instant getInstant() {
        return CLOCK.instant();
    }

    /** Now, truncated to whole milliseconds (the precision that the database keeps). */
    public static Instant getInstantMs() {
        return Instant.ofEpochMilli(currentTimeMillis());
    }

    /** Today in the server's zone. */
    public static LocalDate getLocalDate() {
        return LocalDate.now(CLOCK.withZone(ZoneId.systemDefault()));
    }

    public static LocalDate getToday() {
        return getLocalDate();
    }

    public static LocalDateTime getLocalDateTime() {
        return LocalDateTime.now(CLOCK.withZone(ZoneId.systemDefault()));
    }

    // ---- comparisons (null-safe)

    /** True if both are given and a is after b. */
    public static <T extends Comparable<? super T>> boolean isAfter(T a, T b) {
        return a != null && b != null && a.compareTo(b) > 0;
    }

    /** True if both are given and a is before b. */
    public static <T extends Comparable<? super T>> boolean isBefore(T a, T b) {
        return a != null && b != null && a.compareTo(b) < 0;
    }

    public static <T extends Comparable<? super T>> boolean isOnOrAfter(T a, T b) {
        return a != null && b != null && a.compareTo(b) >= 0;
    }

    public static <T extends Comparable<? super T>> boolean isOnOrBefore(T a, T b) {
        return a != null && b != null && a.compareTo(b) <= 0;
    }

    /** Equal by time value (so a Timestamp equals a Date of the same time); two nulls are equal. */
    public static <T extends Comparable<? super T>> boolean areEqual(T a, T b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.compareTo(b) == 0;
    }

    /** Compares by time value; null sorts first. */
    public static <T extends Comparable<? super T>> int compare(T a, T b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    /** The earlier of the two; a null is ignored. */
    public static <T extends Comparable<? super T>> T min(T a, T b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.compareTo(b) <= 0 ? a : b;
    }

    // ---- arithmetic

    public static Date plusMillis(Date date, long millis) {
        return date == null ? null : new Date(date.getTime() + millis);
    }

    /** Whole seconds from start to end. */
    public static long secondsElapsed(Date start, Date end) {
        return (end.getTime() - start.getTime()) / 1000;
    }

    /** Number of days from start to end (end exclusive). */
    public static int daysUntil(LocalDate start, LocalDate end) {
        return (int) ChronoUnit.DAYS.between(start, end);
    }

    private static Date add(Date date, int field, int amount, TimeZone tz, Locale locale) {
        Calendar c = Calendar.getInstance(tz, locale);
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    public static Date nSecondsAfter(Date date, long n, TimeZone tz, Locale locale) {
        return add(date, Calendar.SECOND, Math.toIntExact(n), tz, locale);
    }

    public static Date nSecondsBefore(Date date, long n, TimeZone tz, Locale locale) {
        return add(date, Calendar.SECOND, -Math.toIntExact(n), tz, locale);
    }

    public static Date nHoursAfter(Date date, long n, TimeZone tz, Locale locale) {
        return add(date, Calendar.HOUR_OF_DAY, Math.toIntExact(n), tz, locale);
    }

    public static Date nDaysAfter(Date date, long n, TimeZone tz, Locale locale) {
        return add(date, Calendar.DAY_OF_MONTH, Math.toIntExact(n), tz, locale);
    }

    public static Date nDaysBefore(Date date, long n, TimeZone tz, Locale locale) {
        return add(date, Calendar.DAY_OF_MONTH, -Math.toIntExact(n), tz, locale);
    }

    public static Date nMonthsAfter(Date date, long n, TimeZone tz, Locale locale) {
        return add(date, Calendar.MONTH, Math.toIntExact(n), tz, locale);
    }

    /** n seconds after the date, in the default zone and locale. */
    public static Date nSecondsAfterDefaulted(Date date, long n) {
        return new Date(date.getTime() + n * 1000L);
    }

    /** n minutes before the date, in the default zone and locale. */
    public static Date nMinutesBeforeDefaulted(Date date, long n) {
        return new Date(date.getTime() - n * 60_000L);
    }

    /** The date for year, month (0-based, as Calendar) and day at midnight in the zone. */
    public static Date setDate(int year, int month, int day, TimeZone tz, Locale locale) {
        Calendar c = Calendar.getInstance(tz, locale);
        c.clear();
        c.set(year, month, day);
        return c.getTime();
    }

    /** Midnight at the start of the date's day in the server's zone. */
    public static Date startOfDay(Date date) {
        return fromServerLocalDate(toServerLocalDate(date));
    }

    public static Date startOfNextDay(Date date) {
        return fromServerLocalDate(toServerLocalDate(date).plusDays(1));
    }

    public static Date startOfToday() {
        return fromServerLocalDate(getLocalDate());
    }

    /** Days in the month (1 to 12) of the year. */
    public static int getLastDayOfMonth(int month, int year) {
        return YearMonth.of(year, month).lengthOfMonth();
    }

    /** The date itself if it falls on the day of week, otherwise the next such day, at the same time of day. */
    public static Date getNearestNextDayOfWeek(Date date, DayOfWeek dayOfWeek) {
        ZonedDateTime z = date.toInstant().atZone(ZoneId.systemDefault());
        return Date.from(z.with(TemporalAdjusters.nextOrSame(dayOfWeek)).toInstant());
    }

    /**
     * The date itself if it falls on the day of month, otherwise the next such day, at the same
     * time of day; a day beyond the end of a month means that month's last day.
     */
    public static Date getNearestNextDayOfMonth(Date date, int dayOfMonth) {
        ZonedDateTime z = date.toInstant().atZone(ZoneId.systemDefault());
        ZonedDateTime candidate = z.withDayOfMonth(Math.min(dayOfMonth, YearMonth.from(z).lengthOfMonth()));
        if (candidate.isBefore(z)) {
            ZonedDateTime next = z.plusMonths(1);
            candidate = next.withDayOfMonth(Math.min(dayOfMonth, YearMonth.from(next).lengthOfMonth()));
        }
        return Date.from(candidate.toInstant());
    }

    // ---- conversions

    public static Date toDate(Date date) {
        return date;
    }

    public static Date toDate(Instant instant) {
        return instant == null ? null : Date.from(instant);
    }

    public static Date toDate(LocalDateTime ldt) {
        return ldt == null ? null : Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** The date in the server's zone. */
    public static LocalDate toServerLocalDate(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Midnight at the start of the local date in the server's zone. */
    public static Date fromServerLocalDate(LocalDate date) {
        return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The local date at the time of day in the server's zone; a null time means midnight. */
    public static Date fromServerLocalDateWithTime(LocalDate date, LocalTime time) {
        if (date == null) {
            return null;
        }
        LocalDateTime ldt = time == null ? date.atStartOfDay() : date.atTime(time);
        return Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** The end of a range whose last day is the date: the following day at the time of day, in the server's zone. */
    public static Date fromServerLocalEndDateWithTime(LocalDate date, LocalTime time) {
        return date == null ? null : fromServerLocalDateWithTime(date.plusDays(1), time);
    }

    /** A date held as UTC, as local date-time in the server's zone. */
    public static LocalDateTime UtcDateToLocalDateTime(Date utcDate) {
        return utcDate == null ? null : LocalDateTime.ofInstant(utcDate.toInstant(), ZoneId.systemDefault());
    }

    /** A date at UTC midnight, as that calendar date. */
    public static LocalDate utcMidnightDateToLocalDate(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneOffset.UTC).toLocalDate();
    }

    /** A formatter for the pattern that works in UTC. */
    public static DateFormat utcDateFormat(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    // ---- parsing

    /**
     * Parses an ISO 8601 date-time with an offset or zone ("2024-01-02T03:04:05Z"), or a local
     * one ("2024-01-02T03:04:05" or "2024-01-02 03:04:05") taken in the server's zone.
     * @throws DateTimeParseException if the text is not such a date-time
     */
    public static Instant parseDateTime(String text) {
        Instant instant = parseDateTime(text, ZoneId.systemDefault());
        if (instant == null) {
            throw new DateTimeParseException("Unrecognised date-time", String.valueOf(text), 0);
        }
        return instant;
    }

    /**
     * Parses an ISO 8601 date-time with an offset or zone, or a local one taken in the given
     * zone; gives null for text that does not parse.
     */
    public static Instant parseDateTime(String text, ZoneId zone) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        try {
            return OffsetDateTime.parse(t).toInstant();
        } catch (DateTimeParseException e) {
            // try the next form
        }
        try {
            return ZonedDateTime.parse(t).toInstant();
        } catch (DateTimeParseException e) {
            // try the next form
        }
        try {
            return LocalDateTime.parse(t.replace(' ', 'T')).atZone(zone).toInstant();
        } catch (DateTimeParseException e) {
            // try the next form
        }
        try {
            return LocalDateTime.parse(t, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")).atZone(zone).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    // ---- durations as text

    /** A duration in seconds as text, such as "2 days 3 hours"; null gives "". */
    public static String secondsToString(Long seconds) {
        if (seconds == null) {
            return "";
        }
        return durationToString(Duration.ofSeconds(seconds));
    }

    /** A duration as text in its two largest units, such as "2 days 3 hours" or "5 minutes". */
    public static String durationToString(Duration duration) {
        long s = duration.getSeconds();
        long[] values = {s / 86400, (s % 86400) / 3600, (s % 3600) / 60, s % 60};
        String[] units = {"day", "hour", "minute", "second"};
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < values.length && shown < 2; i++) {
            if (values[i] != 0 || shown > 0) {
                if (values[i] != 0) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(values[i]).append(' ').append(units[i]).append(values[i] == 1 ? "" : "s");
                }
                shown++;
            }
        }
        return sb.length() == 0 ? "0 seconds" : sb.toString();
    }
}
