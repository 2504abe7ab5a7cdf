package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * The location handed to an agent started on a device through an SSH tunnel, which the agent
 * reports back; the tunnel session id ties its reports to the session that started it.
 */
public class TunnelledAgentLocationAdto extends ExternalAgentDeviceLocationAdto {
	@Schema(description = "The id of the tunnel session that started the agent")
	public String tunnelSessionId;

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && Objects.equals(tunnelSessionId, ((TunnelledAgentLocationAdto) o).tunnelSessionId);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(tunnelSessionId);
	}
}
