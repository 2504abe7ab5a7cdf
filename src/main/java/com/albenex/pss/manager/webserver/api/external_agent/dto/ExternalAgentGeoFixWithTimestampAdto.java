package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * A GPS fix with the time it was taken, as a mobile device reports it in a batch. Any value may be
 * missing.
 */
public class ExternalAgentGeoFixWithTimestampAdto {
	@Schema(description = "When the fix was taken")
	public Date timestamp;

	@Schema(description = "The latitude in degrees")
	public Double lat;

	@Schema(description = "The longitude in degrees")
	public Double lng;

	@Schema(description = "The speed")
	public Double speed;

	@Schema(description = "The bearing in degrees")
	public Double bearing;
}
