package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The kind of external agent that registers with the server; the names are the wire values.
 */
public enum ExternalAgentType {
	devagent,
	dock_controller,
	vbcompanion
}
