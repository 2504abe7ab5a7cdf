package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.vds.VdsListener;
import com.albenex.pss.manager.model.vds.VdsStatus;

/**
 * Watches the connection to the central server (CVM) for the external agents: runs the given
 * action each time the connection comes up (the status changes to SITE_CONNECTED from another
 * status).
 */
public class ExternalAgentVdsMonitor implements VdsListener {

    private final Runnable cvmConnected;
    private VdsStatus lastStatus;

    public ExternalAgentVdsMonitor(Runnable cvmConnected) {
        this.cvmConnected = cvmConnected;
    }

    @Override
    public void vdsStatusUpdated(VdsStatus status, VdsFailWarning failWarning) {
        boolean connectedNow;
        synchronized (this) {
            connectedNow = status == VdsStatus.SITE_CONNECTED && lastStatus != VdsStatus.SITE_CONNECTED;
            lastStatus = status;
        }
        if (connectedNow) {
            cvmConnected.run();
        }
    }

    @Override
    public synchronized void vdsShutdown() {
        lastStatus = null;
    }
}
