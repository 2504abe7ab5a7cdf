package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The operator a device is assigned to, as sent to the device: user name and display name.
 */
public class DeviceOperatorAdto {
	@Schema(description = "The operator's user name")
	public String username;

	@Schema(description = "The operator's display name")
	public String name;

	public DeviceOperatorAdto() {
	}

	public DeviceOperatorAdto(String username, String name) {
		this.username = username;
		this.name = name;
	}
}
