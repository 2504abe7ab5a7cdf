package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A certificate signing request a device sends after it was asked to generate a key.
 */
public class ExternalAgentDeviceCsrAdto {
	@Schema(description = "The agent id")
	public String agentId;

	@Schema(description = "The device id")
	public String did;

	@Schema(description = "What the certificate is for")
	public GenerateCertificatePurpose purpose;

	@Schema(description = "The certificate signing request, PEM encoded")
	public String csr;
}
