package com.albenex.pss.manager.model.reports.devices;

import com.albenex.pss.manager.model.reports.Report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The report over all devices: one DeviceReport each, and after analyse the totals of every
 * device and the per-operator reports.
 */
public class DevicesReport extends Report {
	private static final long serialVersionUID = 1L;

	private final List<DeviceReport> deviceReports = new ArrayList<>();
	private DeviceReportAnalysis analysis;
	private transient OperatorsReport operatorsReport;

	public DevicesReport(Date startTime, Date endTime, Long version) {
		super(startTime, endTime, version);
	}

	public void addDeviceReport(DeviceReport deviceReport) {
		deviceReports.add(deviceReport);
	}

	/** Works out the totals of each device, of all devices together and of each operator. */
	public void analyse() {
		analysis = new DeviceReportAnalysis();
		for (DeviceReport dr : deviceReports)
			analysis.add(dr.analyse());
		operatorsReport = new OperatorsReport(deviceReports);
	}

	public List<DeviceReport> getDeviceReports() {
		return deviceReports;
	}

	public DeviceReportAnalysis getAnalysis() {
		return analysis;
	}

	public OperatorsReport getOperatorsReport() {
		if (operatorsReport == null)
			operatorsReport = new OperatorsReport(deviceReports);
		return operatorsReport;
	}
}
