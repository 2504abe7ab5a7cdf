package com.albenex.pss.manager.model.reports.devices;

import com.albenex.pss.manager.model.reports.AuditReportEntry;
import com.albenex.pss.manager.model.reports.Report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The report of one device: its state periods, low battery periods and field trips within the
 * report window, the audit entries that opened each state, and the totals worked out by analyse.
 * Times are in milliseconds.
 */
public class DeviceReport extends Report {
	private static final long serialVersionUID = 1L;

	private final String deviceId;
	private final String deviceSerial;
	private final String deviceName;
	private final List<DevicePeriod> periods = new ArrayList<>();
	private final List<DevicePeriod> batteryLowPeriods = new ArrayList<>();
	private final List<DeviceInFieldPeriod> inFieldPeriods = new ArrayList<>();
	private List<AuditReportEntry> auditEntries = new ArrayList<>();
	private int batteryFailCount;
	private DeviceReportAnalysis analysis;

	public DeviceReport(String deviceId, String deviceSerial, String deviceName, Date startTime, Date endTime, long version) {
		super(startTime, endTime, version);
		this.deviceId = deviceId;
		this.deviceSerial = deviceSerial;
		this.deviceName = deviceName;
	}

	/** Works out the device's totals over the whole report window. */
	public DeviceReportAnalysis analyse() {
		analysis = analyse(startTime, endTime);
		return analysis;
	}

	/**
	 * The totals of the periods, clipped to the window from..to: field trips and time in field,
	 * recording, idle (in field and not recording, or stopped by the user), time lost to a flat
	 * battery, missing video, full media and other failures, and low battery time.
	 */
	public DeviceReportAnalysis analyse(Date from, Date to) {
		DeviceReportAnalysis a = new DeviceReportAnalysis();
		for (DevicePeriod p : periods) {
			long d = p.getDurationWithin(from, to);
			if (p.getState() == null || (d == 0 && p.getState() != DevicePeriod.DeviceState.USER_STOPPED))
				continue;
			switch (p.getState()) {
				case RECORDING, PRERECORDING -> a.setTimeRecording(a.getTimeRecording() + d);
				case NOT_STARTED -> a.setTimeLostDeviceIdle(a.getTimeLostDeviceIdle() + d);
				case USER_STOPPED -> {
					a.setTimeLostDeviceIdle(a.getTimeLostDeviceIdle() + d);
					if (!p.getStartTime().before(from) && p.getStartTime().before(to))
						a.setUserStops(a.getUserStops() + 1);
				}
				case SYSTEM_STOPPED_BATTERY_LOW -> a.setTimeLostNoBattery(a.getTimeLostNoBattery() + d);
				case SYSTEM_SHUTDOWN_LOW_BATTERY -> {
					a.setTimeLostNoBattery(a.getTimeLostNoBattery() + d);
					a.setTimeInDeadBattery(a.getTimeInDeadBattery() + d);
				}
				case SYSTEM_STOPPED_NO_VIDEO -> a.setTimeLostNoVideo(a.getTimeLostNoVideo() + d);
				case SYSTEM_STOPPED_MEDIA_FULL -> a.setTimeLostMediaFull(a.getTimeLostMediaFull() + d);
				case SYSTEM_STOPPED_OTHER, SYSTEM_FAILURE -> a.setTimeLostOther(a.getTimeLostOther() + d);
				default -> {
				}
			}
		}
		for (DeviceInFieldPeriod trip : inFieldPeriods) {
			long d = trip.getDurationWithin(from, to);
			if (d > 0 || (!trip.getStartTime().before(from) && trip.getStartTime().before(to))) {
				a.setFieldTripCount(a.getFieldTripCount() + 1);
				a.setTimeInField(a.getTimeInField() + d);
			}
		}
		for (DevicePeriod low : batteryLowPeriods) {
			long d = low.getDurationWithin(from, to);
			a.setTimeWithLowBattery(a.getTimeWithLowBattery() + d);
			for (DeviceInFieldPeriod trip : inFieldPeriods) {
				Date tripStart = later(trip.getStartTime(), from), tripEnd = trip.getEndTime() == null ? to : earlier(trip.getEndTime(), to);
				if (tripStart.before(tripEnd))
					a.setTimeInFieldWithLowBattery(a.getTimeInFieldWithLowBattery() + low.getDurationWithin(tripStart, tripEnd));
			}
		}
		return a;
	}

	private static Date later(Date a, Date b) {
		return a.after(b) ? a : b;
	}

	private static Date earlier(Date a, Date b) {
		return a.before(b) ? a : b;
	}

	public DeviceReportAnalysis getAnalysis() {
		return analysis;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}

	public String getDeviceName() {
		return deviceName;
	}

	/** The name the report shows for the device: its display id, else its serial, else its id. */
	public String getSlug() {
		if (deviceName != null && !deviceName.isBlank())
			return deviceName;
		return deviceSerial != null && !deviceSerial.isBlank() ? deviceSerial : deviceId;
	}

	/** The device id made safe for a file name. */
	public String getFilename() {
		return String.valueOf(deviceId).replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	public List<DevicePeriod> getPeriods() {
		return periods;
	}

	public List<DevicePeriod> getBatteryLowPeriods() {
		return batteryLowPeriods;
	}

	public List<DeviceInFieldPeriod> getInFieldPeriods() {
		return inFieldPeriods;
	}

	public List<AuditReportEntry> getAuditEntries() {
		return auditEntries;
	}

	public void setAuditEntries(List<AuditReportEntry> auditEntries) {
		this.auditEntries = auditEntries;
	}

	public int getBatteryFailCount() {
		return batteryFailCount;
	}

	public void setBatteryFailCount(int batteryFailCount) {
		this.batteryFailCount = batteryFailCount;
	}
}
