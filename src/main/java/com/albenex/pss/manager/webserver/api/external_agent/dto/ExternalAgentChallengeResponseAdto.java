package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The server's answer to an {@link ExternalAgentChallengeAdto}.
 */
public class ExternalAgentChallengeResponseAdto {
	@Schema(description = "The response to the challenge")
	public String response;
}
