package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Starts a file push: the file record (for a video, its elements) and the metadata declared with
 * it.
 */
public class ExternalAgentFilePushCreateRequestAdto extends ExternalAgentFilePushBaseRequestAdto {
	@Schema(description = "The file to push")
	public ExternalAgentFileAdto file;

	@Schema(description = "Digests and tags declared with the file")
	public ExternalAgentFilePushMetadataAdto metadata;
}
