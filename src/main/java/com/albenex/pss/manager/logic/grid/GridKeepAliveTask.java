package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.util.Log;

/**
 * Runs on a grid socket's keep-alive thread: sends a keep-alive message every keepAliveInterval
 * milliseconds until the thread is interrupted (the socket interrupts it when it closes).
 */
public class GridKeepAliveTask implements Runnable {

    private static final Log LOG = Log.makeLog();

    private final Runnable sendKeepAlive;

    /** The time between keep-alives (ms); a subclass may change it while the task runs. */
    protected volatile int keepAliveInterval;

    public GridKeepAliveTask(GridConnectToCoreSocket socket, int keepAliveInterval) {
        this.sendKeepAlive = socket::sendKeepAlive;
        this.keepAliveInterval = keepAliveInterval;
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(keepAliveInterval);
                sendKeepAlive.run();
            }
        } catch (InterruptedException e) {
            // the socket closed
        } catch (Throwable t) {
            LOG.error(t, "Grid keep-alive stopped");
        }
    }
}
