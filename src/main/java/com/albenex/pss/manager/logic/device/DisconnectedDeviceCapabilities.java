package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.DeviceProfileFamily;

/**
 * The capabilities of a device that is not connected, worked out from its device type alone: its
 * family, whether it has WiFi or LTE and whether it is a vehicle system. The type can change in
 * place when the device's hardware becomes known.
 */
public class DisconnectedDeviceCapabilities implements DeviceCapabilities {
	private volatile AuditDeviceType deviceType;

	public DisconnectedDeviceCapabilities(AuditDeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public void setDeviceType(AuditDeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public AuditDeviceType getDeviceType() {
		return deviceType;
	}

	@Override
	public DeviceProfileFamily getFamily() {
		AuditDeviceType type = deviceType;
		return type == null ? DeviceProfileFamily.GENERIC : type.getDeviceFamily();
	}

	/** Vehicle systems (the M500 families) have no WiFi; other devices do. */
	@Override
	public boolean hasWifi() {
		return !isVehicle();
	}

	/** The V700 and SVX families have LTE. */
	@Override
	public boolean hasLte() {
		DeviceProfileFamily family = getFamily();
		return family == DeviceProfileFamily.V700 || family == DeviceProfileFamily.SVX;
	}

	@Override
	public boolean isVehicle() {
		DeviceProfileFamily family = getFamily();
		return family == DeviceProfileFamily.M500 || family == DeviceProfileFamily.M500E;
	}
}
