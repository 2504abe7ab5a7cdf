package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * A security failure reported by or to an external agent while checking client certificates.
 */
public enum ExternalAgentSecurityError {
	INVALID_CLIENT_CERT,
	INVALID_CLIENT_CERT_CHAIN,
	EXPIRED_CLIENT,
	CLIENT_NOT_YET_VALID
}
