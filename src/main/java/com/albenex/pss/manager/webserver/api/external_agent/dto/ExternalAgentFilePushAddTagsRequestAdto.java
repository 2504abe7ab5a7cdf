package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

/**
 * Adds tags to a pushed video before its upload completes.
 */
public class ExternalAgentFilePushAddTagsRequestAdto extends ExternalAgentFilePushBaseRequestAdto {
	@Schema(description = "The tags to add")
	public Map<String, String> tags;
}
