/*
 * Holds battery audit thresholds read from InitSettings, plus a piecewise-linear temperature
 * coefficient function. The constructor converts minute settings to seconds; only create() also
 * parses the temperature function string, so an instance made with the constructor alone has no
 * function points and its coefficient is always 0.0001. Per-device-type ratios are computed on
 * first use and cached in EnumMaps, so each instance keeps the first value it read from the
 * settings for a type.
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.SortedList;

import java.io.Serial;
import java.io.Serializable;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BatteryAuditUtil {

    private final int minDischargeVoltage;
    private final int dischargeTimeSeconds;
    private final int minDroopVoltage;
    private final int droopTimeSeconds;
    private final int maxCapacityReportTimeSeconds;

    /**
     * Sorted by temperature, and null unless the parsed string held at least two entries.
     */
    private List<Func> funcs;
    private double minFuncTemp;
    private double maxFuncTemp;

    private final Map<AuditDeviceType, Double> timeRatios = new EnumMap<>(AuditDeviceType.class);
    private final Map<AuditDeviceType, Double> shutdownRatios = new EnumMap<>(AuditDeviceType.class);
    private final InitSettings settings;

    public BatteryAuditUtil(InitSettings settings) {
        this.settings = settings;
        minDischargeVoltage = settings.getChargeLogMinDischargeVoltage();

        // Minutes become seconds, for example 5 becomes 300.
        dischargeTimeSeconds = settings.getChargeLogDischargeTime() * 60;
        minDroopVoltage = settings.getChargeLogMinDroopVoltage();
        droopTimeSeconds = settings.getChargeLogDroopTime() * 60;

        maxCapacityReportTimeSeconds = settings.getChargeLogMaxCapacityReportTime() * 60;
    }

    public static BatteryAuditUtil create(InitSettings settings) {
        var batteryAuditUtil = new BatteryAuditUtil(settings);
        batteryAuditUtil.initFunc(settings.getChargeLogTemperatureFunc());
        return batteryAuditUtil;
    }

    /**
     * Expects comma-separated temp=value pairs such as "-10=2,0=1.5,25=1". A string without a
     * comma leaves funcs null. An entry that does not split into exactly two parts throws
     * IllegalArgumentException, and a non-numeric part makes parseDouble throw. The min and max
     * start at the int extremes and narrow to the range of the points.
     */
    private void initFunc(String chargeLogTemperatureFunc) {
        minFuncTemp = Integer.MAX_VALUE;
        maxFuncTemp = Integer.MIN_VALUE;
        String[] funcEntries = chargeLogTemperatureFunc.split(",");
        if (funcEntries.length > 1) {
            funcs = new SortedList<>(Comparator.comparingDouble(o -> o.temp));
            for (String func : funcEntries) {
                String[] parts = func.split("=");
                if (parts.length != 2) {
                    throw new IllegalArgumentException("Invalid temperature function format : " + chargeLogTemperatureFunc);
                }
                Func f = new Func(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                if (f.temp < minFuncTemp) {
                    minFuncTemp = f.temp;
                }
                if (f.temp > maxFuncTemp) {
                    maxFuncTemp = f.temp;
                }
                funcs.add(f);
            }
        }
    }

    /**
     * Record time over standby time; the factors of 60 cancel. The division is in double, so a
     * zero standby time gives Infinity, or NaN when record time is also zero, rather than an
     * exception.
     */
    public double timeRatio(AuditDeviceType deviceType) {
        return timeRatios.computeIfAbsent(deviceType,
                type -> (double) (settings.getChargeLogRecordTime(deviceType) * 60) / (settings.getChargeLogStandbyTime(deviceType) * 60));
    }

    public double shutdownRatio(AuditDeviceType deviceType) {
        return shutdownRatios.computeIfAbsent(deviceType,
                type -> (double) (settings.getChargeLogRecordTime(deviceType) * 60) / (settings.getChargeLogShutdownTime(deviceType) * 60));
    }

    public List<Func> funcs() {
        return funcs;
    }

    /**
     * Outside the function's range, or with no points, the result is 0.0001. Otherwise min becomes
     * the last index with temp <= t and max the first index with temp >= t, which relies on funcs
     * being sorted. With the points above and t = 10: min is the point at 0, max is the point at
     * 25, mu = 0.4, and the result is 1.5 × 0.6 + 1 × 0.4 = 1.3. An exact match returns that
     * point's value.
     */
    public double temperatureChargeConsumptionCoefficient(double temperature) {
        if (temperature < minFuncTemp || temperature > maxFuncTemp || funcs == null) {
            return 0.0001;
        }
        int min = 0;
        int max = funcs.size() - 1;
        for (int i = 0; i < funcs.size(); i++) {
            if (temperature >= funcs.get(i).temp) {
                min = i;
            }
            if (max == funcs.size() - 1 && temperature <= funcs.get(i).temp) {
                max = i;
            }
        }
        if (min == max) {
            return funcs.get(min).value;
        }

        double minTemp = funcs.get(min).temp;
        double maxTemp = funcs.get(max).temp;

        // Two points with the same temperature make min and max differ at that temperature, and
        // the result then falls back to 0.0001.
        if (minTemp == maxTemp) {
            return 0.0001;
        }

        double mu = (temperature - minTemp) / (maxTemp - minTemp);
        return funcs.get(min).value * (1 - mu) + funcs.get(max).value * mu;
    }

    public int getStandbyTimeSeconds(AuditDeviceType deviceType) {
        return settings.getChargeLogStandbyTime(deviceType) * 60;
    }

    public int getRecordTimeSeconds(AuditDeviceType deviceType) {
        return settings.getChargeLogRecordTime(deviceType) * 60;
    }

    public int getShutdownTimeSeconds(AuditDeviceType deviceType) {
        return settings.getChargeLogShutdownTime(deviceType) * 60;
    }


    public int getMinDischargeVoltage() {
        return minDischargeVoltage;
    }

    public int getDischargeTimeSeconds() {
        return dischargeTimeSeconds;
    }

    public int getMinDroopVoltage() {
        return minDroopVoltage;
    }

    public int getDroopTimeSeconds() {
        return droopTimeSeconds;
    }

    public int getMaxCapacityReportTimeSeconds() {
        return maxCapacityReportTimeSeconds;
    }

    /**
     * One point of the temperature function: a temperature and its coefficient.
     */
    public record Func(double temp, double value) implements Serializable {
        @Serial
        private static final long serialVersionUID = -6420456837901568724L;
    }
}
