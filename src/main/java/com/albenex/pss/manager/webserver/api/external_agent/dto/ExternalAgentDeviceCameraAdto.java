package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * A camera of a device that can be chosen for live streaming, as its agent reports it.
 */
public class ExternalAgentDeviceCameraAdto {
	@Schema(description = "The camera name")
	public String name;

	@Override
	public boolean equals(Object o) {
		return o instanceof ExternalAgentDeviceCameraAdto && Objects.equals(name, ((ExternalAgentDeviceCameraAdto) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
