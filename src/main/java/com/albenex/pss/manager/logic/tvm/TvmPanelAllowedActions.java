package com.albenex.pss.manager.logic.tvm;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;

/**
 * What the current user may do with one panel of a TV wall: reset it, and switch the stream
 * controls of the live view it shows (which needs a live view). Worked out once, in the
 * constructor.
 */
public class TvmPanelAllowedActions {
    private final boolean canReset;
    private final boolean canSwitchStreamControls;

    public TvmPanelAllowedActions(TvmPanel panel, UserPermissionProvider visit) {
        boolean canUpdate = visit.hasPermission(PssPermission.TVM_WALL_VIEW) && visit.hasPermission(PssPermission.TVM_WALL_UPDATE);
        this.canReset = canUpdate && !panel.isEmpty();
        this.canSwitchStreamControls = canUpdate && panel.getLiveView() != null;
    }

    /**
     * Compact flag string for clients: "r" reset, "s" switch stream controls, in that order; ""
     * for none.
     */
    public String asString() {
        StringBuilder sb = new StringBuilder();
        if (canReset) {
            sb.append("r");
        }
        if (canSwitchStreamControls) {
            sb.append("s");
        }
        return sb.toString();
    }
}
