package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * A GPS fix with the time it was taken, as a mobile device reports it in a batch (position and
 * bearing as in a plain fix; its speed as reported). Any value may be missing.
 */
public class ExternalAgentGeoFixWithTimestampAdto extends ExternalAgentGeoFixAdto {
	@Schema(description = "When the fix was taken")
	public Date timestamp;

	@Schema(description = "The speed")
	public Double speed;
}
