package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.logic.device.PushUploadFile;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The answer to a push upload being declared: the file's id and the uploads the agent is to make
 * (none when the file is already on the server).
 */
public class ExternalAgentFilePushCreateResponseAdto {
	@Schema(description = "The id of the pushed file")
	public String fileId;

	@Schema(description = "The files to upload")
	public List<ExternalAgentFilePushChunkUploadAdto> chunks;

	public ExternalAgentFilePushCreateResponseAdto() {
	}

	public ExternalAgentFilePushCreateResponseAdto(PushUploadFile upload) {
		this.fileId = upload.getFileId();
		this.chunks = upload.getChunks().stream().map(ExternalAgentFilePushChunkUploadAdto::new).toList();
	}
}
