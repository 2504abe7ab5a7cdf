package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * An officer's preferences for one kind of device, as a device reports them to be stored.
 */
public class ExternalAgentOfficerPreferencesAdto {
	@Schema(description = "The user id of the officer")
	public Long userId;

	@Schema(description = "The device type")
	public String deviceType;

	@Schema(description = "The device subtype")
	public String deviceSubType;

	@Schema(description = "The preferences data")
	public String data;
}
