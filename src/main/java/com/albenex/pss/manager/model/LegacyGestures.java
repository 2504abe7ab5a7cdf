package com.albenex.pss.manager.model;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GesturesAdto;

/**
 * The four boolean button settings of old clients, derived from a profile's gestures
 * (see DeviceProfileConfiguration.getLegacyGestures). The mapping follows the setting names: a
 * click that toggles recording, a hold that stops it, a click that bookmarks and a hold that
 * enters covert mode (hides the LEDs).
 */
public class LegacyGestures {

	private final boolean singleButtonRecordControl;
	private final boolean holdToStopRecording;
	private final boolean bookmarkOnClick;
	private final boolean hideLedsOnHold;

	public LegacyGestures(GesturesAdto gestures) {
		singleButtonRecordControl = has(gestures, GestureAction.CLICK, GestureIntent.TOGGLE_RECORDING);
		holdToStopRecording = has(gestures, GestureAction.HOLD, GestureIntent.STOP_RECORDING)
				|| has(gestures, GestureAction.HOLD, GestureIntent.TOGGLE_RECORDING);
		bookmarkOnClick = has(gestures, GestureAction.CLICK, GestureIntent.BOOKMARK);
		hideLedsOnHold = has(gestures, GestureAction.HOLD, GestureIntent.ENTER_COVERT_MODE)
				|| has(gestures, GestureAction.HOLD, GestureIntent.TOGGLE_COVERT_MODE);
	}

	private static boolean has(GesturesAdto gestures, GestureAction type, GestureIntent intent) {
		if (gestures == null || gestures.gestures == null) {
			return false;
		}
		for (GestureAdto g : gestures.gestures) {
			if (g != null && g.type == type && g.action == intent) {
				return true;
			}
		}
		return false;
	}

	public boolean getSingleButtonRecordControl() {
		return singleButtonRecordControl;
	}

	public boolean getHoldToStopRecording() {
		return holdToStopRecording;
	}

	public boolean getBookmarkOnClick() {
		return bookmarkOnClick;
	}

	public boolean getHideLedsOnHold() {
		return hideLedsOnHold;
	}
}
