/*
 * Supplies fixed gesture bindings for the V200 layout and chooses between two tables by the menu
 * flag given at construction. With the menu on, the top buttons drive menu navigation and the side
 * buttons carry menu alternatives. With it off, the top buttons only show the backlight. In both
 * cases one bundle holding the six menu intents is reported.
 */
package com.albenex.pss.manager.model.gestures;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureContext;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureInput;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures.PssxGestureAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures.PssxGestureAlternativeAdto;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class V200PredefinedGestures implements PredefinedGestures {

    private final boolean menuEnabled;

    /**
     * This is an instance field, one per object, and the set is mutable. Because getBundles
     * returns this same set, a caller that changes it changes this object's bundle.
     */
    private final HashSet<GestureIntent> MENU_INTENTS_BUNDLE = new HashSet<>(Set.of(
        GestureIntent.MENU_ENTER,
        GestureIntent.MENU_BACK,
        GestureIntent.MENU_HOME,
        GestureIntent.MENU_EXIT,
        GestureIntent.MENU_UP,
        GestureIntent.MENU_DOWN
    ));

    public V200PredefinedGestures(boolean menuEnabled) {
        this.menuEnabled = menuEnabled;
    }

    @Override
    public List<PssxGestureAdto> get() {
        if (menuEnabled) {
            // The side buttons keep their volume intents but also carry MENU_UP and MENU_DOWN as
            // alternatives for the MENU context.
            var alternativeSide2 = List.of(new PssxGestureAlternativeAdto(GestureContext.MENU, GestureIntent.MENU_UP));
            var alternativeSide3 = List.of(new PssxGestureAlternativeAdto(GestureContext.MENU, GestureIntent.MENU_DOWN));
            return List.of(
                new PssxGestureAdto(GestureAction.CLICK, List.of(GestureInput.TOP1), GestureIntent.MENU_BACK),
                new PssxGestureAdto(GestureAction.CLICK, List.of(GestureInput.TOP2), GestureIntent.MENU_ENTER),
                new PssxGestureAdto(GestureAction.HOLD,  List.of(GestureInput.TOP1), GestureIntent.MENU_EXIT),
                new PssxGestureAdto(GestureAction.HOLD,  List.of(GestureInput.TOP2), GestureIntent.MENU_HOME),
                new PssxGestureAdto(GestureAction.HOLD,  List.of(GestureInput.TOP1, GestureInput.TOP2), GestureIntent.DUMP_LOGS),
                new PssxGestureAdto(GestureAction.CLICK, List.of(GestureInput.SIDE2), GestureIntent.VOLUME_UP, alternativeSide2),
                new PssxGestureAdto(GestureAction.CLICK, List.of(GestureInput.SIDE3), GestureIntent.VOLUME_DOWN, alternativeSide3)
            );
        }
        // Without the menu, clicks on TOP1 and TOP2 both map to SHOW_BACKLIGHT. No MENU intent is
        // bound here, and the side buttons get no alternatives.
        return List.of(
            new PssxGestureAdto(GestureAction.CLICK, List.of(GestureInput.TOP1), GestureIntent.SHOW_BACKLIGHT),
            new PssxGestureAdto(GestureAction.CLICK, List.of(GestureInput.TOP2), GestureIntent.SHOW_BACKLIGHT),
            new PssxGestureAdto(GestureAction.HOLD,  List.of(GestureInput.TOP1, GestureInput.TOP2), GestureIntent.DUMP_LOGS),
            new PssxGestureAdto(GestureAction.CLICK, List.of(GestureInput.SIDE2), GestureIntent.VOLUME_UP),
            new PssxGestureAdto(GestureAction.CLICK, List.of(GestureInput.SIDE3), GestureIntent.VOLUME_DOWN)
        );
    }

    @Override
    public List<HashSet<GestureIntent>> getBundles() {
        // This bundle is returned whatever menuEnabled is, so it is listed even when get() binds
        // no menu intent.
        return List.of(MENU_INTENTS_BUNDLE);
    }
}
