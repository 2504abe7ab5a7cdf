/*
 * Implemented by a CommsResourceHandler subclass to accept POST; adds POST to its Allow list.
 */
package com.albenex.pss.manager.comms;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public interface PostHandler {
    void handlePost(Request request, Response response) throws IOException;
}
