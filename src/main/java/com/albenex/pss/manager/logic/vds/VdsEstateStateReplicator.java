package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.Logic;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * While estate replication runs, collects the devices and dock controllers whose state changed
 * so that the connection to the central server can send their state on its next
 * synchronisation. Stops listening on {@link #shutdown()}.
 * <p>
 * Guessed: the tree creates and stops this replicator but shows neither its callers nor how the
 * state is sent; it is kept to collecting the changed ids.
 */
public class VdsEstateStateReplicator {

    private final Logic logic;
    private final Set<String> changedDevices = new LinkedHashSet<>();
    private final Set<String> changedDockControllers = new LinkedHashSet<>();
    private final Listener listener = new Listener();

    public VdsEstateStateReplicator(Logic logic) {
        this.logic = logic;
        logic.addServerListener(listener);
    }

    public void shutdown() {
        logic.removeServerListener(listener);
        synchronized (this) {
            changedDevices.clear();
            changedDockControllers.clear();
        }
    }

    /** The ids of the devices that changed since the last call. */
    public synchronized List<String> takeChangedDevices() {
        List<String> out = new ArrayList<>(changedDevices);
        changedDevices.clear();
        return out;
    }

    /** The ids of the dock controllers that changed since the last call. */
    public synchronized List<String> takeChangedDockControllers() {
        List<String> out = new ArrayList<>(changedDockControllers);
        changedDockControllers.clear();
        return out;
    }

    public synchronized boolean hasChanges() {
        return !changedDevices.isEmpty() || !changedDockControllers.isEmpty();
    }

    private class Listener implements PssServerListener.DeviceListener, PssServerListener.DockControllerListener {
        @Override
        public void deviceUpdated(DeviceController device) {
            synchronized (VdsEstateStateReplicator.this) {
                changedDevices.add(device.getDid());
            }
        }

        @Override
        public void dockControllerStatusChanged(DockControllerController controller) {
            synchronized (VdsEstateStateReplicator.this) {
                changedDockControllers.add(controller.getDid());
            }
        }
    }
}
