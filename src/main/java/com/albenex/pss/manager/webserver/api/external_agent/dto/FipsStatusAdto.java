package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * The FIPS mode of a device: whether it can run in FIPS mode and whether it does.
 */
public class FipsStatusAdto {
	@Schema(description = "Whether the device can run in FIPS mode; null when not reported")
	public Boolean capable;

	@Schema(description = "Whether FIPS mode is enabled")
	public boolean enabled;

	public boolean isFipsCapable() {
		return Boolean.TRUE.equals(capable);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		FipsStatusAdto that = (FipsStatusAdto) o;
		return enabled == that.enabled && Objects.equals(capable, that.capable);
	}

	@Override
	public int hashCode() {
		return Objects.hash(capable, enabled);
	}
}
