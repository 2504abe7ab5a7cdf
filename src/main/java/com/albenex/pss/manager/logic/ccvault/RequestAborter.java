package com.albenex.pss.manager.logic.ccvault;

import org.eclipse.jetty.client.Request;

/**
 * Lets an upload in flight be cancelled: the HTTP client stores the request here when it sends
 * it and clears it when the exchange completes, and abort fails whatever request is stored.
 */
public class RequestAborter {
    /** The request in flight, or null when none is. */
    public volatile Request request;

    public RequestAborter() {
    }

    /** Forgets the request once it has completed. */
    public void clear() {
        request = null;
    }

    /** Aborts the request in flight, if any, with the given cause; returns whether there was one. */
    public boolean abort(Throwable cause) {
        Request r = request;
        if (r == null) {
            return false;
        }
        r.abort(cause);
        return true;
    }
}
