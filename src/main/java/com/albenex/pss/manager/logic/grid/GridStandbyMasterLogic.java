/*
 * Runs on a standby grid master node to find the active master and stay attached to it. Each
 * connection round opens websockets in parallel to every other master address known in the
 * database, or only to the address of a master that announced a restart. It keeps the first socket
 * the active master accepts and closes the rest. State shared between socket threads and the
 * executor is guarded by connectMutex. When every attempt in a round ends without acceptance, the
 * round's fail callback chooses what happens next: restart the service, retry every 3 seconds
 * until a deadline, or keep reconnecting after an announced restart.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.logic.grid.GridStandbyStatus.GridStandbyMasterState;
import com.albenex.pss.manager.logic.grid.dto.StandbyAcceptMsg;
import com.albenex.pss.manager.logic.grid.dto.StandbyHelloMsg;
import com.albenex.pss.manager.model.GridMaster;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.mina.util.ConcurrentHashSet;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class GridStandbyMasterLogic {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final GridLogic gridLogic;
    private final ScheduledExecutorService executor;
    private final InitSettings initSettings;

    /**
     * The socket accepted by the active master. It is null while none is held, and it is reset to
     * null at the start of every round, so accepted() treats the first acceptance of the round as
     * the winner.
     */
    private GridStandbyMasterWebSocket standbySocket;
    /**
     * Address of the master whose announced restart closed the accepted socket. While it is set,
     * rounds try only this address, and it is cleared on the next acceptance.
     */
    private String waitingOnActiveRestartAddress;
    /**
     * Set when the active master sends ACTIVE_EXPECTED_RESTART. It decides whether a close of the
     * accepted socket leads to reconnecting or to a service restart.
     */
    private boolean expectingWebSocketClose;
    private String gridPassword;
    private GridStandbyMasterState standbyState;
    private String activeAuthHeader;

    private final WebSocketClient webClient;

    private final Object connectMutex = new Object();
    /**
     * Addresses of the current round whose attempt has not yet finished. The round ends when this
     * set becomes empty.
     */
    private final ConcurrentHashSet<String> connectingAddresses = new ConcurrentHashSet<>();
    /**
     * Sockets of the current round that are neither accepted nor cleaned up. They are closed once
     * another socket is accepted.
     */
    private final ConcurrentHashSet<GridStandbyMasterWebSocket> connectingSockets = new ConcurrentHashSet<>();
    /**
     * Retry deadline while a secondary master delays taking the database mutex. A null value means
     * no wait is pending, and it also ends the wait loop.
     */
    private Instant connectUntil;
    private Runnable connectionFailedCallback;

    /**
     * Starts the Jetty websocket client at once, with binary messages capped at 16000000 bytes. It
     * throws if the client cannot start.
     */
    GridStandbyMasterLogic(Logic logic, GridLogic gridLogic, ScheduledExecutorService executor) throws Exception
    {
        this.logic = logic;
        this.gridLogic = gridLogic;
        this.executor = executor;
        this.initSettings = logic.getInitSettings();

        webClient = new WebSocketClient();
        webClient.getPolicy().setMaxBinaryMessageSize(16000000);
        webClient.start();

        this.standbyState = GridStandbyMasterState.INITIALISING;
    }

    /**
     * Does nothing while a socket is already held. If this round fails, the service restarts.
     */
    void initialise() {
        if (standbySocket == null) {
            this.gridPassword = logic.getSettings().getGridMasterSettings().getPassword();

            connectToActiveMaster(() -> {
                LOG.error("Failed to connect to active master and failed to acquire database mutex. Restarting service.");
                logic.restart();
            });
        }
    }

    void shutdown()
    {
        if (webClient != null) {
            try {
                webClient.stop();
            } catch (Exception e) {
                LOG.error(e, "Error shutting down grid client");
            }
        }
    }

    /**
     * Applies only to a master whose properties say it is not primary. It blocks the caller until
     * it connects or the retry window ends. For example, with a 30 s wait time, each failed round
     * schedules another one 3 s later until the deadline passes. Then connectUntil becomes null
     * and notifyAll releases the loop below.
     */
    void delayAcquiringDbMutexIfSecondaryMaster()
    {
        GridMasterProperties masterProperties = gridLogic.getMasterProperties();

        if (masterProperties != null && !masterProperties.getPrimary()) {
            LOG.info(
                "Secondary master will attempt to connect to active master for %s " +
                "seconds before acquiring the database mutex",
                initSettings.getGridFailoverSecondaryWaitTimeSecs()
            );

            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                gridPassword = ctxt.db.settings.getGridPassword();
            }

            if (gridPassword != null) {

                connectUntil = DateUtil.getInstant().plusSeconds(initSettings.getGridFailoverSecondaryWaitTimeSecs());

                connectToActiveMaster(this::delayConnectFailureCallback);

                // Block until connected or the retry window has expired
                synchronized (connectMutex) {
                    try {
                        // The condition is rechecked after each wakeup because notifyAll also
                        // fires after failed rounds that only scheduled a retry.
                        while (connectUntil != null && standbyState != GridStandbyMasterState.CONNECTED) {
                            connectMutex.wait();
                        }
                    } catch (InterruptedException e) {
                        LOG.error(e, "Interrupted while waiting for connection to active master");
                        // Restores the interrupt flag; the method then returns without a
                        // connection.
                        Thread.currentThread().interrupt();
                    }
                }
            } else {
                LOG.warn("Could not read grid password from database. Will now try initialising as active master");
            }
        }
    }

    /**
     * Runs as the fail callback from connectionTasksCompleted, which already holds connectMutex;
     * Java monitors are reentrant, so this nested lock cannot block. Clearing connectUntil lets
     * the waiting thread exit after the notifyAll that follows.
     */
    private void delayConnectFailureCallback()
    {
        synchronized (connectMutex) {
            if (connectUntil.isAfter(DateUtil.getInstant())) {
                executor.schedule(
                    () -> connectToActiveMaster(this::delayConnectFailureCallback),
                    3,
                    TimeUnit.SECONDS
                );
            } else {
                connectUntil = null;
            }
        }
    }

    void connectToActiveMaster(Runnable failCallback) {

        this.connectionFailedCallback = failCallback;
        standbySocket = null;

        ArrayList<String> addressesToTry = new ArrayList<>();

        if (waitingOnActiveRestartAddress != null) {
            addressesToTry.add(waitingOnActiveRestartAddress);
        } else {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                GridMasterProperties masterProperties = gridLogic.getMasterProperties();
                Long myId = masterProperties == null ? null : masterProperties.getId();
                for (GridMaster master: ctxt.db.gridMaster.findAllWithWsAddresses()) {
                    // Skips this node's own entry so it never connects to itself.
                    if (myId != null && ObjectUtil.areEqual(myId, master.getId())) {
                        continue;
                    }
                    addressesToTry.add(master.getSanitisedWsAddress());
                }
            }

            if (addressesToTry.isEmpty()) {
                LOG.warn(
                    "No websocket addresses to attempt a connection with found in the list of master nodes. " +
                    "Cannot connect to active master."
                );
                // The round ends at once, so the fail callback runs and any caller waiting in
                // delayAcquiringDbMutexIfSecondaryMaster is woken.
                connectionTasksCompleted();
                return;
            }
        }

        if (StringUtil.isEmpty(gridPassword)) {
            gridPassword = "GRID_PASSWORD_PLACEHOLDER";
        }

        attemptToConnectToMaster(addressesToTry);
    }

    private void attemptToConnectToMaster(List<String> wsAddresses) {
        // A WAITING_FOR_RESTART state is kept during reconnect rounds, so the reported status
        // still shows the wait.
        if (standbyState != GridStandbyMasterState.WAITING_FOR_RESTART) {
            standbyState = GridStandbyMasterState.CONNECTING;
        }

        if (wsAddresses.isEmpty()) {
            return;
        }

        // The set is filled before any task is submitted. Otherwise a quickly failing first task
        // could find it empty and end the round early.
        connectingAddresses.clear();
        connectingAddresses.addAll(wsAddresses);

        synchronized (connectMutex) {
            for (String wsAddress: wsAddresses) {
                executor.execute(() -> {
                    try {
                        GridStandbyMasterWebSocket socket = new GridStandbyMasterWebSocket(
                            logic,
                            gridLogic,
                            this,
                            wsAddress,
                            this::accepted,
                            this::socketClosed
                        );

                        connectingSockets.add(socket);

                        URI uri = new URI(wsAddress).resolve("/grid/comms");

                        LOG.info("Attempting connection to grid master %s", uri);
                        ClientUpgradeRequest request = GridLogic.makeWebsocketUpgradeRequest(gridPassword);
                        webClient.connect(socket, uri, request);
                    } catch (Throwable t) {
                        LOG.error(t, "Exception connecting to %s", wsAddress);
                        removeConnectingTaskAndCheckIfComplete(wsAddress);
                    }
                });
            }
        }
    }

    /**
     * Called from a socket's message handling when STANDBY_ACCEPT arrives. The accepted socket's
     * address stays in connectingAddresses, so cleaning up the other sockets cannot end the round
     * before standbySocket is set. The round is then completed directly.
     */
    private void accepted(GridStandbyMasterWebSocket socket, StandbyAcceptMsg acceptMsg) {
        try {
            if (acceptMsg != null) {
                synchronized (connectMutex) {
                    if (standbySocket == null) {
                        connectingSockets.remove(socket);
                        connectingSockets.forEach(this::cleanupSocket);

                        expectingWebSocketClose = false;
                        waitingOnActiveRestartAddress = null;
                        // Clearing the callback means the completion of this round runs no fail
                        // callback.
                        connectionFailedCallback = null;

                        GridMasterProperties masterProperties = gridLogic.getMasterProperties();
                        // The settings file is rewritten only when no properties are held or the
                        // id or primary flag differs from the accept message.
                        if (
                            masterProperties == null
                            ||
                            acceptMsg.id != masterProperties.getId()
                            ||
                            acceptMsg.primary != masterProperties.getPrimary()
                        ) {
                            gridLogic.writeMasterSettingsFile(acceptMsg.id, acceptMsg.primary);
                        }

                        this.activeAuthHeader = acceptMsg.activeAuthHeader;

                        standbySocket = socket;
                        standbyState = GridStandbyMasterState.CONNECTED;
                        connectionTasksCompleted();
                    } else {
                        LOG.error("Node has been accepted by two active masters and is now in an invalid state.");
                        // A second acceptance while a socket is already held only closes the newer
                        // socket.
                        cleanupSocket(socket);
                    }
                }
            } else {
                LOG.error("Connection to address did not return an accept message");
                cleanupSocket(socket);
            }
        } catch (Throwable t) {
            LOG.error(t, "Exception connecting to %s", socket.wsAddress);
            cleanupSocket(socket);
        }
    }

    /**
     * Removing the address first may complete the round, which runs the fail callback if nothing
     * was accepted.
     */
    private void cleanupSocket(GridStandbyMasterWebSocket socket) {
        removeConnectingTaskAndCheckIfComplete(socket.wsAddress);
        connectingSockets.remove(socket);
        if (socket.session != null) {
            socket.session.close();
        }
    }

    /**
     * Only a close of the accepted socket changes state; any other socket is just cleaned up.
     */
    private void socketClosed(GridConnectToMasterSocket socket, boolean error, String message) {
        synchronized (connectMutex) {
            if (socket == standbySocket) {
                standbySocket = null;

                if (expectingWebSocketClose) {
                    LOG.info("Grid worker socket has closed after active master restart. Awaiting reconnection with master");
                    // The reconnect runs only after the configured delay, so the address set on
                    // the next line is in place when the round starts.
                    reconnectToActiveMaster();
                    waitingOnActiveRestartAddress = socket.wsAddress;
                    standbyState = GridStandbyMasterState.WAITING_FOR_RESTART;
                } else {
                    if (error) {
                        LOG.warn("Grid worker socket has closed with an error and will restart: %s", message);
                    } else {
                        LOG.warn("Grid worker socket has closed and will restart");
                    }
                    logic.restart();
                }
            }
        }

        // For the accepted socket, the fail callback was cleared on acceptance. So if this empties
        // connectingAddresses, only notifyAll runs, unless a new round has set a callback since.
        cleanupSocket((GridStandbyMasterWebSocket) socket);
    }

    /**
     * Uses itself as the fail callback, so it keeps retrying at the configured interval until some
     * master accepts.
     */
    private void reconnectToActiveMaster() {
        executor.schedule(
            () -> connectToActiveMaster(this::reconnectToActiveMaster),
            initSettings.getGridFailoverStandbyReconnectTimeSecs(),
            TimeUnit.SECONDS
        );
    }

    private void removeConnectingTaskAndCheckIfComplete(String wsAddress) {
        connectingAddresses.remove(wsAddress);
        if (connectingAddresses.isEmpty()) {
            connectionTasksCompleted();
        }
    }

    private void connectionTasksCompleted() {
        synchronized (connectMutex) {
            // The callback is taken and cleared before it runs, so it runs at most once per round
            // even if completion is reached twice.
            Runnable failCallback = connectionFailedCallback;
            connectionFailedCallback = null;

            if (standbySocket == null) {
                if (failCallback != null)
                {
                    failCallback.run();
                }
            } else {
                // Clearing the deadline ends any wait in delayAcquiringDbMutexIfSecondaryMaster
                // once notified.
                connectUntil = null;
            }

            connectionFailedCallback = null;
            connectMutex.notifyAll();
        }
    }

    /**
     * Prefers the live socket's address, then the address awaiting a restart.
     */
    String getActiveWsAddress() {
        if (standbySocket != null) {
            return standbySocket.wsAddress;
        } else if (waitingOnActiveRestartAddress != null) {
            return waitingOnActiveRestartAddress;
        } else {
            return null;
        }
    }

    void expectingActiveMasterRestart() {
        expectingWebSocketClose = true;
    }

    /**
     * Sent by each socket when it connects. The id and primary flag stay unset when this node has
     * no master properties.
     */
    StandbyHelloMsg getStandbyHelloMessage()
    {
        StandbyHelloMsg msg = new StandbyHelloMsg();

        GridMasterProperties masterProperties = gridLogic.getMasterProperties();
        if (masterProperties != null) {
            msg.masterId = masterProperties.getId();
            msg.primary = masterProperties.getPrimary();
        }
        msg.name = VdsSettings.guessPublicHost(null);
        msg.version = Version.getVdsReportedVersion();

        return msg;
    }

    public GridStandbyStatus getStandbyState() {
        return new GridStandbyStatus(standbyState, getActiveWsAddress());
    }

    /**
     * Returns false until an accept message has supplied a header.
     */
    public boolean isValidActiveAuthHeader(String auth) {
        return activeAuthHeader != null && StringUtil.areEqual(activeAuthHeader, auth);
    }
}
