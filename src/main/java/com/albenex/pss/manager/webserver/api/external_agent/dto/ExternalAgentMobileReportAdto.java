package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * A report from a mobile device: the device, the operator using it and the GPS fixes it took.
 */
public class ExternalAgentMobileReportAdto {
	@Schema(description = "The device id")
	public String deviceId;

	@Schema(description = "The user name of the operator using the device")
	public String operatorId;

	@Schema(description = "The GPS fixes, each with the time it was taken")
	public List<ExternalAgentGeoFixWithTimestampAdto> gpsFixes;
}
