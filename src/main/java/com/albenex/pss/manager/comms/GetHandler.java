/*
 * Implemented by a CommsResourceHandler subclass to accept GET; adds GET to its Allow list.
 */
package com.albenex.pss.manager.comms;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public interface GetHandler {
    void handleGet(Request request, Response response) throws IOException;
}
