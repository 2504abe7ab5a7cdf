/*
 * Websocket from a standby master to one candidate active master. On connect it starts a
 * keep-alive thread and sends the standby hello message. It passes a decoded STANDBY_ACCEPT to the
 * accept callback and records an announced restart with the standby logic. It rewrites the master
 * settings file when the primary flag is updated, and gives every other message type to the base
 * class.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.MasterPropertiesUpdateMsg;
import com.albenex.pss.manager.logic.grid.dto.StandbyAcceptMsg;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.eclipse.jetty.websocket.api.Session;

public class GridStandbyMasterWebSocket extends GridConnectToMasterSocket
{
    private static final Log LOG = Log.makeLog();

    private final GridStandbyMasterLogic standbyMasterLogic;
    private final StandbyAcceptedCallback acceptedCallback;

    /**
     * The standby logic's accepted() treats a null message as a failed connection and closes the
     * socket.
     */
    interface StandbyAcceptedCallback {
        void accepted(GridStandbyMasterWebSocket socket, StandbyAcceptMsg acceptMsg);
    }

    public GridStandbyMasterWebSocket(
        Logic logic,
        GridLogic gridLogic,
        GridStandbyMasterLogic standbyMasterLogic,
        String wsAddress,
        StandbyAcceptedCallback acceptedCallback,
        ClosedCallback closedCallback
    )
    {
        super(logic, gridLogic, closedCallback, wsAddress);

        this.standbyMasterLogic = standbyMasterLogic;
        this.acceptedCallback = acceptedCallback;
    }

    @Override
    public void onWebSocketConnect(Session session)
    {
        super.onWebSocketConnect(session);

        LOG.info("WebSocket connect");

        startConnectingReplicator();
        sendJson(GridMessageType.STANDBY_HELLO, standbyMasterLogic.getStandbyHelloMessage());
    }

    @Override
    protected void handleMessage(GridMessageType messageType, ByteArrayInputStream bais)
    {
        StandbyAcceptMsg acceptMsg;
        MasterPropertiesUpdateMsg propertiesUpdateMsg;

        switch (messageType) {

            case STANDBY_ACCEPT:
                acceptMsg = decodeJson(StandbyAcceptMsg.class, bais);
                acceptedCallback.accepted(this, acceptMsg);
                break;

            // Keep-alive messages from the master need no action.
            case MKEEP_ALIVE:
                break;

            case ACTIVE_EXPECTED_RESTART:
                // Only sets a flag. The later close of this socket then leads to reconnecting
                // instead of a service restart.
                standbyMasterLogic.expectingActiveMasterRestart();
                break;

            case MASTER_PROPERTIES_UPDATE:
                propertiesUpdateMsg = decodeJson(MasterPropertiesUpdateMsg.class, bais);
                try {
                    gridLogic.writeMasterSettingsFile(null, propertiesUpdateMsg.primary);
                } catch (IOException e) {
                    LOG.error(e, "Failed to update master properties file");
                    // The error is logged and also passed to the base class's IO error handling.
                    handleIOException(e, "updating master properties file");
                }
                break;

            default:
                super.handleMessage(messageType, bais);
                break;
        }
    }

    /**
     * The thread is a daemon, so it does not keep the JVM running, and it is stored in the
     * inherited keepAliveThread field.
     */
    private void startConnectingReplicator()
    {
        GridKeepAliveTask keepaliveTask = new GridKeepAliveTask(this, 2000);
        keepAliveThread = new Thread(keepaliveTask);
        keepAliveThread.setName("gridws-keepalive");
        keepAliveThread.setDaemon(true);
        keepAliveThread.start();
    }

}
