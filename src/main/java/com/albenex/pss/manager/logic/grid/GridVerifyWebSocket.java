/*
 * Websocket that asks a core to verify the worker configuration and lets another thread block for
 * the answer. Opening sends the request, the response marks the socket verified, and a close or
 * error sets the error flag and aborts pending requests. Each of these notifies startupMutex so
 * that waitForVerificationResponse wakes.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.VerifyWorkerResponseMsg;
import com.albenex.pss.util.Log;

import java.nio.ByteBuffer;

import org.eclipse.jetty.websocket.api.Session;

public class GridVerifyWebSocket extends GridWebSocket
{
	private static final Log LOG = Log.makeLog();
	private final Object startupMutex = new Object(); // any changes to following variables must notify this
	private boolean verified;
	private VerifyWorkerResponseMsg verifyResponse;

	@Override
	protected void handleMessage(GridMessageType messageType, ByteBuffer buffer)
	{
		switch (messageType)
		{
			case VERIFY_WORKER_CONFIG_RESP:
				// The response is stored before verified is set under the lock, so a waiter that
				// sees verified also sees the response.
				verifyResponse = decodeJson(VerifyWorkerResponseMsg.class, buffer);
				// we have verified
				synchronized (startupMutex)
				{
					verified = true;
					startupMutex.notifyAll();
				}
				break;
			default:
				super.handleMessage(messageType, buffer);
				break;
		}
	}

	@Override
	public void onWebSocketOpen(Session session)
	{
		LOG.info("WebSocket connect");
		super.onWebSocketOpen(session);
		// ask the core to verify the worker config
		sendJson(GridMessageType.VERIFY_WORKER_CONFIG, null);
	}

	public void onWebSocketClose(int statusCode, String reason)
	{
		LOG.info("WebSocket unexpected close %s (%s) %s", statusCode, reason, getStatsStr());
		synchronized (startupMutex)
		{
			error = true;
			abortAllRequests();
			startupMutex.notifyAll();
		}
	}

	@Override
	public void onWebSocketError(Throwable cause)
	{
		LOG.error(cause, "WebSocket error %s", getStatsStr());
		synchronized (startupMutex)
		{
			error = true;
			abortAllRequests();
			startupMutex.notifyAll();
		}
	}

	/**
	 * Blocks until a response arrives or the socket closes or fails. If a response came, it is
	 * returned even when an error followed; otherwise null is returned.
	 */
	public VerifyWorkerResponseMsg waitForVerificationResponse() throws InterruptedException
	{
		synchronized (startupMutex)
		{
			while (!verified && !error)
				startupMutex.wait();
			return verified ? verifyResponse : null;
		}
	}

}
