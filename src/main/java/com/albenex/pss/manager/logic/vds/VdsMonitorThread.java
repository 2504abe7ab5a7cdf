/*
 * Daemon loop that, until shut down, updates the site manager's connection history on every pass
 * and, once the purge time is reached, cancels old export jobs and updates the congestion warning,
 * then schedules the next purge 20 minutes later. On passes without a purge it waits up to one
 * minute on a lock, which shutdown notifies to end the wait early. Errors from either step go to
 * the listener set and the loop continues.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class VdsMonitorThread extends Thread {
    private static final Log LOG = Log.makeLog();

    /**
     * One minute in milliseconds; 20 minutes below.
     */
    private static final long WAKEUP_INTERVAL = 1 * 60 * 1000;
    private static final long PURGE_INTERVAL = 20 * 60 * 1000;

    private Object lock = new Object();
    private AtomicBoolean shutdown = new AtomicBoolean(false);
    /**
     * Zero makes the first pass purge.
     */
    private long timeOfNextPurge = 0;

    private VdsLogic logic;
    private PssServerListenerSet listenerSet;

    private VdsMonitorThread(VdsLogic logic, PssServerListenerSet listenerSet) {
        super("vds-monitor");
        this.logic = logic;
        this.listenerSet = listenerSet;
    }

    public static VdsMonitorThread create(VdsLogic logic, PssServerListenerSet listenerSet) {
        VdsMonitorThread vdsMonitorThread = new VdsMonitorThread(logic, listenerSet);
        vdsMonitorThread.setDaemon(true);
        // Resets the purge time so the first pass purges; the notify has no waiter before the
        // thread starts.
        vdsMonitorThread.requestEarlyCleanup();
        return vdsMonitorThread;
    }

    private void requestEarlyCleanup() {
        timeOfNextPurge = 0;
        synchronized (lock) {
            lock.notify();
        }
    }

    public void shutdown() {
        shutdown.set(true);
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void run() {
        while (!shutdown.get()) {

            try {
                logic.getSiteManager().updateConnectionHistory();
            } catch (Throwable e) {
                listenerSet.fireError(e);
            }

            if (System.currentTimeMillis() >= timeOfNextPurge) {
                try {

                    LOG.info("Starting cleanup of vds upload jobs.");

                    logic.getSiteExportManager().cancelOldJobsAndUpdateCongestionWarning();

                    LOG.info("Finished cleanup of vds upload jobs.");

                } catch (Throwable e) {
                    listenerSet.fireError(e);
                }
                // Measured from the end of the purge: one ending at 10:00:30 schedules the next at
                // 10:20:30.
                timeOfNextPurge = System.currentTimeMillis() + PURGE_INTERVAL;
            } else {
		        // After a purge pass there is no wait, so the loop updates connection history
		        // again at once and waits on the following pass.
		        try {
			        synchronized (lock) {
				        lock.wait(WAKEUP_INTERVAL);
			        }
		        } catch (InterruptedException ie) {
			        LOG.error(ie, "VdsCleanupThread interrupted.");
		        }
	        }
        }
    }

}
