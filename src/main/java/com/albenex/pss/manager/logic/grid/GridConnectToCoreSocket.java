/*
 * Base for sockets that dial out to a core. It holds the logic objects, the target address and a
 * close callback. On a close or an error it marks the socket failed, interrupts any keep-alive
 * thread, aborts outstanding requests and then reports to the callback. Subclasses own
 * keepAliveThread and send each beat through sendKeepAlive.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.io.IOException;

import org.eclipse.jetty.websocket.api.Callback;

// base class for classes which connect to a core as a worker or standby
public abstract class GridConnectToCoreSocket extends GridWebSocket
{
	private static final Log LOG = Log.makeLog();

	public interface ClosedCallback
	{
		void closed( GridConnectToCoreSocket socket, boolean error, String message );
	}

	protected final Logic logic;
	protected final GridLogic gridLogic;
	protected final String wsAddress;

	protected final ClosedCallback closeCallback;

	protected Thread keepAliveThread;

	protected GridConnectToCoreSocket( Logic logic, GridLogic gridLogic, GridConnectToCoreSocket.ClosedCallback closeCallback,
			String wsAddress )
	{
		this.logic = logic;
		this.gridLogic = gridLogic;
		this.closeCallback = closeCallback;
		this.wsAddress = wsAddress;
	}

	public void onWebSocketClose( int statusCode, String reason )
	{
		LOG.info( "WebSocket %s unexpected close. %s: %s. %s", wsAddress, statusCode, reason, this.getStatsStr() );

		error = true;
		cleanupKeepalive();
		abortAllRequests();
		// A plain close reports error=false with no message, while onWebSocketError reports true
		// with the cause's text.
		closeCallback.closed( this, false, null );
	}

	@Override
	public void onWebSocketError( Throwable cause )
	{
		LOG.error( cause, "WebSocket %s error %s", wsAddress, this.getStatsStr() );

		error = true;
		cleanupKeepalive();
		abortAllRequests();
		closeCallback.closed( this, true, cause.getMessage() );
	}

	public void sendKeepAlive()
	{
		// Before a session exists the call does nothing, so an early keep-alive thread cannot send
		// on a missing session.
		if ( session != null )
		{
			sendJson( GridMessageType.KEEP_ALIVE, gridLogic.getWorkerKeepAliveMessage() );
		}
	}

	protected void handleIOException( IOException e, String during )
	{
		LOG.error( e, "Error while %s", during );
		error = true;
		session.close( 4000, String.format( "Error while %s: %s", during, e.getMessage() ), Callback.NOOP );
		// The session is closed with status 4000 and the reason text, and after that the whole
		// logic is restarted.
		logic.restart();
	}

	private void cleanupKeepalive()
	{
		if ( keepAliveThread != null )
		{
			// This only interrupts the thread and leaves the field set, so the thread itself must
			// react to the interrupt to stop.
			keepAliveThread.interrupt();
		}
	}

}
