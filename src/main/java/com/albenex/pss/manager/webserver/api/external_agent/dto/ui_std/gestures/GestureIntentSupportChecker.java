package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;

/**
 * Says whether a device supports a gesture intent, so unsupported gestures can be left out.
 */
@FunctionalInterface
public interface GestureIntentSupportChecker {
	boolean supported(GestureIntent intent);
}
