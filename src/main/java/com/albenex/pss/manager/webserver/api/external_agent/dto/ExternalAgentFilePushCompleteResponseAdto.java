package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The answer to a file push complete request: whether the upload is complete, or still waits for
 * its elements.
 */
public class ExternalAgentFilePushCompleteResponseAdto {
	@Schema(description = "Whether the upload is complete")
	public boolean done;

	public static ExternalAgentFilePushCompleteResponseAdto create(boolean done) {
		ExternalAgentFilePushCompleteResponseAdto response = new ExternalAgentFilePushCompleteResponseAdto();
		response.done = done;
		return response;
	}
}
