package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.logic.device.DeviceRoamingMode;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

/**
 * The assignment a roaming device carries from another site: operator, profiles, owner and when
 * its vehicle configuration last changed.
 */
public class RoamingInfoAdto {
	@Schema(description = "The roaming mode")
	public DeviceRoamingMode roamingMode;

	@Schema(description = "The assigned operator id")
	public Long assignedOperatorId;

	@Schema(description = "The device profile id")
	public Long deviceProfileId;

	@Schema(description = "The WiFi profile id")
	public Long wifiProfileId;

	@Schema(description = "The default owner id")
	public Long defaultOwnerId;

	@Schema(description = "The vehicle network profile id")
	public Long vehicleNetworkProfileId;

	@Schema(description = "When the vehicle configuration last changed")
	public Instant vehicleConfigChangeTime;

	/** Whether the info names an operator and a device profile, which an assignment needs. */
	public boolean canUpdate() {
		return assignedOperatorId != null && deviceProfileId != null;
	}
}
