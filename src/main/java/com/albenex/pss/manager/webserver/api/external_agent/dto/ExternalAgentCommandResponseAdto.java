package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * An agent's answer to an {@link ExternalAgentCommandAdto}, sent back in its status. It carries the
 * command id, whether the command succeeded, an error when it did not, and any data the command
 * returns.
 */
public class ExternalAgentCommandResponseAdto {
	/** The result of a connection test run by a dock controller. */
	public static class TestConnectionResultAdto {
		@Schema(description = "Whether the dock controller could connect")
		public boolean success;
	}

	@Schema(description = "The id of the command this responds to")
	public int id;

	@Schema(description = "Whether the command succeeded")
	public boolean success;

	@Schema(description = "The error, when the command failed")
	public ErrorAdto error;

	@Schema(description = "The device configuration, for commands that return it")
	public DeviceConfigurationAdto deviceConfiguration;

	@Schema(description = "The file signature (a JWS), for a get file signature command")
	public String fileSignature;

	@Schema(description = "The result of a connection test command")
	public TestConnectionResultAdto testConnectionResult;

	@Schema(description = "The RATF data, for RATF commands")
	public RatfCommandResponseAdto ratf;

	@Override
	public String toString() {
		return "CommandResponse[" + id + (success ? " success" : " failed") + (error == null ? "" : " " + error) + "]";
	}
}
