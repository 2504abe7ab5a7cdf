package com.albenex.pss.manager.model.vds;

/**
 * The state of the web server, or of the connection to the central server.
 */
public enum VdsStatus {
    SERVER_DISABLED,
    SERVER_STARTING,
    SERVER_READY,
    SERVER_STOPPING,
    SERVER_ERROR,
    SITE_CONNECTED;

    /**
     * True when the server does not serve others: disabled, failed or stopping.
     */
    public boolean isIsolated() {
        return this == SERVER_DISABLED || this == SERVER_ERROR || this == SERVER_STOPPING;
    }
}
