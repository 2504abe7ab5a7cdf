package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultMonitor;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;

import java.time.Instant;
import java.util.concurrent.CountDownLatch;

/**
 * Follows one run of vault work (a sync or an upload): its outcome is reported here with
 * {@link #failed} or {@link #success}, which are passed on to the vault monitor when there is one,
 * and {@link #await()} blocks until the first outcome arrives (the command line tool waits on it).
 */
public class CCVaultController {

    private final CCVaultMonitor monitor;
    private final CountDownLatch done = new CountDownLatch(1);

    /**
     * @param monitor - monitor told of the outcomes, or null
     */
    public CCVaultController(CCVaultMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * The work of the given service failed (type null: not one of the monitored services).
     */
    public void failed(CCVaultServiceType type, Throwable cause, boolean suppressSystemWarning) {
        if (monitor != null && type != null) {
            monitor.failed(type, cause, suppressSystemWarning);
        }
        done.countDown();
    }

    /**
     * The work of the given service succeeded at the given time (type null: not one of the
     * monitored services).
     */
    public void success(CCVaultServiceType type, Instant timeStamp) {
        if (monitor != null && type != null) {
            monitor.success(type, timeStamp);
        }
        done.countDown();
    }

    /**
     * Blocks until failed or success has been called.
     */
    public void await() throws InterruptedException {
        done.await();
    }
}
