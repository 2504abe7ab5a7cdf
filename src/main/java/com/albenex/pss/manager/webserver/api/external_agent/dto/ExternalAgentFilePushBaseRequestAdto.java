package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The common part of an external agent's file push requests: the agent whose session holds the
 * upload, the device the file comes from and the id of the file being pushed.
 */
public class ExternalAgentFilePushBaseRequestAdto {
	@Schema(description = "The id of the agent whose session holds the upload")
	public String agentId;

	@Schema(description = "The device the file comes from")
	public String did;

	@Schema(description = "The id of the pushed file")
	public String fileId;
}
