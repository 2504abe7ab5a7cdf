package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The gestures configured in a device profile.
 */
public class GesturesAdto {
	@Schema(description = "The gestures")
	public List<GestureAdto> gestures;

	/** A gesture is well formed when it has a press action, at least one input and an intent. */
	public static boolean isWellFormedGesture(GestureAdto gesture) {
		return gesture != null && gesture.type != null && gesture.buttons != null && gesture.buttons.length > 0
				&& gesture.action != null;
	}
}
