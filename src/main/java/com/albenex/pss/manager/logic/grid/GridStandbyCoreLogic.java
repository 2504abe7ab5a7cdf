/*
 * Lets a standby core attach itself to the active core over a websocket. It gathers candidate
 * addresses, opens one connection per address in parallel on the executor, and keeps the first
 * socket that receives an accept message, closing the rest. The chosen socket, the pending
 * addresses, the failure callback and the connect deadline are shared across executor threads and
 * guarded by connectMutex. Its notifyAll wakes a caller blocked in
 * delayAcquiringDbMutexIfSecondaryCore. When a round ends without an accept, the caller's failure
 * callback decides whether to retry, stop waiting or restart the service. A close of the chosen
 * socket either schedules a reconnect to the same address, if the active core announced a restart,
 * or restarts the service.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.logic.grid.GridStandbyStatus.GridStandbyCoreState;
import com.albenex.pss.manager.logic.grid.dto.StandbyAcceptMsg;
import com.albenex.pss.manager.logic.grid.dto.StandbyHelloMsg;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.vds.VdsServerUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class GridStandbyCoreLogic
{
	private static final Log LOG = Log.makeLog();
	private final Logic logic;
	private final GridLogic gridLogic;
	private final ScheduledExecutorService executor;
	private final InitSettings initSettings;
	private GridStandbyCoreWebSocket standbySocket;

	private String waitingOnActiveRestartAddress;
	private boolean expectingWebSocketClose;
	private String gridPassword;
	private GridStandbyCoreState standbyState;
	private String activeAuthHeader;
	private final WebSocketClient webClient;

	private final Object connectMutex = new Object(); // used for synchronising fields used for connecting to active core
	/**
	 * Addresses whose attempt in the current round has not finished yet. Each is removed on a
	 * connect exception or when its socket is cleaned up, and the set becoming empty ends the
	 * round through connectionTasksCompleted.
	 */
	private final Set<String> connectingAddresses = ConcurrentHashMap.newKeySet();
	/**
	 * Sockets created in the current round; on the first accept every other one is closed through
	 * cleanupSocket.
	 */
	private final Set<GridStandbyCoreWebSocket> connectingSockets = ConcurrentHashMap.newKeySet();
	/**
	 * Deadline of the secondary-core delayed connect; null means no wait is in progress, and the
	 * thread waiting in delayAcquiringDbMutexIfSecondaryCore stops once it is null.
	 */
	private Instant connectUntil;
	/**
	 * Run when a round ends with no accepted socket; it is read and cleared before running, so it
	 * fires at most once per round.
	 */
	private Runnable connectionFailedCallback;

	/**
	 * The websocket client is started here, so shutdown must be called to stop it; the state stays
	 * INITIALISING until a connect round begins.
	 */
	GridStandbyCoreLogic(Logic logic, GridLogic gridLogic, ScheduledExecutorService executor) throws Exception
	{
		this.logic = logic;
		this.gridLogic = gridLogic;
		this.executor = executor;
		this.initSettings = logic.getInitSettings();
		webClient = new WebSocketClient();
		webClient.setMaxBinaryMessageSize(16 * 1000 * 1000); // fair bit of info could end up in an msg
		webClient.start();
		standbyState = GridStandbyCoreState.INITIALISING;
	}

	/**
	 * Only starts a round if no socket has been chosen yet; a failed round here restarts the
	 * service instead of retrying.
	 */
	void initialise()
	{
		if (standbySocket == null)
		{
			this.gridPassword = logic.getSettings().getGridCoreSettings().getPassword();
			connectToActiveCore(() -> {
				LOG.error("Failed to connect to active core and failed to acquire database mutex. Restarting service.");
				logic.restart();
			});
		}
	}

	void shutdown()
	{
		if (webClient != null)
			try
			{
				webClient.stop();
			} catch (Exception e)
			{
				LOG.error(e, "Error shutting down grid client");
			}
	}

	/**
	 * Only a secondary core blocks here; with no core properties, or on a primary core, it returns
	 * at once. The calling thread waits on connectMutex until connected or until the failure
	 * callback clears connectUntil once the configured wait has passed. For example, with a 30
	 * second wait, each failed round schedules another 3 seconds later until a failure is seen
	 * after the deadline.
	 */
	void delayAcquiringDbMutexIfSecondaryCore()
	{
		GridMasterProperties coreProperties = gridLogic.getCoreProperties();
		if (coreProperties != null && !coreProperties.getPrimary())
		{
			// give proper active a chance to show itself before acquiring db mutex
			LOG.info("Secondary core will attempt to connect to active core for %s seconds before acquiring the database mutex",
				initSettings.getGridFailoverSecondaryWaitTimeSecs());
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
			{
				this.gridPassword = ctxt.db.settings.getGridPassword();
			}
			if (gridPassword != null)
			{
				// Set before the round starts, so the wait loop below and
				// delayConnectFailureCallback both see a deadline.
				connectUntil = DateUtil.getInstant().plusSeconds(initSettings.getGridFailoverSecondaryWaitTimeSecs());
				connectToActiveCore(this::delayConnectFailureCallback);
				// block until connect failure or success
				synchronized (connectMutex)
				{
					try
					{
						// The conditions are re-checked after each wake because notifyAll also
						// fires at the end of failed rounds that only scheduled a retry.
						while ((connectUntil != null) && (standbyState != GridStandbyCoreState.CONNECTED))
							connectMutex.wait();
					} catch (InterruptedException e)
					{
						LOG.error(e, "Interrupted while waiting for connection to active core");
						Thread.currentThread().interrupt();
					}
				}
			} else
			{
				LOG.warn("Could not read grid password from database. Will now try initialising as active core");
			}
		}
	}

	// used in the delayed connect state - keeps retrying until connectUntil has passed, then
	// stops so the database mutex can be acquired
	private void delayConnectFailureCallback()
	{
		// Runs from connectionTasksCompleted, which calls it while holding connectMutex and calls
		// notifyAll right after it, so clearing connectUntil here releases the waiting thread.
		synchronized (connectMutex)
		{
			if (connectUntil.isAfter(DateUtil.getInstant()))
			{
				executor.schedule(() -> {
					connectToActiveCore(this::delayConnectFailureCallback);
				}, 3, TimeUnit.SECONDS);
			} else
			{
				// timed out
				connectUntil = null;
			}
		}
	}

	/**
	 * Replaces the failure callback and forgets any current socket, then builds the list of
	 * addresses to try. While waiting for an active restart it holds only the remembered address;
	 * otherwise it holds every core with a websocket address except this core's own id. An empty
	 * list restarts the service without calling the callback.
	 */
	void connectToActiveCore(Runnable failCallback)
	{
		connectionFailedCallback = failCallback;
		standbySocket = null;
		ArrayList<String> addressesToTry = new ArrayList<String>();
		if (waitingOnActiveRestartAddress != null)
		{
			addressesToTry.add(waitingOnActiveRestartAddress);
		} else
		{
			// try every other core that has a websocket address
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
			{
				GridMasterProperties coreProperties = gridLogic.getCoreProperties();
				Long myId = coreProperties == null ? null : coreProperties.getId();

				for (GridCore core : ctxt.db.gridCore.findAllWithWsAddresses())
				{
					// With no own id (no core properties), every listed core is tried.
					if ((myId == null) || !ObjectUtil.areEqual(myId, core.getId()))
						addressesToTry.add(core.getSanitisedWsAddress());
				}
			}
			if (addressesToTry.isEmpty())
			{
				LOG.warn("No websocket addresses to attempt a connection with found in the list of core nodes.  Cannot connect to active core.  Restarting.");
				logic.restart();
				return;
			}
		}
		// A missing grid password falls back to a fixed default before connecting.
		if (StringUtil.isEmpty(gridPassword))
		{
			// fall back to the default grid password
			gridPassword = "<GRID_DEFAULT_PASSWORD>";
		}
		attemptToConnectToCore(addressesToTry);
	}

	private void attemptToConnectToCore(List<String> wsAddresses)
	{
		// WAITING_FOR_RESTART is kept during reconnection so that the reported status still shows
		// the restart.
		if (standbyState != GridStandbyCoreState.WAITING_FOR_RESTART)
			standbyState = GridStandbyCoreState.CONNECTING;
		// An empty list never reaches connectionTasksCompleted, so no callback fires for it.
		if (wsAddresses.isEmpty())
			return;
		// Filled before any task is submitted, so an early failure in one task can't find the set
		// empty and end the round too soon.
		connectingAddresses.clear();
		connectingAddresses.addAll(wsAddresses);
		synchronized (connectMutex)
		{
			for (final String wsAddress : wsAddresses)
			{
				executor.execute(() -> {
					try
					{
						GridStandbyCoreWebSocket socket = new GridStandbyCoreWebSocket(logic, gridLogic, this, wsAddress, this::accepted,
							this::socketClosed);
						connectingSockets.add(socket);
						URI uri = new URI(wsAddress).resolve("/grid/comms");
						LOG.info("Attempting connection to grid core %s", uri);
						ClientUpgradeRequest request = GridLogic.makeWebsocketUpgradeRequest(gridPassword);
						webClient.connect(socket, uri, request);
					} catch (Throwable t)
					{
						// A failure to even start the connection counts that address as finished
						// for the round.
						LOG.error(t, "Exception connecting to %s", wsAddress);
						removeConnectingTaskAndCheckIfComplete(wsAddress);
					}
				});

			}
		}
	}

	/**
	 * Called from a socket's message handler. Under connectMutex the first accept wins: it closes
	 * the other pending sockets, clears restart and callback state, saves the accept's id and
	 * primary flag when they differ from the local properties, and marks the state CONNECTED. A
	 * null message or a second accept just closes that socket, which counts its address as
	 * finished.
	 */
	private void accepted(GridStandbyCoreWebSocket socket, StandbyAcceptMsg acceptMsg)
	{
		try
		{
			if (acceptMsg != null)
			{
				synchronized (connectMutex)
				{
					if (standbySocket == null)
					{
						// The winner is removed first so it isn't closed with the others; its
						// address stays pending, so closing them can't empty the set and fire the
						// failure callback before standbySocket is set.
						connectingSockets.remove(socket);
						connectingSockets.forEach(this::cleanupSocket);
						expectingWebSocketClose = false;
						waitingOnActiveRestartAddress = null;
						connectionFailedCallback = null;

						GridMasterProperties coreProperties = gridLogic.getCoreProperties();
						if ((coreProperties == null) || (acceptMsg.id != coreProperties.getId()) || (acceptMsg.primary != coreProperties.getPrimary()))
						{
							gridLogic.writeCoreSettingsFile(acceptMsg.id, acceptMsg.primary);
						}
						activeAuthHeader = acceptMsg.activeAuthHeader;
						standbySocket = socket;
						standbyState = GridStandbyCoreState.CONNECTED;
						// With standbySocket set, this clears connectUntil and wakes the waiting
						// thread instead of running a failure callback.
						connectionTasksCompleted();
					} else
					{
						// already accepted by another active core - this state is not supported
						LOG.error("Node has been accepted by two active cores and is now in an invalid state.");
						cleanupSocket(socket);
					}

				}
			} else
			{
				LOG.error("Connection to address did not return an accept message");
				cleanupSocket(socket);
			}
		} catch (Throwable t)
		{
			LOG.error(t, "Exception connecting to %s", socket.wsAddress);
			cleanupSocket(socket);
		}
	}

	/**
	 * Marks the socket's address as finished, which may end the round, before closing its session
	 * if one was opened.
	 */
	private void cleanupSocket(GridStandbyCoreWebSocket socket)
	{
		removeConnectingTaskAndCheckIfComplete(socket.wsAddress);
		connectingSockets.remove(socket);
		if (socket.session != null)
			socket.session.close();
	}

	/**
	 * Only a close of the chosen socket changes state; a close of any other socket is only cleaned
	 * up. After an announced restart the state becomes WAITING_FOR_RESTART and a reconnect is
	 * scheduled; otherwise the service restarts. expectingWebSocketClose stays set until the next
	 * accept clears it.
	 */
	private void socketClosed(GridConnectToCoreSocket socket, boolean error, String message)
	{
		synchronized (connectMutex)
		{
			if (socket == standbySocket)
			{
				standbySocket = null;
				if (expectingWebSocketClose)
				{
					LOG.info("Grid worker socket has closed after active core restart. Awaiting reconnection with core");
					reconnectToActiveCore();
					waitingOnActiveRestartAddress = socket.wsAddress;
					standbyState = GridStandbyCoreState.WAITING_FOR_RESTART;
				} else
				{
					if (error)
						LOG.warn("Grid worker socket has closed with an error and will restart: %s", message);
					else
						LOG.warn("Grid worker socket has closed and will restart");
					logic.restart();
				}

			}
		}
		cleanupSocket(((GridStandbyCoreWebSocket) socket));
	}

	/**
	 * Uses itself as the failure callback, so attempts repeat at the configured interval until an
	 * accept arrives.
	 */
	private void reconnectToActiveCore()
	{
		// try again after the configured reconnect delay
		executor.schedule(() -> {
			connectToActiveCore(this::reconnectToActiveCore);
		}, initSettings.getGridFailoverStandbyReconnectTimeSecs(), TimeUnit.SECONDS);
	}

	private void removeConnectingTaskAndCheckIfComplete(String wsAddress)
	{
		connectingAddresses.remove(wsAddress);
		if (connectingAddresses.isEmpty())
			connectionTasksCompleted();
	}

	/**
	 * The failure callback only runs when no socket was accepted; success clears connectUntil
	 * instead. Either way notifyAll releases a thread blocked in
	 * delayAcquiringDbMutexIfSecondaryCore.
	 */
	private void connectionTasksCompleted()
	{
		synchronized (connectMutex)
		{
			Runnable failCallback = connectionFailedCallback;
			connectionFailedCallback = null;
			if (standbySocket == null)
			{
				if (failCallback != null)
				{
					failCallback.run();
				}
			} else
			{
				connectUntil = null;
			}

			connectionFailedCallback = null;
			connectMutex.notifyAll();
		}
	}

	/**
	 * Prefers the connected socket's address, then the address awaiting restart, and otherwise
	 * returns null.
	 */
	String getActiveWsAddress()
	{
		if (standbySocket != null)
		{
			return standbySocket.wsAddress;
		} else if (waitingOnActiveRestartAddress != null)
		{
			return waitingOnActiveRestartAddress;
		}
		return null;
	}

	/**
	 * Set when the active core announces a restart, so the next close of the chosen socket
	 * reconnects instead of restarting the service.
	 */
	void expectingActiveCoreRestart()
	{
		expectingWebSocketClose = true;
	}

	/**
	 * The core id and primary flag keep their defaults when no core properties exist.
	 */
	StandbyHelloMsg getStandbyHelloMessage()
	{
		StandbyHelloMsg msg = new StandbyHelloMsg();
		GridMasterProperties coreProperties = gridLogic.getCoreProperties();
		if (coreProperties != null)
		{
			msg.coreId = coreProperties.getId();
			msg.primary = coreProperties.getPrimary();
		}
		msg.name = VdsServerUtil.guessPublicHost(null);
		msg.version = Version.getVdsReportedVersion();
		return msg;
	}

	public GridStandbyStatus getStandbyState()
	{
		return new GridStandbyStatus(standbyState, getActiveWsAddress());
	}

	/**
	 * Returns false until an accept has supplied a header; after that it is an exact string
	 * comparison.
	 */
	public boolean isValidActiveAuthHeader(String auth)
	{
		return activeAuthHeader != null && StringUtil.areEqual(activeAuthHeader, auth);
	}
}
