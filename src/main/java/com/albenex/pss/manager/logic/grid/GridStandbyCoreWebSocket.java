/*
 * Websocket a standby core opens toward one candidate active core. On open it starts a keep-alive
 * thread and sends the hello built by GridStandbyCoreLogic. An accept goes to the accepted
 * callback, a restart notice sets the expecting-restart flag, and property updates rewrite the
 * local settings file with the new primary flag. Licence changes are forwarded, and other message
 * types fall through to the base class.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.MasterPropertiesUpdateMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.LicenceStateMsg;
import com.albenex.pss.manager.logic.grid.dto.StandbyAcceptMsg;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.eclipse.jetty.websocket.api.Session;

public class GridStandbyCoreWebSocket extends GridConnectToCoreSocket
{
	private static final Log LOG = Log.makeLog();
	private final GridStandbyCoreLogic standbyCoreLogic;
	private final StandbyAcceptedCallback acceptedCallback;

	interface StandbyAcceptedCallback
	{
		void accepted(GridStandbyCoreWebSocket socket, StandbyAcceptMsg acceptMsg);
	}

	public GridStandbyCoreWebSocket(Logic logic, GridLogic gridLogic, GridStandbyCoreLogic standbyCoreLogic, String wsAddress,
		StandbyAcceptedCallback acceptedCallback, GridConnectToCoreSocket.ClosedCallback closedCallback)
	{
		super(logic, gridLogic, closedCallback, wsAddress);
		this.standbyCoreLogic = standbyCoreLogic;
		this.acceptedCallback = acceptedCallback;
	}

	@Override
	public void onWebSocketOpen(Session session)
	{
		super.onWebSocketOpen(session);
		LOG.info("WebSocket connect");
		// The keep-alive thread is started before the hello is sent.
		startConnectingReplicator();
		sendJson(GridMessageType.STANDBY_HELLO, standbyCoreLogic.getStandbyHelloMessage());
	}

	@Override
	protected void handleMessage(GridMessageType messageType, ByteBuffer buffer)
	{
		switch (messageType)
		{
			case MKEEP_ALIVE:
				// nothing to do for keep alives
				break;
			case STANDBY_ACCEPT:
				// A null result is treated by the accepted callback as a failed connection, which
				// closes this socket.
				StandbyAcceptMsg acceptMsg = decodeJson(StandbyAcceptMsg.class, buffer);
				acceptedCallback.accepted(this, acceptMsg);
				break;
			case ACTIVE_EXPECTED_RESTART:
				standbyCoreLogic.expectingActiveCoreRestart();
				break;	
			case CORE_PROPERTIES_UPDATE:
				MasterPropertiesUpdateMsg propertiesUpdateMsg = decodeJson(MasterPropertiesUpdateMsg.class, buffer);
				handleCorePropertiesUpdateMessage(propertiesUpdateMsg);
				break;
			case LICENCE_STATE:
				// The message's contents are not used; only a successful decode triggers the
				// notification.
				LicenceStateMsg msg = decodeJson(LicenceStateMsg.class, buffer);
				if (msg != null)
					logic.licenceLogic().licenceStateChangeAtActiveCore();
				break;
			default:
				super.handleMessage(messageType, buffer);
				break;
		}
	}

	private void handleCorePropertiesUpdateMessage(MasterPropertiesUpdateMsg propertiesUpdateMsg)
	{
		try
		{
			// Only the primary flag comes from the update; null is passed for the id.
			gridLogic.writeCoreSettingsFile(null, propertiesUpdateMsg.primary);
		}
		catch (IOException e)
		{
			LOG.error(e, "Failed to update core properties file");
			handleIOException(e, "updating core properties file");
		}
	}

	/**
	 * The keep-alive thread is a daemon, so it doesn't keep the process alive, and its handle goes
	 * into the inherited keepAliveThread field.
	 */
	private void startConnectingReplicator()
	{
		// starts a daemon thread that sends keep alives over this socket
		GridKeepAliveTask keepaliveTask = new GridKeepAliveTask(this, 2000);
		keepAliveThread = new Thread(keepaliveTask);
		keepAliveThread.setName("gridws-keepalive");
		keepAliveThread.setDaemon(true);
		keepAliveThread.start();
	}

}
