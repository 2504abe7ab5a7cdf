package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The web socket streaming settings sent to a device: whether it may stream live.
 */
public class WssConfiguration {
	@Schema(description = "Whether web socket streaming is enabled")
	public boolean enabled;

	public static WssConfiguration disabled() {
		return new WssConfiguration();
	}
}
