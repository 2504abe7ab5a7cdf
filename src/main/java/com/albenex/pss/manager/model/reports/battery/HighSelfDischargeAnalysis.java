/*
 * Describes one self-discharge finding for a device: the battery reading in millivolts, the
 * seconds since the last full charge, and the util that supplies thresholds. getType grades the
 * finding by charge age, and toString turns the figures into volts and a formatted duration.
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.model.Device;

import java.util.Date;

public class HighSelfDischargeAnalysis extends BatteryAnalysis {
    private final int battery;
    private final long timeSinceFullyCharged;
    private final BatteryAuditUtil batteryAuditUtil;

    public HighSelfDischargeAnalysis(Device device, Date timestamp, int battery, long timeSinceFullyCharged, BatteryAuditUtil batteryAuditUtil) {
        this.device = device;
        this.timestamp = timestamp;
        this.battery = battery;
        this.timeSinceFullyCharged = timeSinceFullyCharged;
        this.batteryAuditUtil = batteryAuditUtil;
    }

    @Override
    public String getType() {
        // A drop that appears only after the droop time counts as ordinary self discharge;
        // reaching the threshold sooner is graded high.
        if(timeSinceFullyCharged > batteryAuditUtil.getDroopTimeSeconds()) {
            return "self discharge";
        }
        return "high self discharge";
    }

    @Override
    public String toString() {
        int threshold = batteryAuditUtil.getMinDischargeVoltage();
        // Readings still above the discharge floor are reported against the droop voltage instead.
        if (battery > threshold) {
            threshold = batteryAuditUtil.getMinDroopVoltage();
        }
        String s = "battery at " + String.format("%.2fV", battery / 1000.0);
        s += " (from a minimum threshold of " + String.format("%.2fV)", threshold / 1000.0);
        // Example: a battery of 3650 with a time of 0 gives "battery at 3.65V (from a minimum
        // threshold of ...) immediately after full charge".
        if (timeSinceFullyCharged > 0) {
            s += " after duration of " + secondsToHMS(timeSinceFullyCharged);
        } else {
            s += " immediately after full charge";
        }
        return s;
    }
}
