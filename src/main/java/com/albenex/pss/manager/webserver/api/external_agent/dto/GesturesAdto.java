package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.model.DeviceProfileFamily;

import java.util.ArrayList;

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

	/**
	 * The gestures of a profile that sets none: a click of the record button (TOP1) toggles
	 * recording and holding it stops recording; families with a second top button (all but VB, VT
	 * and BW) bookmark with a click of it.
	 */
	public static GesturesAdto getDefaultGestures(DeviceProfileFamily family) {
		GesturesAdto g = new GesturesAdto();
		g.gestures = new ArrayList<>();
		g.gestures.add(gesture(GestureAction.CLICK, GestureIntent.TOGGLE_RECORDING, GestureInput.TOP1));
		g.gestures.add(gesture(GestureAction.HOLD, GestureIntent.STOP_RECORDING, GestureInput.TOP1));
		if (family != DeviceProfileFamily.VB && family != DeviceProfileFamily.VT && family != DeviceProfileFamily.BW) {
			g.gestures.add(gesture(GestureAction.CLICK, GestureIntent.BOOKMARK, GestureInput.TOP2));
		}
		return g;
	}

	private static GestureAdto gesture(GestureAction type, GestureIntent action, GestureInput... buttons) {
		GestureAdto g = new GestureAdto();
		g.type = type;
		g.buttons = buttons;
		g.action = action;
		return g;
	}
}
