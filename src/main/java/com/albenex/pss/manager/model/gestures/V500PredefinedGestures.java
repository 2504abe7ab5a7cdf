/*
 * Builds the V500 gesture list from four shared constant bindings. Log dump and backlight are
 * always included, and shoulder-button volume control is added only when enabled at construction.
 * This layout reports no bundles.
 */
package com.albenex.pss.manager.model.gestures;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureInput;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures.PssxGestureAdto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class V500PredefinedGestures implements PredefinedGestures {

    /**
     * These bindings are static and shared by every instance, so get() puts the same objects into
     * each list it returns.
     */
    static final PssxGestureAdto dumpLogsGesture = new PssxGestureAdto(GestureAction.HOLD, List.of(GestureInput.TOP1, GestureInput.TOP2), GestureIntent.DUMP_LOGS);
    static final PssxGestureAdto showBacklightGesture = new PssxGestureAdto(GestureAction.CLICK, List.of(GestureInput.TOP2), GestureIntent.SHOW_BACKLIGHT);
    static final PssxGestureAdto volumeUpGesture = new PssxGestureAdto(GestureAction.CLICK, List.of(GestureInput.SHOULDER_UP), GestureIntent.VOLUME_UP);
    static final PssxGestureAdto volumeDownGesture = new PssxGestureAdto(GestureAction.CLICK, List.of(GestureInput.SHOULDER_DOWN), GestureIntent.VOLUME_DOWN);

    private final boolean volumeControlEnabled;

    public V500PredefinedGestures(boolean volumeControlEnabled) {
        this.volumeControlEnabled = volumeControlEnabled;
    }

    @Override
    public List<PssxGestureAdto> get() {
        // Each call builds a new mutable list in a fixed order: dump logs, backlight, then volume
        // up and volume down. Adding to one returned list does not affect other calls.
        var list = new ArrayList<PssxGestureAdto>();
        list.add(dumpLogsGesture);
        list.add(showBacklightGesture);
        if (volumeControlEnabled) {
            list.add(volumeUpGesture);
            list.add(volumeDownGesture);
        }
        return list;
    }

    @Override
    public List<HashSet<GestureIntent>> getBundles() {
        // The list is empty for this layout, not null, so callers can iterate it without checks.
        return List.of();
    }
}
