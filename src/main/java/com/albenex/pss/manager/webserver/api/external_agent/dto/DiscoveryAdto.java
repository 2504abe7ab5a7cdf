package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Discovery information in a device's status: the mode the device is in.
 */
public class DiscoveryAdto {
	@Schema(description = "The device mode")
	public PssDeviceMode mode;
}
