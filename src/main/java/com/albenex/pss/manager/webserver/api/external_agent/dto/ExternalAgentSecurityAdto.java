package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.model.VmaSecurityConfig;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * What an agent reports about its own check of the server: whether it trusts the server, the
 * error when it does not, and the security mode it runs in.
 */
public class ExternalAgentSecurityAdto {
	@Schema(description = "Whether the agent trusts the server")
	public boolean trust;

	@Schema(description = "The error when the agent does not trust the server")
	public ExternalAgentSecurityError error;

	@Schema(description = "The security mode the agent runs in")
	public VmaSecurityConfig.VmaSecurityMode mode;
}
