/*
 * A gesture entry sent to the device: an action, its input buttons, the resulting intent and
 * optional alternatives. fromGestureAdto converts a configured gesture into this form without
 * alternatives.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureInput;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class PssxGestureAdto {
	public GestureAction action;
	public List<GestureInput> inputs;
	public GestureIntent intent;
	/**
	 * GesturesProvider sets this to null, not to an empty list, when all alternatives are removed.
	 */
	public List<PssxGestureAlternativeAdto> alternatives;

	public PssxGestureAdto() {
	}

	public PssxGestureAdto(final GestureAction action, final List<GestureInput> inputs, final GestureIntent intent) {
		this.action = action;
		this.inputs = inputs;
		this.intent = intent;
	}

	public PssxGestureAdto(final GestureAction action, final List<GestureInput> inputs, final GestureIntent intent, final List<PssxGestureAlternativeAdto> alternatives) {
		this.action = action;
		this.inputs = inputs;
		this.intent = intent;
		this.alternatives = alternatives;
	}

	public static PssxGestureAdto fromGestureAdto(GestureAdto gesture) {
		// The source's type becomes the action and its action becomes the intent; Arrays.asList
		// wraps the buttons array as a fixed-size list backed by that array.
		return new PssxGestureAdto(gesture.type, Arrays.asList(gesture.buttons), gesture.action);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		PssxGestureAdto that = (PssxGestureAdto) o;
		// Alternatives are left out of equality and of hashCode, so two gestures that differ only
		// in their alternatives compare equal.
		return action == that.action && Objects.equals(inputs, that.inputs) && intent == that.intent;
	}

	@Override
	public int hashCode() {
		return Objects.hash(action, inputs, intent);
	}
}
