package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.io.Serializable;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * A fault a device found in itself (a self-test error, or a bad battery), keyed by an error key.
 */
public class DeviceSelfDiagnosedErrorAdto implements Serializable {
	/** The error key prefix of a bad battery fault; the battery id follows it. */
	public static final String BAD_BATTERY_PREFIX = "bad_battery_";

	@Schema(description = "The error key")
	public String errorKey;

	public DeviceSelfDiagnosedErrorAdto() {
	}

	public DeviceSelfDiagnosedErrorAdto(String errorKey) {
		this.errorKey = errorKey;
	}

	public static DeviceSelfDiagnosedErrorAdto badBattery(String batteryId) {
		return new DeviceSelfDiagnosedErrorAdto(BAD_BATTERY_PREFIX + batteryId);
	}

	public String getErrorKey() {
		return errorKey;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DeviceSelfDiagnosedErrorAdto && Objects.equals(errorKey, ((DeviceSelfDiagnosedErrorAdto) o).errorKey);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(errorKey);
	}
}
