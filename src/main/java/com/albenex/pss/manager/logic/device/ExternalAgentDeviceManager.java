package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.devicegroup.DeviceGroupController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentStatusAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentType;
import com.albenex.pss.manager.webserver.auth.ClientSecurityInfo;
import com.albenex.pss.micrometer.TraceSpan;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;
import com.albenex.pss.util.TracingExecutorWithContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server side of the external agent protocol: the sessions of the agents that connect, and a
 * controller for each device they report. Device statuses are applied to the device's controller,
 * which is attached to the device's DeviceController by the listeners.
 */
public class ExternalAgentDeviceManager implements ExternalAgentDeviceController.Listener {
	private static final Log LOG = Log.makeLog();

	/** Told when an agent session starts (the agent subscribed) or ends. */
	public interface AgentSessionListener {
		void agentSessionAdded(ExternalAgentSession session);

		void agentSessionRemoved(ExternalAgentSession session);
	}

	/** Logs the statuses agents send, when status logging is on. */
	public static class StatusLogger {
		private static final Log STATUS_LOG = Log.makeLog();

		public void logStatus(ExternalAgentStatusAdto status) {
			STATUS_LOG.trace("status %s seq=%s last=%s responses=%s devices=%s docks=%s", status.agentId,
					status.sequenceNumber, status.lastSequenceNumber,
					status.commandResponses == null ? 0 : status.commandResponses.size(),
					status.deviceStatuses == null ? 0 : status.deviceStatuses.size(),
					status.dockStatuses == null ? 0 : status.dockStatuses.size());
		}
	}

	/**
	 * A debug delay for acknowledgements of configuration commands, in milliseconds; 0 (the
	 * default) means none.
	 */
	public final int configCommandAckDelayMs;

	private final Logic logic;
	private final TracingExecutorWithContext executor;
	private final TracingExecutorWithContext slowExecutor;
	private final int feedLossGracePeriodSeconds;
	private final Object sessionMutex = new Object();
	// guarded by sessionMutex
	private final Map<String, ExternalAgentSession> sessions = new HashMap<>();
	private final Map<String, ExternalAgentAdto> registrations = new HashMap<>();
	// guarded by devices
	private final Map<String, ExternalAgentDeviceController> devices = new HashMap<>();
	private final List<ExternalAgentDeviceManagerListener> deviceListeners = new CopyOnWriteArrayList<>();
	private final List<AgentSessionListener> sessionListeners = new CopyOnWriteArrayList<>();
	private final StatusLogger statusLogger = new StatusLogger();
	private final ExternalAgentDeviceUpgradeManager upgradeManager;
	private final ExternalAgentDeviceAutoUpgradeManager autoUpgradeManager;
	private final ExternalAgentFilePushUploadManager pushUploadManager;

	public ExternalAgentDeviceManager(Logic logic, TracingExecutorWithContext executor, TracingExecutorWithContext slowExecutor) {
		this.logic = logic;
		this.executor = executor;
		this.slowExecutor = slowExecutor;
		this.configCommandAckDelayMs = logic.getInitSettings().getConfigCommandAckDelayMs();
		this.feedLossGracePeriodSeconds = logic.getInitSettings().getDockFeedGracePeriod();
		this.upgradeManager = new ExternalAgentDeviceUpgradeManager(logic.getInitSettings(), executor, this);
		this.autoUpgradeManager = new ExternalAgentDeviceAutoUpgradeManager(executor, logic);
		this.pushUploadManager = new ExternalAgentFilePushUploadManager(logic, executor);
	}

	public void addListener(ExternalAgentDeviceManagerListener listener) {
		deviceListeners.add(listener);
	}

	public void addListener(AgentSessionListener listener) {
		sessionListeners.add(listener);
	}

	public void removeListener(AgentSessionListener listener) {
		sessionListeners.remove(listener);
	}

	public void logicInitComplete(Logic logic) {
		LOG.info("External agent device manager ready");
	}

	public void shutdown() {
		List<ExternalAgentSession> current;
		synchronized (sessionMutex) {
			current = new ArrayList<>(sessions.values());
		}
		for (ExternalAgentSession session : current) {
			session.tearDown();
		}
		autoUpgradeManager.shutdown();
	}

	public Object getSessionMutex() {
		return sessionMutex;
	}

	public TracingExecutor getExecutor() {
		return executor;
	}

	public void execute(String reason, Runnable runnable) {
		executor.execute(reason, runnable);
	}

	public StatusLogger getStatusLogger() {
		return statusLogger;
	}

	public ExternalAgentDeviceUpgradeManager getUpgradeManager() {
		return upgradeManager;
	}

	public ExternalAgentDeviceAutoUpgradeManager getAutoUpgradeManager() {
		return autoUpgradeManager;
	}

	public ExternalAgentFilePushUploadManager getPushUploadManager() {
		return pushUploadManager;
	}

	/**
	 * The session of an agent, created on first use. A registration received before the session
	 * existed is handed to it.
	 */
	public ExternalAgentSession getAgentSession(String agentId) {
		synchronized (sessionMutex) {
			ExternalAgentSession session = sessions.get(agentId);
			if (session == null) {
				session = new ExternalAgentSession(this, feedLossGracePeriodSeconds, agentId);
				ExternalAgentAdto registration = registrations.get(agentId);
				if (registration != null) {
					session.register(registration);
				}
				sessions.put(agentId, session);
			}
			return session;
		}
	}

	/** Records an agent's registration; agents without an id are ignored. */
	public void register(ExternalAgentAdto agent) {
		if (agent == null || agent.agentId == null) {
			return;
		}
		synchronized (sessionMutex) {
			registrations.put(agent.agentId, agent);
			ExternalAgentSession session = sessions.get(agent.agentId);
			if (session != null) {
				session.register(agent);
			}
		}
		LOG.info("Agent %s registered (%s)", agent.agentId, agent.agentType);
	}

	/** Called when an agent opens a new feed. */
	void subscribed(String agentId) {
		ExternalAgentSession session;
		synchronized (sessionMutex) {
			session = sessions.get(agentId);
		}
		if (session != null) {
			for (AgentSessionListener listener : sessionListeners) {
				listener.agentSessionAdded(session);
			}
		}
	}

	/** Called, with the session mutex held, when an agent's feed is lost for good. */
	void sessionDisconnected(ExternalAgentSession session) {
		if (sessions.get(session.getAgentId()) == session) {
			sessions.remove(session.getAgentId());
		}
		execute("agent-session-removed", () -> {
			for (AgentSessionListener listener : sessionListeners) {
				listener.agentSessionRemoved(session);
			}
		});
	}

	/**
	 * Applies one device's status from an agent. A device reported for the first time gets a
	 * controller; a session other than the device's current one is used only when the controller
	 * prefers it.
	 */
	public void updateDeviceStatus(ExternalAgentSession agentSession, ExternalAgentDeviceAdto agentDevice, boolean incremental,
			long now, ClientSecurityInfo clientSecurityInfo) {
		ExternalAgentDeviceController controller;
		boolean added = false;
		synchronized (devices) {
			controller = devices.get(agentDevice.did);
			if (controller == null) {
				if (agentDevice.status == ExternalAgentDeviceStatus.DISCONNECTED) {
					return;
				}
				controller = new ExternalAgentDeviceController(agentDevice, logic, executor, slowExecutor, this);
				devices.put(agentDevice.did, controller);
				added = true;
			}
		}
		if (added) {
			for (ExternalAgentDeviceManagerListener listener : deviceListeners) {
				listener.deviceControllerAdded(controller);
			}
		}
		final ExternalAgentDeviceController dc = controller;
		dc.execute("agent-status", () -> {
			if (agentDevice.status == ExternalAgentDeviceStatus.DISCONNECTED) {
				if (dc.isCurrentAgentSession(agentSession)) {
					dc.updateStatusFromAgent(agentDevice, clientSecurityInfo, true);
				}
				dc.removeAgentSession(agentSession);
			} else if (dc.maybeSetAgentSession(agentSession, agentDevice)) {
				dc.updateStatusFromAgent(agentDevice, clientSecurityInfo, incremental);
			}
		});
	}

	/** Marks devices an agent no longer reports as disconnected from that agent. */
	public void removeDeviceStatuses(ExternalAgentSession agentSession, Collection<String> dids, long now) {
		agentSession.removeDevices(dids);
		for (String did : dids) {
			ExternalAgentDeviceController dc;
			synchronized (devices) {
				dc = devices.get(did);
			}
			if (dc != null) {
				dc.execute("agent-device-removed", () -> {
					if (dc.isCurrentAgentSession(agentSession)) {
						dc.removeAgentSession(agentSession);
						dc.deviceDetached(true);
					} else {
						dc.removeAgentSession(agentSession);
					}
				});
			}
		}
	}

	/** Tells the dock controller logic which devices a dock agent holds, when that has changed. */
	public void updateDockControllerDeviceListIfRequired(ExternalAgentSession agentSession) {
		ExternalAgentAdto agent = agentSession.getRegisteredAgent();
		DockControllerController dock = agentSession.getAgentLocation();
		if (agent == null || agent.agentType != ExternalAgentType.dock_controller || dock == null) {
			return;
		}
		if (agentSession.clearDeviceIdsDirty()) {
			logic.dockControllerLogic().updateDeviceList(dock.getDid(), new ArrayList<>(agentSession.getDeviceIds()));
		}
	}

	/** Passes an RFID scan made at an agent to the RFID logic. */
	void touchAssignScan(String input, ExternalAgentRfidSwipeEvent rfidScan, String clientName, DockControllerController agentLocation,
			TraceSpan span) {
		logic.rfidLogic().processScanEvent(input, rfidScan, clientName, agentLocation, span);
	}

	/** Lets the devices in a device group recalculate their download bandwidth. */
	public void bandwidthRuleChangedForGroup(DeviceGroupController group) {
		for (ExternalAgentDeviceController dc : getDeviceControllers()) {
			DeviceController controller = dc.getController();
			if (controller != null && controller.getDeviceGroupController() == group) {
				dc.execute("bandwidth-rule-changed", dc::effectiveBandwidthChanged);
			}
		}
	}

	/**
	 * Starts the upgrade of a device that reached the head of the upgrade queue; false when the
	 * device is no longer known.
	 */
	boolean initiateFirmwareUpgradeRequest(String did) {
		ExternalAgentDeviceController dc;
		synchronized (devices) {
			dc = devices.get(did);
		}
		if (dc == null) {
			return false;
		}
		dc.initiateFirmwareUpgradeRequest();
		return true;
	}

	/** Called when an upgrade of a device failed outside its state machine. */
	void deviceUpgradeFailed(String did, String reason) {
		LOG.info("DEV %s upgrade failed: %s", did, reason);
		autoUpgradeManager.upgradeCompleted(did, ExternalAgentDeviceAutoUpgradeManager.UpgradeResult.FAILED);
	}

	private List<ExternalAgentDeviceController> getDeviceControllers() {
		synchronized (devices) {
			return new ArrayList<>(devices.values());
		}
	}

	@Override
	public void controllerDefunct(ExternalAgentDeviceController controller) {
		boolean removed;
		synchronized (devices) {
			removed = devices.remove(controller.getDid(), controller);
		}
		if (removed) {
			for (ExternalAgentDeviceManagerListener listener : deviceListeners) {
				listener.deviceControllerRemoved(controller);
			}
		}
	}
}
