package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A bookmark that an operator placed on a file after its recording ended, as the agent reports
 * it with the file.
 */
public class PostRecordingBookmarkAdto {
	@Schema(description = "The bookmark's offset from the start of the file, in milliseconds")
	public Long offsetMs;
}
