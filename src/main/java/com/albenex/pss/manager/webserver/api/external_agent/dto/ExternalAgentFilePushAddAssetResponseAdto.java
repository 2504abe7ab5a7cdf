package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The upload the agent is to make for an element it added to a pushed video.
 */
public class ExternalAgentFilePushAddAssetResponseAdto {
	@Schema(description = "The files to upload")
	public List<ExternalAgentFilePushChunkUploadAdto> chunks;
}
