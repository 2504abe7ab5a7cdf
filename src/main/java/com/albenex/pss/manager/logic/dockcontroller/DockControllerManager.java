/*
 * Keeps one controller object per dock-controller device id in a shared map, built at startup from
 * the stored dock controllers and extended when live status updates, remote metadata or site
 * metadata name a new id. The shown code adds entries but never removes any. A disconnect only
 * resets an entry's state and detaches its agent. Configuration, RTA bootstrap and disable,
 * restart, upgrade, log upload, settings and RFID commands are looked up by id. They then go
 * either by direct HTTP POST for open-mode docks or through the external agent attached to the
 * entry. Progress is recorded as temporary states applied through status updates.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceImageLogic;
import com.albenex.pss.manager.logic.device.ExternalAgentCommandListener;
import com.albenex.pss.manager.logic.device.ExternalAgentSystemConfigChange;
import com.albenex.pss.manager.logic.device.ExternalAgentVdsMonitor;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.metadata.DockControllerMetadata;
import com.albenex.pss.manager.metadata.DockControllerStateMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDockAdto;
import com.albenex.pss.manager.webserver.auth.ClientSecurityInfo;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.InputStreamRequestContent;
import org.eclipse.jetty.http.HttpMethod;

public class DockControllerManager {

	private static final Log LOG = Log.makeLog();

	/**
	 * Used only by the open-mode configuration POST to "/configure".
	 */
	private static final int CONFIGURATION_PORT = 8080;

	private Logic logic;
	private PssServerListenerSet listeners;
	private String localBasestationUuid;

	/**
	 * Stays null if the shared HTTP client cannot be obtained; the configuration, RTA and settings
	 * methods check this and return early with only a log entry.
	 */
	private HttpClient httpClient;

	/**
	 * Keyed by device id. The map object is also the lock for every read and write, and callers
	 * that iterate take a copy under the lock so that controller calls run outside it.
	 */
	private Map<String, DockControllerController> dockControllers = new HashMap<>();
	/**
	 * Maps a device id to the image id of its last requested upgrade. It is guarded by its own
	 * lock and consumed by the next status update for that id.
	 */
	private Map<String, String> pendingUpgrades = new HashMap<>();
	private ScheduledExecutorService scheduledExecutor;
	private PssServerListener.ConfigChangeListener configChangeListener;
	private ExternalAgentVdsMonitor vdsListener;

	public DockControllerManager(Logic logic, PssServerListenerSet listeners,
			String localBasestationUuid, ScheduledExecutorService scheduledExecutor,
			TextListValuesCache textListValuesCache) {
		this.logic = logic;
		this.listeners = listeners;
		this.localBasestationUuid = localBasestationUuid;
		this.scheduledExecutor = scheduledExecutor;
		try {
			// A failure is only logged, so construction still completes and the HTTP-dependent
			// methods later refuse to act.
			httpClient = HttpUtil.getHttpClient();
		} catch (IOException error) {
			LOG.error(error, "failed to start http client");
		}
		// The read-only context is closed when the try block ends, after every stored dock
		// controller has been loaded.
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			// create controllers for existing dock controller devices
			for (DockController dc : ctxt.db.dockControllers.getCurrent()) {
				dockControllers.put(dc.getDid(),
						DockControllerController.create(logic, listeners, this, dc));
				// Each stored dock's offload defaults are fed into the shared text-list cache
				// while loading.
				textListValuesCache.update(dc.getOffloadDefaults());
			}
		}
		// The two checks are independent, so one change event can both refresh auto-change owners
		// and notify agents of a VMA security change.
		configChangeListener = changes -> {
			if (changes.usersUpdated) {
				configChange(changes);
			}
			if (changes.vmaSecurityUpdated || changes.vmaCaChange) {
				vmaSecurityConfigChanged();
			}
		};
		// Registered here and removed again in shutdown.
		logic.addServerListener(configChangeListener);
	}

	/**
	 * Must run after Logic has finished starting. If there is no VDS client, no listener is
	 * registered and agents are never told that the CVM connected.
	 */
	public void logicInitComplete() {
		VdsClient vdsClient = logic.getVdsClient();
		if (vdsClient != null) {
			vdsListener = new ExternalAgentVdsMonitor(this::vdsCvmConnected);
			vdsClient.getVdsStatusMonitor().addListener(vdsListener);
		}
	}

	public ScheduledExecutorService getExecutor() {
		return scheduledExecutor;
	}

	/**
	 * Unregisters only the two listeners; the registry and any agent sessions are left as they
	 * are.
	 */
	public void shutdown() {
		if (configChangeListener != null) {
			logic.removeServerListener(configChangeListener);
		}
		if (vdsListener != null) {
			VdsClient vdsClient = logic.getVdsClient();
			if (vdsClient != null) {
				vdsClient.getVdsStatusMonitor().removeListener(vdsListener);
			}
		}
	}

	/**
	 * For each dock that has an auto-change owner, looks up that owner's id in the changed users
	 * and groups and swaps in the new object. Missing entries and entries with a null value leave
	 * the owner unchanged. The whole pass runs under the registry lock.
	 */
	public void configChange(ConfigChangeInfo info) {
		synchronized (dockControllers) {
			dockControllers.values().stream()
					.filter(dcc -> dcc.getDockController().getAutoChangeOwner() != null)
					.forEach(dcc -> {
						ConfigChangeInfo.UserChangeInfo updatedUser =
								info.updatedUserOrGroupMap.get(dcc.getAutoChangeOwner().getId());
						if (updatedUser != null && updatedUser.ug != null) {
							dcc.getDockController().setAutoChangeOwner(updatedUser.ug);
						}
					});
		}
	}

	/**
	 * One change object with the VMA flag set is shared by all agents. Docks without an agent are
	 * skipped, and agent calls run on a snapshot outside the lock.
	 */
	private void vmaSecurityConfigChanged() {
		ExternalAgentSystemConfigChange changed = new ExternalAgentSystemConfigChange();
		changed.vmaConfigChanged = true;
		for (DockControllerController dcc : snapshotDockControllers()) {
			DockControllerExternalAgentController agent = dcc.getAgent();
			if (agent != null) {
				agent.systemConfigChanged(changed);
			}
		}
	}

	/**
	 * Forwards a VDS CVM connection to every dock that currently has an agent.
	 */
	private void vdsCvmConnected() {
		for (DockControllerController dcc : snapshotDockControllers()) {
			DockControllerExternalAgentController agent = dcc.getAgent();
			if (agent != null) {
				agent.vdsCvmConnected();
			}
		}
	}

	/**
	 * The pending-upgrade check runs first, so any status update for this id settles a pending
	 * upgrade. Only an explicit true for connected marks the location LOCAL; null or false leaves
	 * the location as it is. The entry is created under the lock, but the update is applied
	 * outside it.
	 */
	public DockControllerController createOrUpdateDockController(
			DockControllerStatusUpdate statusUpdate, String discoveryPath) {
		checkUpgradeComplete(statusUpdate);
		if (statusUpdate.connected != null && statusUpdate.connected) {
			statusUpdate.setLocation(AuditLocation.LOCAL);
		}
		DockControllerController controller;
		synchronized (dockControllers) {
			controller = dockControllers.get(statusUpdate.did);
			if (controller == null) {
				// add dock controller to list of connected controllers
				LOG.info("DockController [%s] added: %s", discoveryPath, statusUpdate);
				controller = DockControllerController.create(logic, listeners, this,
						new DockController(statusUpdate.did));
				dockControllers.put(statusUpdate.did, controller);
			}
		}
		controller.update(statusUpdate, true);
		return controller;
	}

	/**
	 * An existing entry is returned unchanged and the metadata is not applied to it. A new entry
	 * gets only the short id and a DeviceDeleted.ELSEWHERE marker, applied with false where local
	 * updates pass true.
	 */
	public DockControllerController createOrFindRemoteDockController(
			DockControllerMetadata metadata) {
		DockControllerController controller;
		synchronized (dockControllers) {
			controller = dockControllers.get(metadata.getDid());
			if (controller != null) {
				return controller;
			}
			LOG.info("DockController [meta] added: %s", metadata.getDid());
			controller = DockControllerController.create(logic, listeners, this,
					new DockController(metadata.getDid()));
			dockControllers.put(metadata.getDid(), controller);
		}
		DockControllerStatusUpdate statusUpdate =
				new DockControllerStatusUpdate(metadata.getDid());

		statusUpdate.shortId = metadata.getShortId();
		statusUpdate.deleted = DeviceDeleted.ELSEWHERE;
		controller.update(statusUpdate, false);
		return controller;
	}

	/*
	 * Handle a site deployment aware device change notification. We maintain information on dock
	 * controllers from other sites in case of their clients connecting to us.
	 */
	public void handleSiteDockControllerStateMetadata(List<DockControllerStateMetadata> dcs,
			VdsClientSession session, MetadataImportCache importCache) {
		// Entries without metadata or with an empty id are skipped, and the rest of the list is
		// still processed.
		for (DockControllerStateMetadata dcsm : dcs) {
			DockControllerMetadata dcm = dcsm.dc;

			if (dcm == null || StringUtil.isEmpty(dcm.getDid())) {
				continue;
			}
			String did = dcm.getDid();
			DockControllerController controller;
			synchronized (dockControllers) {
				controller = dockControllers.get(did);
				if (controller == null) {
					LOG.info("DockController [%s] added: %s", session.getSite().getName(), did);
					controller = DockControllerController.create(logic, listeners, this,
							new DockController(did));
					dockControllers.put(did, controller);
				}
			}
			// Applied outside the lock, in the same way as for local status updates.
			controller.updateFromSiteMetadata(dcsm, session, importCache);
		}
	}

	/**
	 * Works on a copy of the registry, so the per-dock site checks never hold the map lock.
	 */
	void expireReplicatedEstateInfoForOfflineSites() {
		for (DockControllerController dcc : getDockControllers()) {
			dcc.expireReplicatedEstateInfoIfSiteOffline();
		}
	}

	public DockControllerController getDockController(String did) {
		DockControllerController controller;
		synchronized (dockControllers) {
			controller = dockControllers.get(did);
		}
		return controller;
	}

	/**
	 * Returns a new list, so callers may modify or iterate it without affecting the registry or
	 * holding the lock.
	 */
	public List<DockControllerController> getDockControllers() {
		synchronized (dockControllers) {
			return new ArrayList<>(dockControllers.values());
		}
	}


	/**
	 * The entry stays registered. Its device list is emptied, its IP address cleared, it is marked
	 * disconnected and its agent is detached. An unknown id is ignored without logging.
	 */
	public void dockControllerDisconnected(String did, String discoveryPath) {
		DockControllerController dockController = null;
		synchronized (dockControllers) {
			dockController = dockControllers.get(did);
		}
		if (dockController != null) {
			dockController.updateDeviceList(Collections.emptyList());
			DockControllerStatusUpdate update = new DockControllerStatusUpdate(did);
			update.clearIPAddress = true;
			update.setConnected(false, true);
			dockController.update(update, true);
			clearAgent(dockController);
			LOG.info("DockController [%s] removed: %s", discoveryPath, dockController);
		}
	}

	public String getLocalBasestationUuid() {
		return localBasestationUuid;
	}

	/**
	 * The agent session is cleared before the reference is dropped, so the session is ended while
	 * it is still reachable.
	 */
	private void clearAgent(DockControllerController dockController) {
		DockControllerExternalAgentController agentController = dockController.getAgent();
		if (agentController == null) {
			return;
		}
		agentController.clearAgentSession();
		dockController.setAgent(null);
	}

	/*
	 * Configure a dock controller, directly over http when open or via its agent when configured.
	 */
	public void sendConfiguration(String did, DockControllerConfiguration configuration,
			AuditSession auditSession) throws IOException {
		// Both early returns happen before auditing, so a refused request leaves no audit entry
		// and no state change.
		if (httpClient == null) {
			LOG.error("Could not send configuration http client not started.");
			return;
		}
		DockControllerController dockController = getDockController(did);
		if (dockController == null) {
			LOG.error("Could not find dock controller with did (" + did + ")");
			return;
		}
		// The audit entry is written before any state change or send, so it exists even when
		// delivery later fails.
		logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession),
				AuditTemplateType.DOCKCONTROLLER_CONFIGURE, dockController.getSerial(),
				configuration.toString());

		// Set before dispatch because the agent callback later acts only while this state is still
		// current.
		setDockControllerTempState(dockController, DockControllerTempState.CONFIGURATION_STARTED);

		LOG.info("Sending Configuration to Dock Controller: " + dockController);
		switch (dockController.getMode()) {
			case OPEN:
				sendUnauthenticatedConfiguration(dockController, configuration);
				break;
			case CONFIGURED:
				sendConfigurationViaAgent(dockController, configuration);
				break;
			// Reached for any mode other than OPEN and CONFIGURED. The temp state has already been
			// set to CONFIGURATION_STARTED and stays that way.
			default:
				throw new Error("Unknown dock controller mode: " + dockController.getMode());
		}
	}

	/**
	 * The audit entry is written in every mode, but the bootstrap is only sent to CONFIGURED
	 * docks; other modes get only a warning.
	 */
	public void sendBasBoostrapConfiguration(String did,
			DockControllerBasConfiguration configuration, AuditSession auditSession) {
		if (httpClient == null) {
			LOG.error("Could not send RTA bootstrap configuration http client not started.");
			return;
		}
		DockControllerController dockController = getDockController(did);
		if (dockController == null) {
			LOG.error("Could not find dock controller with did (" + did + ")");
			return;
		}

		logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession),
				AuditTemplateType.DOCKCONTROLLER_RTA_CONFIGURE, dockController.getSerial(),
				configuration.toString());

		if (dockController.getMode() == DockControllerController.Mode.CONFIGURED) {
			LOG.info("Sending RTA bootstrap Configuration to DockController: " + dockController);
			sendBasBootstrapConfigurationViaAgent(dockController, configuration);
		} else {
			LOG.warn("Cannot send RTA enable command to DockController %s in mode %s",
					dockController, dockController.getMode());
		}
	}

	/**
	 * The dock is passed in directly, so no id lookup takes place. As with the bootstrap, the
	 * disable is audited even when the mode check then blocks sending.
	 */
	public void disableBas(DockControllerController dockController, AuditSession auditSession) {
		if (httpClient == null) {
			LOG.error("Could not disable RTA http client not started.");
			return;
		}

		logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession),
				AuditTemplateType.DOCKCONTROLLER_RTA_DISABLE, dockController.getSerial());

		if (dockController.getMode() == DockControllerController.Mode.CONFIGURED) {
			LOG.info("Sending RTA disable command to DockController: %s", dockController);
			sendBasDisableViaAgent(dockController);
		} else {
			LOG.warn("Cannot send RTA disable command to DockController %s in mode %s",
					dockController, dockController.getMode());
		}
	}

	private void sendUnauthenticatedConfiguration(DockControllerController dockController,
			DockControllerConfiguration configuration) throws IOException {
		try {
			// The address comes from the dock's best known address, with port 8080 and path
			// /configure. A URISyntaxException is caught below and rethrown without calling
			// configurationComplete, so the temp state remains CONFIGURATION_STARTED.
			URI uri = new URI("http", null, dockController.getBestAddress().getHostAddress(),
					CONFIGURATION_PORT, "/configure", null, null);
			String url = uri.toString();
			LOG.info("Sending Configuration to Dock Controller: %s (url %s)", dockController, url);
			// The configuration is serialized by Gson and sent as UTF-8 bytes with a JSON content
			// type.
			String payloadString = new GsonBuilder().create().toJson(configuration);
			byte[] payloadBytes = payloadString.getBytes(StandardCharsets.UTF_8);
			InputStream inputStream = new ByteArrayInputStream(payloadBytes);
			ContentResponse response = httpClient.newRequest(url)
					.body(new InputStreamRequestContent("application/json", inputStream))
					.method(HttpMethod.POST.asString()).send();
			// Only 200 counts as accepted. For example, a 404 raises IOException("status 404"),
			// which the catch below turns into CONFIGURATION_FAILED before rethrowing it.
			if (response.getStatus() == 200) {
				LOG.info("Configuration accepted: " + dockController);
			} else {
				throw new IOException("status " + response.getStatus());
			}
			configurationComplete(dockController, configuration, true);
		} catch (URISyntaxException e) {
			throw new IOException("Invalid dock address", e);
		} catch (IOException | InterruptedException | TimeoutException | ExecutionException e) {
			configurationComplete(dockController, configuration, false);
			// An IOException is rethrown as it is; interrupted, timed-out and execution failures
			// are wrapped in one IOException with a common message.
			if (e instanceof IOException io) {
				throw io;
			} else {
				throw new IOException("Dock controller configuration failed", e);
			}
		}
	}

	/**
	 * Without an agent the attempt fails at once, so the temp state moves from
	 * CONFIGURATION_STARTED to CONFIGURATION_FAILED.
	 */
	private void sendConfigurationViaAgent(DockControllerController dockController,
			DockControllerConfiguration configuration) {
		DockControllerExternalAgentController eac = dockController.getAgent();
		if (eac == null) {
			LOG.error("Cannot send configuration to agent mode device when not connected");
			configurationComplete(dockController, configuration, false);
			return;
		}

		// A null error means success. The result is applied only while the temp state is still
		// CONFIGURATION_STARTED, so a callback arriving after another state change has no effect.
		eac.requestConfiguration(dockController.getDid(), configuration, error -> {
			// ignore late call-back (if dock controller has failed to connect or
			// otherwise given up on configuration)
			if (dockController.getTempState() == DockControllerTempState.CONFIGURATION_STARTED) {
				configurationComplete(dockController, configuration, error == null);
			}
		});
	}

	private void sendBasBootstrapConfigurationViaAgent(DockControllerController dockController,
			DockControllerBasConfiguration configuration) {
		DockControllerExternalAgentController eac = dockController.getAgent();
		if (eac == null) {
			LOG.error("Cannot send RTA bootstrap configuration when not connected");
			return;
		}

		// The callback only logs errors; no temp state is set for RTA bootstrap.
		eac.sendBasBootstrapConfig(dockController.getDid(), configuration, error -> {
			if (error != null) {
				LOG.error("An error occurred sending RTA bootstrap configuration : %s", error);
			}
		});
	}

	private void sendBasDisableViaAgent(DockControllerController dockController) {
		DockControllerExternalAgentController eac = dockController.getAgent();
		if (eac == null) {
			LOG.error("Cannot send RTA configuration when not connected");
			return;
		}
		// Sent without a callback, so the outcome is not tracked here.
		eac.disableBas();
	}

	/**
	 * Builds a single update. Failure records only CONFIGURATION_FAILED. Success also stores the
	 * short id, static network options and agent configuration, and sets RTA enabled, with the
	 * request time set to now, only when a bootstrap configuration is present. The cache is
	 * initialised after the update, so it sees the enabled flag.
	 */
	protected void configurationComplete(DockControllerController dockController,
			DockControllerConfiguration configuration, boolean success) {
		DockControllerStatusUpdate update = new DockControllerStatusUpdate(dockController.getDid());
		update.setTempState(success ? DockControllerTempState.CONFIGURATION_COMPLETE
				: DockControllerTempState.CONFIGURATION_FAILED);
		boolean basEnabled = false;
		if (success) {
			update.setDeviceInfo(configuration.getShortId(), null, null, null, null);
			update.setConfig(null, configuration.getStaticNetworkOptions(),
					configuration.getAgentConfiguration());
			if (configuration.getBasBootstrapConfiguration() != null) {
				update.setBasEnabled(true);
				update.setBasBootstrapRequestTime(DateUtil.getNow());
				basEnabled = true;
			} else {
				update.setBasEnabled(false);
			}
		}
		dockController.update(update, true);
		if (basEnabled) {
			logic.dockControllerLogic().maybeInitBasCache();
		}
	}

	/**
	 * Accepts a null controller, as when the id was unknown, and then only logs.
	 */
	private void restartFailed(DockControllerController dockController, String error) {
		LOG.error("Failed to restart DockController %s - %s", dockController, error);
		if (dockController != null) {
			setDockControllerTempState(dockController, DockControllerTempState.RESTART_FAILED);
		}
	}

	/**
	 * The checks run before auditing, so a rejected restart is not audited. RESTARTING is set
	 * before sending. A null or empty error in the callback is treated as success and only logged;
	 * RESTARTING is not cleared here.
	 */
	public void restartDockController(String did, AuditSession auditSession) {
		DockControllerController dockController = getDockController(did);
		if (dockController == null || !dockController.isReadyForManagementAction()) {
			// FIXME: post error back to UI
			restartFailed(dockController, "not in ready state");
			return;
		}
		DockControllerExternalAgentController agent = dockController.getAgent();
		if (agent == null) {
			restartFailed(dockController, "no agent connection");
			return;
		}
		logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession),
				AuditTemplateType.DOCKCONTROLLER_RESTART, dockController.getSerial());
		setDockControllerTempState(dockController, DockControllerTempState.RESTARTING);
		agent.restart(did, (did1, error) -> {
			if (!StringUtil.isEmpty(error)) {
				restartFailed(dockController, error);
			} else {
				LOG.info("restart command sent");
			}
		});
	}

	/**
	 * Unlike restart, failures here are thrown as IOException to the caller, no audit entry is
	 * written and no temp state is set.
	 */
	public void uploadDockControllerLogs(String did, String uploadUrl,
			ExternalAgentCommandListener listener) throws IOException {
		DockControllerController dockController = getDockController(did);
		if (dockController == null || !dockController.isReadyForManagementAction()) {
			throw new IOException("not in ready state");
		}
		DockControllerExternalAgentController agent = dockController.getAgent();
		if (agent == null) {
			throw new IOException("no agent connection");
		}
		agent.uploadLogs(did, uploadUrl, listener);
	}

	/**
	 * Builds an update that carries only the temp state and applies it with the same true flag as
	 * other local updates.
	 */
	private void setDockControllerTempState(DockControllerController dockController,
			DockControllerTempState state) {
		DockControllerStatusUpdate update = new DockControllerStatusUpdate(dockController.getDid());
		update.setTempState(state);
		dockController.update(update, true);
	}

	/**
	 * Passes the state to clear to the update, in contrast to set, which replaces the state
	 * outright.
	 */
	private void clearDockControllerTempState(DockControllerController dockController,
			DockControllerTempState state) {
		DockControllerStatusUpdate update = new DockControllerStatusUpdate(dockController.getDid());
		update.clearTempState(state);
		dockController.update(update, true);
	}

	/**
	 * The logic parameter is what startUpgrading uses. An unknown id, a dock that is not ready and
	 * a dock without an agent all raise DeviceNotReady. The pending entry is recorded after the
	 * request is issued, and a later request for the same id replaces the earlier image id.
	 */
	public void requestUpgrade(String did, Logic logic, DeviceImageFile image,
			AuditSession auditSession) throws DockControllerUpgradeError.DockControllerUpgradeException {
		DockControllerController dockController = getDockController(did);
		if (dockController == null || !dockController.isReadyForManagementAction()) {
			throw new DockControllerUpgradeError.DockControllerUpgradeException(
					DockControllerUpgradeError.DeviceNotReady);
		}

		String imageId = image.getId();
		DockControllerExternalAgentController agent = dockController.getAgent();
		if (agent == null) {
			throw new DockControllerUpgradeError.DockControllerUpgradeException(
					DockControllerUpgradeError.DeviceNotReady);
		}
		startUpgrading(did, logic, image, auditSession, dockController, agent);
		synchronized (pendingUpgrades) {
			pendingUpgrades.put(did, imageId);
		}
	}

	private void startUpgrading(String did, Logic logic, DeviceImageFile image,
			AuditSession auditSession, DockControllerController dockController,
			DockControllerExternalAgentController agent) {
		// UPGRADING is set before the agent request. The auto-upgrade evaluation gets the image's
		// bare software version and true.
		setDockControllerTempState(dockController, DockControllerTempState.UPGRADING);
		// users started the upgrade, cancel any postponed
		dockController.evaluateAutoUpgradeStatus(
				DeviceImageLogic.getBareSoftwareVersionFor(image.getVersion()), true);
		logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
				AuditTemplateType.DEVICE_UPGRADE_DOCK_CONTROLLER, dockController,
				image.getAuditLogDescription());
		// The callback looks up the dock again by the id it receives. It clears UPGRADING for any
		// error other than AnotherUpgradeInProgress, and leaves it set for that one.
		agent.requestFirmwareUpdate(did, image, (id, error) -> {
			DockControllerController dc = getDockController(id);
			if (dc != null
					&& !error.equals(DockControllerUpgradeError.AnotherUpgradeInProgress)) {
				clearDockControllerTempState(dc, DockControllerTempState.UPGRADING);
			}
		});
	}

	/**
	 * Removes the pending entry whatever the outcome, so only the first status update after a
	 * request is judged, and the result is only logged. For example, a request for image "A"
	 * followed by an update with imgUuid "A" logs completion; an update with imgUuid "B" or none
	 * logs failure.
	 */
	private void checkUpgradeComplete(DockControllerStatusUpdate dockController) {
		String did = dockController.did;
		String upgradeImageId;
		synchronized (pendingUpgrades) {
			upgradeImageId = pendingUpgrades.remove(did);
		}
		if (upgradeImageId == null) {
			return;// this dock controller does not have a record of a pending upgrade
		}
		String runningImageId = dockController.imgUuid; // the update includes the new image id if the
														// upgrade was successful
		if (upgradeImageId.equals(runningImageId)) {
			LOG.info("DockController upgrade complete: did=%s, image=%s", did, upgradeImageId);
		} else {
			LOG.info("DockController upgrade failed: did=%s, upgradeImage=%s, runningImage=%s",
					did, upgradeImageId, runningImageId);
		}
	}

	/**
	 * Searches the agents of all docks under the registry lock and returns the first non-null
	 * slice. If none matches, it logs and returns null.
	 */
	public DeviceImageFile.DeviceImageFileSlice getUpgradeImage(String imageId) {
		synchronized (dockControllers) {
			for (DockControllerController dockController : dockControllers.values()) {
				DockControllerExternalAgentController agent = dockController.getAgent();
				if (agent != null) {
					DeviceImageFile.DeviceImageFileSlice image = agent.getUpgradeImage(imageId);
					if (image != null) {
						return image;
					}
				}
			}
		}
		LOG.error("Upgrade image not found: %s", imageId);
		return null;
	}

	/**
	 * An update for an unknown id is dropped without logging.
	 */
	public void updateDeviceList(String did, List<DeviceController> controllers) {
		DockControllerController dockController = getDockController(did);
		if (dockController == null) {
			return;
		}
		dockController.updateDeviceList(controllers);
	}

	public void bandwidthRuleUpdated(VdsSiteBandwidthRule rule, AuditSession auditSession) {
		// One timestamp is taken for all docks, so each evaluates the rule against the same
		// moment.
		long now = System.currentTimeMillis();
		for (DockControllerController dc : snapshotDockControllers()) {
			dc.bandwidthRuleUpdated(rule, now, auditSession);
		}
	}

	/**
	 * Passes false and a shared timestamp to each dock, using a snapshot so no lock is held.
	 */
	public void reapplyRateLimitsIfChanged() {
		long now = System.currentTimeMillis();
		snapshotDockControllers().forEach(dc -> dc.applyRateLimit(false, now));
	}

	/**
	 * Same copy as getDockControllers, kept private for internal iteration outside the lock.
	 */
	private Collection<DockControllerController> snapshotDockControllers() {
		synchronized (dockControllers) {
			return new ArrayList<>(dockControllers.values());
		}
	}

	/**
	 * Passes a null version with true, so each dock re-evaluates without a specific image.
	 */
	public void reevaluateAutoUpgrade() {
		getDockControllers().forEach(
				dockControllerController -> dockControllerController.evaluateAutoUpgradeStatus(null, true));
	}

	/**
	 * Update RTA status if enabled/disabled
	 */
	public void updateDockControllerBasStatus(DockControllerController dockController) {
		if (httpClient == null) {
			LOG.error("Could not update dock controller RTA status http client not started.");
			return;
		}

		// If RTA enabled and the bootstrap request has not expired, send bootstrap command,
		// or (re)send request to disable RTA if the flag is set

		DockController dc = dockController.getDockController();
		// The bootstrap path needs three things: RTA is enabled, a bootstrap request time is
		// recorded, and the dock reports that the request has not expired.
		if (dc.getBasEnabled() && dc.getBasBootstrapRequestTime() != null
				&& !dockController.bootstrapRequestExpired()) {
			String bootstrapPrefix = logic.deviceLogic().getBootstrapPrefix(dc.getDid());
			List<ApiKey> keys;
			// API keys are looked up by the device's bootstrap prefix in a read-only context that
			// closes before the key is used.
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
				keys = ctxt.db.apiKeys.findByPrefix(bootstrapPrefix);
			}
			ApiKey apiKey = null;
			// The first key found is used. Finding more than one is logged as an error but does
			// not stop the bootstrap.
			if (!keys.isEmpty()) {
				apiKey = keys.get(0);
			}
			if (keys.size() > 1) {
				LOG.error("More than 1 RTA bootstrap key found for %s", dockController.getDid());
			}
			// The key must carry an expiry time and must not have expired; a key with no expiry is
			// not sent.
			if (apiKey != null && apiKey.getExpiryTimeStamp() != null && !apiKey.hasExpired()) {
				DockControllerBasConfiguration configuration =
						new DockControllerBasConfiguration();
				configuration.setApiKey(apiKey.getKey());
				configuration.setApiSecret(apiKey.getSecret());
				configuration.setRtaVersion(logic.getInitSettings().getVideoManagerVersion());
				configuration.setMinSupportedDCVersion(
						logic.getInitSettings().getMinDCVersionSupportedByRta());
				// Goes through the public method, so the send is audited as SYSTEM and still
				// requires CONFIGURED mode.
				sendBasBoostrapConfiguration(dockController.getDid(), configuration,
						AuditSession.SYSTEM);
			}
		}
		// Checked independently of the bootstrap branch, so a dock with both a disable request
		// time and a valid bootstrap receives both messages on each call.
		if (dc.getBasDisableRequestTime() != null) {
			sendBasDisableViaAgent(dockController);
		}
		// Settings are built fresh from the current global settings and then completed by
		// dock-controller logic before sending.
		DockControllerSettingsAdto adto =
				new DockControllerSettingsAdto(logic.getSettings().get(), false);
		logic.dockControllerLogic().populateDockControllerSettings(adto);
		updateSettingsViaAgent(dockController, adto);
	}

	private void updateSettingsViaAgent(DockControllerController dockController,
			DockControllerSettingsAdto settings) {
		// Open-mode and disconnected docks are skipped, and so is a dock with no agent below.
		if (!dockController.isConnected()
				|| dockController.getMode() != DockControllerController.Mode.CONFIGURED) {
			// Ignore not connected or open dock controller devices.
			return;
		}
		DockControllerExternalAgentController eac = dockController.getAgent();
		if (eac != null) {
			eac.sendDockControllerSettings(settings);
		}
	}

	/**
	 * Send settings to dock controller
	 */
	public void updateDockControllerSettings(DockControllerSettingsAdto settings) {
		// Needs the HTTP client even though delivery goes only through agents.
		if (httpClient == null) {
			LOG.error("Could not update dock controller settings http client not started.");
			return;
		}

		for (DockControllerController dc : snapshotDockControllers()) {
			updateSettingsViaAgent(dc, settings);
		}
	}

	/**
	 * Send RFID config to dock controllers
	 */
	public void updateRfidSettings(RfidReaderConfigAdto config) {
		// Unlike the settings path, this does not check the HTTP client. It sends to every
		// connected CONFIGURED dock that has an agent.
		snapshotDockControllers().stream()
				.filter(dock -> dock.isConnected()
						&& dock.getMode() == DockControllerController.Mode.CONFIGURED)
				.forEach(dock -> {
					DockControllerExternalAgentController eac = dock.getAgent();
					if (eac != null) {
						eac.setRfidConfig(config);
					}
				});
	}

	/**
	 * Counts every registered entry with RTA enabled, including disconnected docks and entries
	 * created from other sites' metadata.
	 */
	public long getRtaDeviceCount() {
		return snapshotDockControllers().stream()
				.filter(DockControllerController::getBasEnabled)
				.count();
	}

	/**
	 * Delegates with no client security information.
	 */
	public void updateDockStatus(ExternalAgentDockAdto dockStatus) {
		updateDockStatus(dockStatus,  null);
	}

	public void updateDockStatus(ExternalAgentDockAdto dockStatus,
			ClientSecurityInfo clientSecurityInfo) {
		// Unknown ids are logged and ignored rather than registered, unlike
		// createOrUpdateDockController.
		DockControllerController dcc = getDockController(dockStatus.did);
		if (dcc == null) {
			LOG.warn("Received status update for unregistered dock %s", dockStatus.did);
			return;
		}
		dcc.updateDockStatus(dockStatus, clientSecurityInfo);
	}
}
