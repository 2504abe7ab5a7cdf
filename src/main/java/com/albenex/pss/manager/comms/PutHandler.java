/*
 * Implemented by a CommsResourceHandler subclass to accept PUT; adds PUT to its Allow list.
 */
package com.albenex.pss.manager.comms;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public interface PutHandler {
    void handlePut(Request request, Response response) throws IOException;
}
