package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * One sample of how many devices at a location were busy, charging, available and assigned,
 * taken every few minutes for the device availability report.
 */
@Entity
public class DeviceAvailabilityHistory extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private AuditLocation locationId;
	private Date timestamp;
	private int numBusy;
	private int numCharging;
	private int numAvailable;
	private int numAssigned;

	protected DeviceAvailabilityHistory() {
	}

	public DeviceAvailabilityHistory(AuditLocation locationId, Date timestamp, int numBusy, int numCharging, int numAvailable,
			int numAssigned) {
		this.locationId = locationId;
		this.timestamp = timestamp;
		this.numBusy = numBusy;
		this.numCharging = numCharging;
		this.numAvailable = numAvailable;
		this.numAssigned = numAssigned;
	}

	/** The location the devices were at. */
	@ManyToOne(fetch = FetchType.EAGER, optional = false)
	@JoinColumn(name = "location_id", nullable = false)
	public AuditLocation getLocationId() {
		return locationId;
	}

	public void setLocationId(AuditLocation locationId) {
		this.locationId = locationId;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/** Devices in use (recording or out in the field). */
	public int getNumBusy() {
		return numBusy;
	}

	public void setNumBusy(int numBusy) {
		this.numBusy = numBusy;
	}

	/** Docked devices not yet charged enough to be taken. */
	public int getNumCharging() {
		return numCharging;
	}

	public void setNumCharging(int numCharging) {
		this.numCharging = numCharging;
	}

	/** Docked devices ready to be taken. */
	public int getNumAvailable() {
		return numAvailable;
	}

	public void setNumAvailable(int numAvailable) {
		this.numAvailable = numAvailable;
	}

	/** Devices assigned to an operator. */
	public int getNumAssigned() {
		return numAssigned;
	}

	public void setNumAssigned(int numAssigned) {
		this.numAssigned = numAssigned;
	}

	@Override
	public String toString() {
		return "DeviceAvailabilityHistory[" + timestamp + " busy=" + numBusy + " charging=" + numCharging + " available="
				+ numAvailable + " assigned=" + numAssigned + "]";
	}
}
