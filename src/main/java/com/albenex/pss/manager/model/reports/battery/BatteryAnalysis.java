package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.model.Device;

import java.util.Date;

/**
 * One finding of the battery audit report: the device and time it concerns, a short type, and a
 * summary given by toString.
 */
public abstract class BatteryAnalysis {
    protected Device device;
    protected Date timestamp;

    public Device getDevice() {
        return device;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public abstract String getType();

    /** A number of seconds as hours, minutes and seconds, e.g. 3725 gives "1h 02m 05s". */
    protected static String secondsToHMS(long seconds) {
        long h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        return h > 0 ? String.format("%dh %02dm %02ds", h, m, s) : String.format("%dm %02ds", m, s);
    }
}
