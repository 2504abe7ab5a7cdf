/*
 * Picks the built-in gesture set for a device UI layout. Every set supplies a list of gesture
 * bindings and a list of intent sets returned as bundles.
 */
package com.albenex.pss.manager.model.gestures;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures.PssxGestureAdto;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;

import java.util.HashSet;
import java.util.List;

public interface PredefinedGestures {

    /**
     * Only V200 and V500 are handled, and each uses one flag: V200 ignores
     * showVolumeControlButtons and V500 ignores showMenuButtons.
     */
    static PredefinedGestures forDevice(DeviceUiLayout uiLayout, boolean showVolumeControlButtons, boolean showMenuButtons) {
        return switch (uiLayout) {
            case V200 -> new V200PredefinedGestures(showMenuButtons);
            case V500 -> new V500PredefinedGestures(showVolumeControlButtons);
            default -> throw new IllegalArgumentException("Unknown DeviceUiLayout: " + uiLayout);
        };
    }

    List<PssxGestureAdto> get();

    List<HashSet<GestureIntent>> getBundles();

}
