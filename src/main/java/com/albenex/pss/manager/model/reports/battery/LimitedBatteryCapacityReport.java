/*
 * Checks whether a device's battery ran out before giving its expected record time, starting from
 * an audit entry and the charge entries added after construction. analyse walks consecutive entry
 * pairs, summing counter differences and a temperature-weighted usage time. getAnalysis then
 * builds a LimitedBatteryCapacityAnalysis only when capacity fell short. Entries must be added in
 * sequence before analyse is called, because each one is diffed against the one before it.
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.ChargeEntry;
import com.albenex.pss.manager.model.reports.Report;
import com.albenex.pss.util.Log;

import java.util.LinkedList;
import java.util.List;

public class LimitedBatteryCapacityReport extends Report {
    private static final Log LOG = Log.makeLog();
    private static final long serialVersionUID = 7600432016099267737L;
    private final AuditEntry auditEntry;
    private final transient BatteryAuditUtil batteryAuditUtil;
    private final transient List<ChargeEntry> chargeEntries = new LinkedList<>();

    public LimitedBatteryCapacityReport(AuditEntry auditEntry, BatteryAuditUtil batteryAuditUtil) {
        this.auditEntry = auditEntry;
        startTime = auditEntry.getTimestamp();
        this.batteryAuditUtil = batteryAuditUtil;
    }

    public void addEntry(ChargeEntry entry) {
        this.chargeEntries.add(entry);
    }

    public void addEntries(List<ChargeEntry> entries) {
        this.chargeEntries.addAll(entries);
    }

    public AuditEntry getAuditEntry() {
        return auditEntry;
    }

    public LimitedBatteryCapacityAnalysis analyse() {
        var timeRatio = batteryAuditUtil.timeRatio(auditEntry.getAffectedDevice().getDeviceType());
        var shutdownRatio = batteryAuditUtil.shutdownRatio(auditEntry.getAffectedDevice().getDeviceType());
        // With no entries there is nothing to diff, so no analysis is returned.
        if (chargeEntries.isEmpty()) {
            return null;
        }

        // analysis variables
        var totalRecordTime = 0L;
        var totalStandbyTime = 0L;
        var totalShutdownTime = 0L;
        // weighted time considering effects like temperature
        long effectiveTimeInUse = 0;

        ChargeEntry lastEntry = null;
        var nonTripCount = 0;
        // The first entry only seeds lastEntry; every later entry is compared with the entry
        // before it.
        for (var entry : chargeEntries) {
            if (lastEntry != null) {
                // A trip time of -1 marks a non-trip entry; its difference is skipped, but
                // lastEntry still moves on to it.
                if (entry.getTripTime() != -1) {
                    var timeRecording = entry.getTimeRecording() - lastEntry.getTimeRecording();
                    var timeStandby = entry.getTimeSuspended() - lastEntry.getTimeSuspended();
                    var timeShutdown = entry.getTimeShutdown() - lastEntry.getTimeShutdown();
                    // record and standby times are an integral over undock time
                    var timeInUse = (long)(timeShutdown * shutdownRatio / batteryAuditUtil.temperatureChargeConsumptionCoefficient(0));
                    timeInUse += (long)((timeStandby * timeRatio + timeRecording) / batteryAuditUtil.temperatureChargeConsumptionCoefficient(entry.getTemperature()));

                    // Totals sum the differences between consecutive entries.
                    totalRecordTime += timeRecording;
                    totalStandbyTime += timeStandby;
                    totalShutdownTime += timeShutdown;
                    effectiveTimeInUse += timeInUse;
                } else {
                    nonTripCount++;
                    // One non-trip entry is tolerated; a second one ends the analysis with null.
                    if (nonTripCount > 1) {
                        // Device has crossed several battery charges
                        return null;
                    }
                }
            }

            lastEntry = entry;
        }
        return getAnalysis(effectiveTimeInUse, totalRecordTime, totalStandbyTime,
                totalShutdownTime, timeRatio, shutdownRatio);
    }

    private LimitedBatteryCapacityAnalysis getAnalysis(long effectiveTimeInUse,
            long totalRecordTime, long totalStandbyTime, long totalShutdownTime, double timeRatio,
            double shutdownRatio) {
        // An analysis is built only when some time elapsed and the weighted use stayed below the
        // device type's expected record time; otherwise null means no capacity shortfall was
        // found.
        if ((totalRecordTime > 0 || totalStandbyTime > 0 || totalShutdownTime > 0)
                && (effectiveTimeInUse < batteryAuditUtil.getRecordTimeSeconds(auditEntry.getAffectedDevice().getDeviceType()))) {
            LOG.trace(
                    "device = " + auditEntry.getAffectedDevice().getId()
                    + " : totalRecordTime = "
                    + totalRecordTime + " : totalStandbyTime = "
                    + totalStandbyTime + " : effectiveTimeInUse = "
                    + effectiveTimeInUse);

            // Uses the same weighting as effectiveTimeInUse but without the temperature
            // correction, so the two can be compared.
            var effectiveBatteryTime = (long)(totalStandbyTime * timeRatio + totalShutdownTime * shutdownRatio + totalRecordTime);

            // The ratio of temperature-weighted to unweighted time: for example, 900 / 1000 gives
            // 0.9. A zero denominator yields 0.0 instead of a division by zero.
            var temperatureCorrection = effectiveBatteryTime != 0 ? (double)effectiveTimeInUse / effectiveBatteryTime : 0.0;

            return new LimitedBatteryCapacityAnalysis(auditEntry.getAffectedDevice(), auditEntry.getTimestamp(),
                totalStandbyTime, totalRecordTime, totalShutdownTime, effectiveBatteryTime,
                        temperatureCorrection);
        }
        return null;
    }
}
