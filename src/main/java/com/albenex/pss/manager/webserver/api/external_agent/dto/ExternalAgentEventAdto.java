package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * An event an agent reports for a device, such as an escalation, and whether it has been hushed.
 */
public class ExternalAgentEventAdto {
	@Schema(description = "The event id")
	public String id;

	@Schema(description = "The event type")
	public ExternalAgentEventType type;

	@Schema(description = "When the event happened")
	public Date timestamp;

	@Schema(description = "Whether the event has been hushed")
	public boolean hushed;
}
