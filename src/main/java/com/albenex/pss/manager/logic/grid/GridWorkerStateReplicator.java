/*
 * Keeps a worker's grid connection alive and forwards service-frozen changes to the core as
 * WORKER_STATUS messages. create registers the replicator as a server listener, and run removes it
 * when the keep-alive loop ends.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.WorkerStatusMsg;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

public class GridWorkerStateReplicator extends GridKeepAliveTask implements PssServerListener.ServiceStatusListener {

    /**
     * Used once setInactive has been called.
     */
    private static final int STANDBY_KEEP_ALIVE_INTERVAL_MS = 30_000;

    private static final Log LOG = Log.makeLog();

    /**
     * Registers the new replicator as a server listener, so status changes start being forwarded
     * as soon as it is created; its run removes it again when the connection ends.
     */
    public static GridWorkerStateReplicator create(Logic logic, GridWorkerWebSocket webSocket) {
        GridWorkerStateReplicator gridWorkerStateReplicator = new GridWorkerStateReplicator(webSocket);
        logic.addServerListener(gridWorkerStateReplicator);
        return gridWorkerStateReplicator;
    }

    private final GridWorkerWebSocket webSocket;

    public GridWorkerStateReplicator(GridWorkerWebSocket webSocket) {
        // 2_000 goes to the keep-alive base; setInactive later replaces keepAliveInterval with the
        // standby value.
        super(webSocket, 2_000);
        this.webSocket = webSocket;
    }

    @Override
    public void run() {
        try {
            super.run();
        } finally {
            // In a finally block so the logic stops calling serviceStatusUpdated on this instance
            // after run ends, even when run throws.
            webSocket.logic.removeServerListener(this);
        }
    }

	/**
	 * Called from GridWorkerWebSocket.setInactive, which also lengthens the session idle timeout.
	 */
	void setInactive() {
		keepAliveInterval = STANDBY_KEEP_ALIVE_INTERVAL_MS;
	}

    @Override
    public void serviceStatusUpdated(boolean serviceFrozen) {
        LOG.info("Replicating service frozen state %s", serviceFrozen);
        // Sent through sendJson, so it is dropped once the socket has an error.
        webSocket.sendJson(GridMessageType.WORKER_STATUS, new WorkerStatusMsg(serviceFrozen));
    }
}
