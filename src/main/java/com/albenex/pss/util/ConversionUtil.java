package com.albenex.pss.util;

/**
 * Unit conversions. Wi-Fi signal strength is shown to users as a percentage, where 0% is
 * -100 dBm and 100% is -50 dBm (2% per dBm), and devices take it in dBm.
 */
public class ConversionUtil {

    /** The signal level in dBm as a percentage, 0 to 100. */
    public static int signalThresholdDbmToPercent(int dbm) {
        return Math.max(0, Math.min(100, 2 * (dbm + 100)));
    }

    /** The signal percentage (0 to 100) as a level in dBm, -100 to -50. */
    public static int signalThresholdPercentToDbm(int percent) {
        return Math.max(0, Math.min(100, percent)) / 2 - 100;
    }
}
