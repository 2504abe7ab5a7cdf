/*
 * Implemented by a CommsResourceHandler subclass to accept OPTIONS; adds OPTIONS to its Allow
 * list.
 */
package com.albenex.pss.manager.comms;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public interface OptionsHandler {
    void handleOptions(Request request, Response response) throws IOException;
}
