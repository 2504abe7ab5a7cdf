/*
 * Wraps the low-voltage charge entry that opened a high self-discharge case. analyse copies that
 * entry's device, time, battery level and time since full charge into a HighSelfDischargeAnalysis
 * that shares this report's util. The util and the added entries are transient, so serialization
 * keeps only the entry and the inherited state.
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.model.ChargeEntry;
import com.albenex.pss.manager.model.reports.Report;

import java.util.LinkedList;
import java.util.List;

public class HighSelfDischargeReport extends Report {
    private static final long serialVersionUID = -741614223250204308L;
    private final ChargeEntry lowVoltageEntry;
    private final transient BatteryAuditUtil batteryAuditUtil;
    private final transient List<ChargeEntry> chargeEntries = new LinkedList<>();

    public HighSelfDischargeReport(ChargeEntry lowVoltageEntry, BatteryAuditUtil batteryAuditUtil) {
        this.lowVoltageEntry = lowVoltageEntry;
        // The report's start time is the log time of the low-voltage entry.
        startTime = lowVoltageEntry.getLogTimestamp();
        this.batteryAuditUtil = batteryAuditUtil;
    }

    public HighSelfDischargeAnalysis analyse() {
        return new HighSelfDischargeAnalysis(lowVoltageEntry.getDevice(), lowVoltageEntry.getLogTimestamp(),
                lowVoltageEntry.getBattery(), lowVoltageEntry.getTimeSinceFullyCharged(), batteryAuditUtil);
    }

    public void addEntry(ChargeEntry entry) {
        this.chargeEntries.add(entry);
    }
}
