/*
 * Holds the AV capabilities a firmware reports. Each burn-in field is looked up by name.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The audio and video capabilities a device firmware reports.
 */
public class PssAvCapabilitiesAdto {
	@Schema(description = "Whether the device can record a second, low bitrate stream")
	public boolean dualRecordLowBitrate;

	@Schema(description = "The burn-in fields the device can draw on video")
	public List<String> burninFields;

	/**
	 * A null list means nothing was reported, so no field is supported. The lookup uses the list's
	 * equals, so names must match exactly, including case.
	 */
	public boolean supportsBurninField(String fieldName) {
		return burninFields != null && burninFields.contains(fieldName);
	}
}
