package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A challenge a device agent sends to the server, to be answered with the named shared key.
 */
public class ExternalAgentChallengeAdto {
	@Schema(description = "The challenge")
	public String challenge;

	@Schema(description = "The fingerprint of the key to answer with")
	public String keyFingerprint;

	@Schema(description = "The description of the key to answer with")
	public String keyDesc;
}
