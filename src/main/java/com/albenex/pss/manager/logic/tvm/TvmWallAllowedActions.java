package com.albenex.pss.manager.logic.tvm;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;

/**
 * What the current user may do with one TV wall: see it, and change it (add a live view, reset
 * the wall or a panel, switch stream controls, change the panel count). Worked out once, in the
 * constructor.
 */
public class TvmWallAllowedActions {
    private final boolean visible;
    private final boolean canUpdate;

    public TvmWallAllowedActions(TvmWall wall, UserPermissionProvider visit) {
        this.visible = visit.hasPermission(PssPermission.TVM_WALL_VIEW);
        this.canUpdate = visible && visit.hasPermission(PssPermission.TVM_WALL_UPDATE);
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean canAddLiveView() {
        return canUpdate;
    }

    public boolean canReset() {
        return canUpdate;
    }

    public boolean canUpdate() {
        return canUpdate;
    }

    /**
     * Compact flag string for clients: "v" visible, "a" add live view, "r" reset, "u" update, in
     * that order; "" for none.
     */
    public String asString() {
        StringBuilder sb = new StringBuilder();
        if (isVisible()) {
            sb.append("v");
        }
        if (canAddLiveView()) {
            sb.append("a");
        }
        if (canReset()) {
            sb.append("r");
        }
        if (canUpdate()) {
            sb.append("u");
        }
        return sb.toString();
    }
}
