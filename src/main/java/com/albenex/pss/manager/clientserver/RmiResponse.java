package com.albenex.pss.manager.clientserver;

import java.io.Serializable;

/**
 * The status the service's RMI object reports: whether its logic is up and ready, whether its
 * startup failed, and whether its shutdown has finished.
 */
public class RmiResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean ok;
    private final boolean startupFailed;
    private final boolean shutdownComplete;
    private final String message;

    public RmiResponse(boolean ok, boolean startupFailed, boolean shutdownComplete, String message) {
        this.ok = ok;
        this.startupFailed = startupFailed;
        this.shutdownComplete = shutdownComplete;
        this.message = message;
    }

    public boolean isOk() {
        return ok;
    }

    public boolean hasStartupFailed() {
        return startupFailed;
    }

    public boolean isShutdownComplete() {
        return shutdownComplete;
    }

    @Override
    public String toString() {
        return "RmiResponse[ok=" + ok + ", startupFailed=" + startupFailed + ", shutdownComplete=" + shutdownComplete
                + (message == null ? "" : ", " + message) + "]";
    }
}
