package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.model.Device;

import java.util.Date;

/**
 * A battery that ran out before the device had been in use for its expected record time: the
 * standby, recording and shutdown seconds of the charge, the battery time they add up to, and the
 * correction the temperatures made to it.
 */
public class LimitedBatteryCapacityAnalysis extends BatteryAnalysis {
    private final long totalStandbyTime;
    private final long totalRecordTime;
    private final long totalShutdownTime;
    private final long effectiveBatteryTime;
    private final double temperatureCorrection;

    public LimitedBatteryCapacityAnalysis(Device device, Date timestamp, long totalStandbyTime, long totalRecordTime,
                                          long totalShutdownTime, long effectiveBatteryTime, double temperatureCorrection) {
        this.device = device;
        this.timestamp = timestamp;
        this.totalStandbyTime = totalStandbyTime;
        this.totalRecordTime = totalRecordTime;
        this.totalShutdownTime = totalShutdownTime;
        this.effectiveBatteryTime = effectiveBatteryTime;
        this.temperatureCorrection = temperatureCorrection;
    }

    @Override
    public String getType() {
        return "limited capacity";
    }

    public long getTotalStandbyTime() {
        return totalStandbyTime;
    }

    public long getTotalRecordTime() {
        return totalRecordTime;
    }

    public long getTotalShutdownTime() {
        return totalShutdownTime;
    }

    public long getEffectiveBatteryTime() {
        return effectiveBatteryTime;
    }

    public double getTemperatureCorrection() {
        return temperatureCorrection;
    }

    @Override
    public String toString() {
        String s = "battery lasted " + secondsToHMS(effectiveBatteryTime) + " (recording " + secondsToHMS(totalRecordTime)
                + ", standby " + secondsToHMS(totalStandbyTime) + ", shut down " + secondsToHMS(totalShutdownTime) + ")";
        if (temperatureCorrection != 0.0 && temperatureCorrection != 1.0) {
            s += String.format(", temperature correction %.2f", temperatureCorrection);
        }
        return s;
    }
}
