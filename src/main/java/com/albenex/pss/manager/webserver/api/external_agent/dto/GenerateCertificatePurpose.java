package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * What a certificate that a device is asked to generate a key for is used for.
 */
public enum GenerateCertificatePurpose {
	client,
	signing
}
