package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The type of an event an external agent reports for a device.
 */
public enum ExternalAgentEventType {
	escalation
}
