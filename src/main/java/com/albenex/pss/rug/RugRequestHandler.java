package com.albenex.pss.rug;

/**
 * Serves the requests that {@link RugCentralDispatch} routes to it.
 */
public interface RugRequestHandler {
    void handle(RugHandleContext context) throws Throwable;
}
