package com.albenex.pss.manager.clientserver;

/**
 * Startup stopped because the service must restart first (for example after configuration files
 * were moved to a new folder).
 */
public class RestartRequiredException extends ServerConnectionException {

    private static final long serialVersionUID = 1L;

    public RestartRequiredException() {
        super(ConErr.RESTART_REQUIRED, "The service must be restarted");
    }
}
