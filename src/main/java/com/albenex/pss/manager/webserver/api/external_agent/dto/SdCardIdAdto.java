package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The identity registers of an SD card in a device: CSD, CID and the CMD56 health data.
 */
public class SdCardIdAdto {
	@Schema(description = "The card specific data register")
	public String csd;

	@Schema(description = "The card identification register")
	public String cid;

	@Schema(description = "The CMD56 health data")
	public String cmd56;
}
