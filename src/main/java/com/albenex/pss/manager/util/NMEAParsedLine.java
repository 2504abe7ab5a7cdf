package com.albenex.pss.manager.util;

import com.albenex.pss.manager.model.GeoFix;

import java.time.LocalTime;
import java.util.Date;

/**
 * One NMEA sentence read by {@link NMEAParser}: its type (such as "GPRMC" or "GNGGA") and the
 * values that the sentence carries; the others stay null.
 */
public class NMEAParsedLine {

    /** The sentence type, with its talker prefix. */
    public String type;
    /** Date and time of the fix (RMC sentences with both date and time). */
    public Date time;
    /** UTC time of day of the fix. */
    public LocalTime timeOfDay;
    /** The position (with speed and course from RMC), or null if the sentence has none. */
    public GeoFix fix;
    /** RMC status: "A" valid, "V" void. */
    public String rmcStatus;
    /** GGA fix quality: 0 means no fix. */
    public Integer gpsQualityIndicator;
    /** GGA number of satellites in use. */
    public Integer satelliteCount;
    /** GGA horizontal dilution of precision. */
    public Double hdop;

    /** True if the sentence has no usable position: no fix, RMC status void, or GGA quality 0. */
    public boolean isInvalid() {
        return fix == null || "V".equals(rmcStatus) || (gpsQualityIndicator != null && gpsQualityIndicator == 0);
    }

    @Override
    public String toString() {
        return type + "[time=" + (time != null ? time : timeOfDay) + ", fix=" + fix + ", status=" + rmcStatus
                + ", quality=" + gpsQualityIndicator + ", satellites=" + satelliteCount + ", hdop=" + hdop + "]";
    }
}
