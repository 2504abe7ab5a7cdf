package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * A microphone of a device that can be chosen for live streaming, as its agent reports it.
 */
public class ExternalAgentDeviceMicrophoneAdto {
	@Schema(description = "The microphone name")
	public String name;

	@Override
	public boolean equals(Object o) {
		return o instanceof ExternalAgentDeviceMicrophoneAdto && Objects.equals(name, ((ExternalAgentDeviceMicrophoneAdto) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
