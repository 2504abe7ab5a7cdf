package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Sets the post-recording bookmarks of a pushed video before its upload completes.
 */
public class ExternalAgentFilePushAddBookmarksRequestAdto extends ExternalAgentFilePushBaseRequestAdto {
	@Schema(description = "The bookmarks placed after the recording ended")
	public PostRecordingBookmarkAdto[] bookmarks;
}
