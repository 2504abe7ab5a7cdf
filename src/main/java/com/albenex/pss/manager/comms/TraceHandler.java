/*
 * Implemented by a CommsResourceHandler subclass to accept TRACE; adds TRACE to its Allow list.
 */
package com.albenex.pss.manager.comms;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public interface TraceHandler {
    void handleTrace(Request request, Response response) throws IOException;
}
