package com.albenex.pss.manager.model;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import org.hibernate.annotations.JdbcType;
import org.hibernate.type.descriptor.jdbc.IntegerJdbcType;

/**
 * A device reporting a bad battery: the device, when, and the bad-battery code it reported as its battery id
 * (the battery report reads these).
 */
@Entity
public class BatteryStatusEvent extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * The battery ids a device reports for a bad battery. Stored by ordinal: add new codes at the end.
	 */
	public enum BadBatteryId {
		BB,
		DB;

		/**
		 * The code of a reported battery id, or empty when the id is no bad-battery code.
		 */
		public static Optional<BadBatteryId> mapIdToCode(String batteryId) {
			if (batteryId == null) {
				return Optional.empty();
			}
			String id = batteryId.trim().toUpperCase(Locale.ROOT);
			for (BadBatteryId code : values()) {
				if (code.name().equals(id)) {
					return Optional.of(code);
				}
			}
			return Optional.empty();
		}
	}

	private Device device;
	private Date timestamp;
	private BadBatteryId badBatteryId;

	protected BatteryStatusEvent() {
	}

	public BatteryStatusEvent(Device device, Date timestamp, BadBatteryId badBatteryId) {
		this.device = device;
		this.timestamp = timestamp;
		this.badBatteryId = badBatteryId;
	}

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "device_id", nullable = false)
	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	@JdbcType(IntegerJdbcType.class)
	public BadBatteryId getBadBatteryId() {
		return badBatteryId;
	}

	public void setBadBatteryId(BadBatteryId badBatteryId) {
		this.badBatteryId = badBatteryId;
	}
}
