package com.albenex.pss.manager.logic.tvm;

import com.albenex.pss.manager.logic.device.DeviceController;

import java.util.ArrayList;
import java.util.List;

/**
 * A TV wall: an identifier and an ordered list of panels, each showing the live view of one device
 * or nothing. It is either the shared wall or a wall of one user's HTTP session. TvmLogic changes
 * panels under its lock and announces every change.
 */
public class TvmWall {
    private final String identifier;
    private final boolean forUserSession;
    private final List<TvmPanel> panels = new ArrayList<>();

    public TvmWall(String identifier, boolean forUserSession) {
        this.identifier = identifier;
        this.forUserSession = forUserSession;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isForUserSession() {
        return forUserSession;
    }

    /** The panels in index order; TvmLogic adds and removes panels through this list. */
    public List<TvmPanel> getPanels() {
        return panels;
    }

    public int getPanelCount() {
        return panels.size();
    }

    public TvmPanel getPanel(int index) {
        return panels.get(index);
    }

    /**
     * Told that a device changed; returns true when any panel of this wall shows that device, so
     * the wall has to be sent to its viewers again.
     */
    public boolean deviceUpdated(DeviceController controller) {
        if (controller == null) {
            return false;
        }
        String did = controller.getDid();
        boolean shown = false;
        for (TvmPanel panel : panels) {
            if (!panel.isEmpty() && did != null && did.equals(panel.getDeviceId())) {
                shown = true;
            }
        }
        return shown;
    }

    @Override
    public String toString() {
        return "tvm wall " + identifier + (forUserSession ? " (session)" : "") + " " + panels;
    }
}
