package com.albenex.pss.manager.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Formats for log and audit texts: dates with time, timestamps with milliseconds, and byte
 * counts.
 */
public class FormatUtil {

    /** A new date-time format, "yyyy-MM-dd HH:mm:ss" (a new one each time, as formats are not thread-safe). */
    public static DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /** A new timestamp format with milliseconds, "yyyy-MM-dd HH:mm:ss.SSS". */
    public static DateFormat getTimestampWithMsFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }

    /** A byte count in the largest fitting unit, such as "512 bytes", "1.5 KB" or "2.0 GB". */
    public static String bytesToString(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%.1f %s", value, units[unit]);
    }
}
