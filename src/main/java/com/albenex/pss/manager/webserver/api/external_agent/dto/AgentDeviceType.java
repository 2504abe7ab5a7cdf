package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The kind of device an external agent reports; the names are the wire values.
 */
public enum AgentDeviceType {
	unknown,
	pss,
	pss3,
	m500,
	m500e
}
