package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.webserver.api.dto.DigestAdto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

/**
 * What an agent declares with a pushed file besides the file record: the digests of its elements
 * (keyed by element device file) and the tags to store with the video.
 */
public class ExternalAgentFilePushMetadataAdto {
	@Schema(description = "The digest of each element, keyed by the element's device file")
	public Map<String, DigestAdto> digests;

	@Schema(description = "Tags to store with the file")
	public Map<String, String> tags;
}
