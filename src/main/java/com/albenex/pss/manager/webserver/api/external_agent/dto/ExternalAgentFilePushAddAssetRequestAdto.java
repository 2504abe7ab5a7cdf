package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.webserver.api.dto.DigestAdto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Adds (or declares again) one element of a pushed multi-file video, with its digest.
 */
public class ExternalAgentFilePushAddAssetRequestAdto extends ExternalAgentFilePushBaseRequestAdto {
	@Schema(description = "The element to add")
	public ExternalAgentFileElementAdto asset;

	@Schema(description = "The element's digest")
	public DigestAdto digest;
}
