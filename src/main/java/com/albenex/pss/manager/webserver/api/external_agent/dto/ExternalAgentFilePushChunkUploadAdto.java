package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.logic.device.PushUploadChunk;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * One file the agent is to upload for a push upload, and where to send it.
 */
public class ExternalAgentFilePushChunkUploadAdto {
	@Schema(description = "The device file (element) to upload")
	public String deviceFile;

	@Schema(description = "The number of bytes expected")
	public long size;

	@Schema(description = "Where to upload the file")
	public String uploadUrl;

	public ExternalAgentFilePushChunkUploadAdto() {
	}

	public ExternalAgentFilePushChunkUploadAdto(PushUploadChunk chunk) {
		this.deviceFile = chunk.getId();
		this.size = chunk.getLength();
		this.uploadUrl = chunk.getUploadUrl();
	}
}
