package com.albenex.pss.manager.comms;

import java.util.ArrayList;

import org.eclipse.jetty.server.Handler;

/**
 * The handlers of the comms server, tried in the order they were added. Handlers can be added
 * while the server runs, as discovery registers its handlers after startup.
 */
public class CommsHandlerList extends Handler.Sequence {

    private CommsHandlerList() {
        super(true, new ArrayList<>());
    }

    public static CommsHandlerList create() {
        return new CommsHandlerList();
    }
}
