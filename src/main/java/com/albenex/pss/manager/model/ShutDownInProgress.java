package com.albenex.pss.manager.model;

/**
 * Thrown when work is asked of the server while it is shutting down.
 */
public class ShutDownInProgress extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ShutDownInProgress() {
        super("Shutdown in progress");
    }
}
