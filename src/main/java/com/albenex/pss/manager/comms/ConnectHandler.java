/*
 * Implemented by a CommsResourceHandler subclass to accept CONNECT; adds CONNECT to its Allow
 * list.
 */
package com.albenex.pss.manager.comms;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public interface ConnectHandler {
    void handleConnect(Request request, Response response) throws IOException;
}
