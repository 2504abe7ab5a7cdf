package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The connection state of a device reported by an external agent.
 */
public enum ExternalAgentDeviceStatus {
	UNCONFIGURED,
	CONNECTED,
	DISCONNECTED,
	ERROR
}
