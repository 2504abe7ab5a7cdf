/*
 * Base class for a grid WebSocket that connects out to a master node. On an unexpected close or an
 * error it marks the socket as failed, interrupts any keep-alive thread, aborts outstanding
 * requests, and then reports to the ClosedCallback. An I/O failure instead closes the session with
 * status 4000 and restarts the whole logic.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.io.IOException;

import org.eclipse.jetty.websocket.api.Callback;

public abstract class GridConnectToMasterSocket extends GridWebSocket {
	private static final Log LOG = Log.makeLog();
	
	public interface ClosedCallback {
		void closed(GridConnectToMasterSocket controller, boolean error, String errorDetails);
	}
	protected final GridLogic gridLogic;
	protected final ClosedCallback closeCallback;
	protected final Logic logic;
	protected final String wsAddress;
	/**
	 * This class never starts or clears this thread; it only interrupts it when the connection
	 * ends.
	 */
	protected Thread keepAliveThread;
	
	protected GridConnectToMasterSocket(Logic logic, GridLogic gridLogic, ClosedCallback closeCallback, String wsAddress) {
		this.logic = logic;
		this.gridLogic = gridLogic;
		this.closeCallback = closeCallback;
		this.wsAddress = wsAddress;
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		LOG.info("WebSocket %s unexpected close. %s: %s. %s", wsAddress, statusCode, reason, getStatsStr());
		error = true;
		cleanupKeepalive();
		abortAllRequests();
		// The callback gets false with no details here, even though the error field was set, so it
		// can tell a close from a transport failure.
		closeCallback.closed(this, false, null);
	}

	@Override
	public void onWebSocketError(Throwable cause) {
		LOG.error(cause, "WebSocket %s error %s", wsAddress, getStatsStr());
		error = true;
		cleanupKeepalive();
		abortAllRequests();
		closeCallback.closed(this, true, cause.getMessage());
	}

	public void sendKeepAlive() {
		// Before a session exists, the call sends nothing.
		if (session != null) {
			sendJson(GridMessageType.KEEP_ALIVE, gridLogic.getWorkerKeepAliveMessage());
		}
	}

	protected void handleIOException(IOException e, String during) {
		LOG.error(e, "Error while %s", during);
		error = true;
		session.close(4000, String.format("Error while %s: %s", during, e.getMessage()), Callback.NOOP);
		logic.restart();
	}

	private void cleanupKeepalive() {
		if (keepAliveThread != null) {
			keepAliveThread.interrupt();
		}
	}

}
