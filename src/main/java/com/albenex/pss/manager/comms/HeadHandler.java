/*
 * Implemented by a CommsResourceHandler subclass to accept HEAD; adds HEAD to its Allow list.
 */
package com.albenex.pss.manager.comms;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public interface HeadHandler {
    void handleHead(Request request, Response response) throws IOException;
}
