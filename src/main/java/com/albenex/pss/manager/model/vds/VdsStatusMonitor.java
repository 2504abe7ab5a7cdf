package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current {@link VdsStatus} (and the warning of the last failure) of a web server or of
 * the connection to the central server, and tells the listeners about every change. A listener
 * added later is told the current state at once.
 */
public class VdsStatusMonitor {
    private static final Log LOG = Log.makeLog();

    private final CopyOnWriteArrayList<VdsListener> listeners = new CopyOnWriteArrayList<>();
    private VdsStatus status;
    private VdsFailWarning failWarning;
    private boolean shutdown;

    public VdsStatusMonitor() {
        this(VdsStatus.SERVER_DISABLED);
    }

    public VdsStatusMonitor(VdsStatus initialStatus) {
        this.status = initialStatus;
    }

    public void addListener(VdsListener listener) {
        VdsStatus current;
        VdsFailWarning warning;
        synchronized (this) {
            listeners.addIfAbsent(listener);
            current = status;
            warning = failWarning;
        }
        notifyListener(listener, current, warning);
    }

    public void removeListener(VdsListener listener) {
        listeners.remove(listener);
    }

    public synchronized VdsStatus getStatus() {
        return status;
    }

    public synchronized VdsFailWarning getFailWarning() {
        return failWarning;
    }

    public synchronized boolean isState(VdsStatus s) {
        return status == s;
    }

    /**
     * Moves to the given state and clears any failure warning; listeners are told only when
     * something changed.
     */
    public void updateStatus(VdsStatus newStatus) {
        update(newStatus, null);
    }

    /**
     * Moves to the given state because of the given failure.
     */
    public void error(VdsStatus newStatus, VdsFailWarning warning) {
        update(newStatus, warning);
    }

    private void update(VdsStatus newStatus, VdsFailWarning warning) {
        synchronized (this) {
            if (shutdown || (status == newStatus && failWarning == warning)) {
                return;
            }
            LOG.info("Status %s -> %s%s", status, newStatus, warning == null ? "" : " (failed)");
            status = newStatus;
            failWarning = warning;
        }
        for (VdsListener l : listeners) {
            notifyListener(l, newStatus, warning);
        }
    }

    private void notifyListener(VdsListener l, VdsStatus s, VdsFailWarning warning) {
        try {
            l.vdsStatusUpdated(s, warning);
        } catch (Throwable t) {
            LOG.error(t, "Error notifying VDS status listener");
        }
    }

    /**
     * Tells every listener the service has gone; later updates are ignored.
     */
    public void shutdown() {
        synchronized (this) {
            if (shutdown) {
                return;
            }
            shutdown = true;
        }
        for (VdsListener l : listeners) {
            try {
                l.vdsShutdown();
            } catch (Throwable t) {
                LOG.error(t, "Error notifying VDS shutdown listener");
            }
        }
        listeners.clear();
    }
}
