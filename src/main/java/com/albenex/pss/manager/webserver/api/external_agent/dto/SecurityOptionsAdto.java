package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Security options sent to a dock controller in its configuration; unset options leave the dock's
 * defaults.
 */
public class SecurityOptionsAdto {
	@Schema(description = "Whether SSH access to the dock is enabled")
	public Boolean enableSSH;

	@Schema(description = "Whether the dock forwards connections to devices")
	public Boolean allowDeviceForwarding;

	@Schema(description = "The VMA CA certificate, PEM encoded")
	public String pemEncodedVmaCa;
}
