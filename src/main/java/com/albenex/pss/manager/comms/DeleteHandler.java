/*
 * Implemented by a CommsResourceHandler subclass to accept DELETE; adds DELETE to its Allow list.
 */
package com.albenex.pss.manager.comms;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public interface DeleteHandler {
    void handleDelete(Request request, Response response) throws IOException;
}
