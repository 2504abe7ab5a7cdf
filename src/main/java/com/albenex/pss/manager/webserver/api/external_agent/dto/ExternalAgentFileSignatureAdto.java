package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The manifest a device signs for a file (the payload of its file signature): the device, the file
 * name, its SHA-256 hash and its size.
 */
public class ExternalAgentFileSignatureAdto {
	@Schema(description = "The device id")
	public String did;

	@Schema(description = "The file name")
	public String filename;

	@Schema(description = "The SHA-256 hash of the file")
	public String sha256;

	@Schema(description = "The file size in bytes")
	public long size;
}
