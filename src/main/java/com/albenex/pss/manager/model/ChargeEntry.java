package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.Date;

/**
 * One row of a device charge log, stored in charge_log.
 *
 * <p>The first fields are copied from the log line as the device wrote it. The counters that
 * follow are derived while the log is read: times are in seconds, and -1 means unknown (for the
 * trip time) or not fully charged (for the time since fully charged). Rows are unique per device
 * and log timestamp; the DAO skips rows already stored.
 */
@Entity
@Table(name = "charge_log")
public class ChargeEntry extends SerializableReplicatableHibernateEntity {
	private static final long serialVersionUID = 1L;

	/** The charger state a device reports while it is fully charged on external power. */
	public static final String CHARGER_STATE_DONE = "done";
	/** The shutdown reason stored when the row gives none. */
	public static final String NO_SHUTDOWN_REASON = "-";

	private String rowType;
	private Device device;
	private Date logTimestamp;
	private Date dataTimestamp;
	private String systemState;
	private String powerState;
	private String chargerState;
	private int battery;
	private double temperature;
	private long uptime;
	private long timeSinceFullyCharged;
	private long tripTime;
	private long timeRecording;
	private long timeSuspended;
	private String shutdownReason;
	private long timeShutdown;

	protected ChargeEntry() {
	}

	public ChargeEntry(String rowType, Device device, Date logTimestamp, Date dataTimestamp, String systemState,
			String powerState, String chargerState, int battery, double temperature, long uptime,
			long timeSinceFullyCharged, long tripTime, long timeRecording, long timeSuspended,
			String shutdownReason, long timeShutdown) {
		this.rowType = rowType;
		this.device = device;
		this.logTimestamp = logTimestamp;
		this.dataTimestamp = dataTimestamp;
		this.systemState = systemState;
		this.powerState = powerState;
		this.chargerState = chargerState;
		this.battery = battery;
		this.temperature = temperature;
		this.uptime = uptime;
		this.timeSinceFullyCharged = timeSinceFullyCharged;
		this.tripTime = tripTime;
		this.timeRecording = timeRecording;
		this.timeSuspended = timeSuspended;
		this.shutdownReason = shutdownReason;
		this.timeShutdown = timeShutdown;
	}

	public String getRowType() {
		return rowType;
	}

	public void setRowType(String rowType) {
		this.rowType = rowType;
	}

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "device_id", nullable = false)
	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	/** When the device wrote the row. */
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLogTimestamp() {
		return logTimestamp;
	}

	public void setLogTimestamp(Date logTimestamp) {
		this.logTimestamp = logTimestamp;
	}

	/** The time the values of the row were sampled, as given in the row. */
	@Temporal(TemporalType.TIMESTAMP)
	public Date getDataTimestamp() {
		return dataTimestamp;
	}

	public void setDataTimestamp(Date dataTimestamp) {
		this.dataTimestamp = dataTimestamp;
	}

	public String getSystemState() {
		return systemState;
	}

	public void setSystemState(String systemState) {
		this.systemState = systemState;
	}

	public String getPowerState() {
		return powerState;
	}

	public void setPowerState(String powerState) {
		this.powerState = powerState;
	}

	public String getChargerState() {
		return chargerState;
	}

	public void setChargerState(String chargerState) {
		this.chargerState = chargerState;
	}

	/** True when the charger reported the battery as fully charged. */
	@Transient
	public boolean isCharged() {
		return CHARGER_STATE_DONE.equals(chargerState);
	}

	/** Battery voltage in millivolts. */
	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	/** Battery temperature in degrees Celsius. */
	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	/** Seconds since the device started. */
	public long getUptime() {
		return uptime;
	}

	public void setUptime(long uptime) {
		this.uptime = uptime;
	}

	/** Seconds spent fully charged on external power, or -1 when not fully charged. */
	public long getTimeSinceFullyCharged() {
		return timeSinceFullyCharged;
	}

	public void setTimeSinceFullyCharged(long timeSinceFullyCharged) {
		this.timeSinceFullyCharged = timeSinceFullyCharged;
	}

	/** Seconds since the battery left a full charge, or -1 when unknown. */
	public long getTripTime() {
		return tripTime;
	}

	public void setTripTime(long tripTime) {
		this.tripTime = tripTime;
	}

	/** Seconds spent recording during the current trip. */
	public long getTimeRecording() {
		return timeRecording;
	}

	public void setTimeRecording(long timeRecording) {
		this.timeRecording = timeRecording;
	}

	/** Seconds spent not recording during the current trip. */
	public long getTimeSuspended() {
		return timeSuspended;
	}

	public void setTimeSuspended(long timeSuspended) {
		this.timeSuspended = timeSuspended;
	}

	/** Why the device shut down, such as "button", "idle" or "battery"; "-" for none. */
	public String getShutdownReason() {
		return shutdownReason;
	}

	public void setShutdownReason(String shutdownReason) {
		this.shutdownReason = shutdownReason;
	}

	/** Seconds spent shut down during the current trip. */
	public long getTimeShutdown() {
		return timeShutdown;
	}

	public void setTimeShutdown(long timeShutdown) {
		this.timeShutdown = timeShutdown;
	}

	@Override
	public String toString() {
		return "ChargeEntry[" + (device == null ? "?" : device.getId()) + " " + logTimestamp + " " + rowType
				+ " " + systemState + " " + powerState + " " + chargerState + " " + battery + "mV]";
	}
}
