package com.albenex.pss.mediaserver;

/**
 * A request manager with a single media server, the one of this process: its handler is given
 * media sessions while the local media servlet is serving. Serving is assumed until
 * {@link #clearLocalHandler()} is called, since the manager is often made after the web server
 * started (e.g. for a visit with a custom URL prefix).
 */
public class SimpleMediaSessionRequestManager implements MediaSessionRequestManager {

    private final MediaSessionRequestHandler handler;
    private volatile boolean localAvailable = true;

    public SimpleMediaSessionRequestManager(MediaSessionRequestHandler handler) {
        this.handler = handler;
    }

    @Override
    public MediaSessionRequestHandler getHandler() {
        return localAvailable ? handler : null;
    }

    @Override
    public void addLocalHandler() {
        localAvailable = true;
    }

    @Override
    public void clearLocalHandler() {
        localAvailable = false;
    }
}
