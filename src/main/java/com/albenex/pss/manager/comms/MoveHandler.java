/*
 * Implemented by a CommsResourceHandler subclass to accept MOVE; adds MOVE to its Allow list.
 */
package com.albenex.pss.manager.comms;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public interface MoveHandler {
    void handleMove(Request request, Response response) throws IOException;
}
