package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.monitor.VdsFailWarning;

/**
 * Told about changes of a {@link VdsStatusMonitor}: the web server state, or the state of the
 * connection to the central server.
 */
public interface VdsListener {

    /**
     * The status changed; failWarning is set when the change was caused by a failure.
     */
    void vdsStatusUpdated(VdsStatus status, VdsFailWarning failWarning);

    /**
     * The monitored service shut down for good.
     */
    void vdsShutdown();
}
