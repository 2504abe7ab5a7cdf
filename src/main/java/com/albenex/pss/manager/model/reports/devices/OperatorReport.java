package com.albenex.pss.manager.model.reports.devices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The field trips of one device operator across all devices, with the totals of the devices'
 * periods during those trips.
 */
public class OperatorReport implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Long operatorId;
	private final String operatorName;
	private final List<DeviceInFieldPeriod> inFieldPeriods = new ArrayList<>();
	private final DeviceReportAnalysis analysis = new DeviceReportAnalysis();

	public OperatorReport(Long operatorId, String operatorName) {
		this.operatorId = operatorId;
		this.operatorName = operatorName;
	}

	/** Adds a field trip made with the device of the report, and that device's totals during it. */
	void addFieldTrip(DeviceReport deviceReport, DeviceInFieldPeriod trip) {
		for (DeviceInFieldPeriod other : inFieldPeriods) {
			long overlap = other.getDurationWithin(trip.getStartTime(), trip.getEndTime());
			analysis.setOverlappingTimeInField(analysis.getOverlappingTimeInField() + overlap);
		}
		inFieldPeriods.add(trip);
		analysis.add(deviceReport.analyse(trip.getStartTime(), trip.getEndTime()));
	}

	public Long getOperatorId() {
		return operatorId;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public List<DeviceInFieldPeriod> getInFieldPeriods() {
		return inFieldPeriods;
	}

	public DeviceReportAnalysis getAnalysis() {
		return analysis;
	}
}
