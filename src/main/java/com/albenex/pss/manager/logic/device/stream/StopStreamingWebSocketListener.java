/*
 * When the WebSocket opens, sends the text "disconnect" and then closes the session through
 * AlbenexStreamPassiveAvStream.safeCloseWebSocketSession, on the given executor. Incoming text and
 * errors are ignored, so the listener's only job is to tell the peer to stop the named stream.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamPassiveAvStream;
import com.albenex.pss.util.Log;

import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

public class StopStreamingWebSocketListener implements Session.Listener.AutoDemanding {

    private static final Log LOG = Log.makeLog();
    private String id;
    private ScheduledExecutorService executor;

    public StopStreamingWebSocketListener(ScheduledExecutorService executor, String id) {
        this.id = id;
        this.executor = executor;
    }

    @Override
    public void onWebSocketText(String message) {

    }

    @Override
    public void onWebSocketError(Throwable cause) {

    }

    @Override
    public void onWebSocketOpen(Session session) {
        LOG.info("Disconnecting albenex stream %s", id);
        try {
            // The send is not waited for, and the finally block closes the session even if sending
            // throws.
            session.sendText("disconnect", Callback.NOOP);
        } finally {
            AlbenexStreamPassiveAvStream.safeCloseWebSocketSession(executor, session);
        }
    }

}
