package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

/**
 * What an LCD area of a device can show: the bitmap sizes it supports, as "WIDTHxHEIGHT".
 */
public class PssLcdCapabilities {
	@Schema(description = "The supported bitmap sizes, such as 120x25")
	public List<String> supportedDimensions;

	@Override
	public boolean equals(Object o) {
		return o instanceof PssLcdCapabilities && Objects.equals(supportedDimensions, ((PssLcdCapabilities) o).supportedDimensions);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(supportedDimensions);
	}

	@Override
	public String toString() {
		return String.valueOf(supportedDimensions);
	}
}
