package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The Bluetooth LE capabilities a device firmware reports.
 */
public class PssBleCapabilitiesAdto {
	@Schema(description = "Whether the device supports PAR version 1")
	public boolean supportsParv1;
	@Schema(description = "Whether the device supports PAR version 2")
	public boolean supportsParv2;
}
