/*
 * Pairs a gesture context with the intent the gesture gives there, and compares pairs by both
 * values, so equal pairs match in sets and maps.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureContext;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;

import java.util.Objects;

/**
 * Another intent a gesture triggers in a given context, such as MENU_UP while a menu is shown.
 */
public class PssxGestureAlternativeAdto {
	public GestureContext context;
	public GestureIntent intent;

	/**
	 * Leaves both fields null, to be set afterwards.
	 */
	public PssxGestureAlternativeAdto() {
	}

	public PssxGestureAlternativeAdto(GestureContext context, GestureIntent intent) {
		this.context = context;
		this.intent = intent;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// An exact class match is required, so a subclass instance never equals this one.
		if (o == null || getClass() != o.getClass())
			return false;
		PssxGestureAlternativeAdto that = (PssxGestureAlternativeAdto) o;
		// Both fields are compared by reference, not with equals().
		return context == that.context && intent == that.intent;
	}

	@Override
	public int hashCode() {
		return Objects.hash(context, intent);
	}
}
