package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * One element of a multi-element device file: its name on the device, its import name and size.
 */
public class ExternalAgentFileElementAdto {
	@Schema(description = "The element's name on the device")
	public String deviceFile;

	@Schema(description = "The element's name when imported")
	public String importFile;

	@Schema(description = "The element's size in bytes")
	public long size;
}
