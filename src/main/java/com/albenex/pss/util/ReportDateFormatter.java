package com.albenex.pss.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Formats the dates and times written to report CSV files, with the date and date-time patterns
 * from the settings, in UTC or in the server's zone.
 */
public class ReportDateFormatter {

    private static volatile DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static volatile DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static volatile DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static volatile boolean useUtc;

    public static void setDateFormat(String pattern) {
        dateFormat = DateTimeFormatter.ofPattern(pattern);
    }

    public static void setDateTimeFormat(String pattern) {
        dateTimeFormat = DateTimeFormatter.ofPattern(pattern);
    }

    public static void setUseUtc(boolean utc) {
        useUtc = utc;
    }

    private static ZoneId zone() {
        return useUtc ? ZoneOffset.UTC : ZoneId.systemDefault();
    }

    public static String formatDate(LocalDate date) {
        return dateFormat.format(date);
    }

    /** The calendar date of the date-time, in the report date format. */
    public static String formatDate(Date dateTime) {
        return dateFormat.format(dateTime.toInstant().atZone(zone()));
    }

    /** The time of day of the date, as "HH:mm:ss". */
    public static String formatTime(Date dateTime) {
        return timeFormat.format(dateTime.toInstant().atZone(zone()));
    }

    public static String formatDateTime(Date dateTime) {
        return formatDateTime(dateTime.toInstant());
    }

    public static String formatDateTime(Instant instant) {
        return dateTimeFormat.format(instant.atZone(zone()));
    }
}
