package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A channel a device can stream over its web socket stream, by name.
 */
public class DeviceWsStreamChannelAdto {
	@Schema(description = "The channel name")
	public String name;

	public DeviceWsStreamChannelAdto() {
	}

	public DeviceWsStreamChannelAdto(String name) {
		this.name = name;
	}
}
