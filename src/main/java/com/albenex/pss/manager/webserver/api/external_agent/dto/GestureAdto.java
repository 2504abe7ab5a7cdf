package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A gesture configured in a device profile: the press action (click or hold), the inputs pressed
 * together, and the intent it triggers.
 */
public class GestureAdto {
	@Schema(description = "The press action")
	public GestureAction type;

	@Schema(description = "The inputs pressed together")
	public GestureInput[] buttons;

	@Schema(description = "The intent the gesture triggers")
	public GestureIntent action;
}
