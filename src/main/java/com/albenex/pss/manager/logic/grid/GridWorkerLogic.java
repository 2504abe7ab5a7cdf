package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.logic.grid.dto.ConvertToMasterMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToMasterRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToMasterVerifyMsg;
import com.albenex.pss.manager.logic.grid.dto.CheckFileSpacesRespMsg;
import com.albenex.pss.manager.logic.grid.dto.CheckMasterGridWebUriResp;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.SimpleGridReqMsg;
import com.albenex.pss.manager.logic.grid.dto.VideoAddedMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerAcceptMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerBehaviourConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerHelloMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerKeepAliveMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerLicenceState;
import com.albenex.pss.manager.logic.grid.dto.WorkerReadyMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerStartUpErrorMsg;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.GridWorkerHardwareAccelerationConfig;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * The grid logic of a worker node. At start the worker connects to the active core (trying the
 * core addresses it last heard of, else the configured core host), says hello and waits for the
 * core's accept, which brings the database and other settings it runs with. A core that is not
 * active answers with the active core's address, which is tried next. Once accepted, the helpers
 * that do the worker's part of the grid protocol (keys, media lookups, downloads, exports, locks,
 * job updates) are bound to the socket. If the accepted socket closes, the service restarts.
 *
 * The core addresses are kept one per line in grid-core-addresses.txt in the local config
 * directory; a configured core host without a scheme is reached as ws://host:gridWebsocketPort/;
 * the worker's roles (codec servers, export and import runners) are read from its own grid worker
 * record once the database is open; a change of the worker's active flag restarts the service,
 * which decides its services at start.
 */
public class GridWorkerLogic {
	private static final Log LOG = Log.makeLog();

	static final String CORE_ADDRESSES_FILENAME = "grid-core-addresses.txt";

	/** How long one connection attempt waits for the core's accept. */
	private static final long ACCEPT_TIMEOUT_MS = 30_000;

	/** The pause before the core addresses are tried again. */
	private static final long RETRY_DELAY_MS = 5_000;

	private final Logic logic;
	private final GridLogic gridLogic;
	private final ScheduledExecutorService executor;
	private final InitSettings initSettings;

	private final Object connectMutex = new Object();
	private WebSocketClient webClient;
	private GridWorkerWebSocket socket;
	private WorkerAcceptMsg acceptMsg;
	private String redirectAddress;
	private volatile boolean shuttingDown;

	private WorkerConfig workerConfig;
	private WorkerBehaviourConfig behaviour;
	private WorkerLicenceState initialLicenceState;
	private GridWorker workerRecord;

	private WorkerKeyEncryptor keyEncryptor;
	private WorkerMediaResourceStore mediaResourceStore;
	private WorkerMediaCookieSetupManager mediaCookieSetupManager;
	private WorkerDownloadRequestRegistry downloadRequestRegistry;
	private WorkerExportJobUpdater exportJobUpdater;
	private WorkerTranscriptJobUpdater transcriptJobUpdater;
	private WorkerClipExportTrackingStatusUpdater clipExportTrackingStatusUpdater;
	private WorkerFileLocker fileLocker;
	private WorkerDeviceLocker deviceLocker;
	private WorkerExportRunnerManager exportRunnerManager;
	private WorkerImportRunnerManager importRunnerManager;

	GridWorkerLogic(Logic logic, GridLogic gridLogic, ScheduledExecutorService executor) {
		this.logic = logic;
		this.gridLogic = gridLogic;
		this.executor = executor;
		this.initSettings = logic.getInitSettings();
	}

	// ---- connection

	/**
	 * Connects to the active core and returns once it has accepted this worker; until then the
	 * core addresses are tried again and again.
	 */
	void initialise() throws Exception {
		ReplicatableVersionNumber.setWorkerMode();
		webClient = new WebSocketClient();
		webClient.setMaxBinaryMessageSize(16 * 1000 * 1000);
		webClient.start();
		while (!shuttingDown) {
			List<String> addresses = getCoreAddresses();
			if (addresses.isEmpty()) {
				throw new IOException("No grid core address is configured for this worker");
			}
			for (int i = 0; i < addresses.size() && !shuttingDown; i++) {
				String address = addresses.get(i);
				if (connect(address)) {
					return;
				}
				if (redirectAddress != null) {
					String next = redirectAddress;
					redirectAddress = null;
					LOG.info("Core %s is not active; the active core is %s", address, next);
					if (connect(next)) {
						return;
					}
				}
			}
			LOG.warn("Could not connect to a grid core; trying again in %s ms", RETRY_DELAY_MS);
			Thread.sleep(RETRY_DELAY_MS);
		}
		throw new IOException("Shut down while connecting to the grid core");
	}

	/** One attempt: true when the core at the address accepted this worker. */
	private boolean connect(String wsAddress) throws InterruptedException {
		GridWorkerWebSocket attempt = new GridWorkerWebSocket(logic, gridLogic, this, wsAddress, this::accepted, this::socketClosed);
		synchronized (connectMutex) {
			acceptMsg = null;
			socket = attempt;
		}
		try {
			URI uri = new URI(wsAddress).resolve("/grid/comms");
			LOG.info("Connecting to grid core %s", uri);
			webClient.connect(attempt, uri, GridLogic.makeWebsocketUpgradeRequest(initSettings.getGridWebsocketPassword()));
		} catch (Exception e) {
			LOG.warn("Cannot connect to grid core %s: %s", wsAddress, e.getMessage());
			return false;
		}
		synchronized (connectMutex) {
			long until = System.currentTimeMillis() + ACCEPT_TIMEOUT_MS;
			while (acceptMsg == null && socket == attempt && !attempt.hasError() && redirectAddress == null) {
				long togo = until - System.currentTimeMillis();
				if (togo <= 0) {
					break;
				}
				connectMutex.wait(togo);
			}
			if (acceptMsg != null && acceptMsg.success && socket == attempt) {
				return true;
			}
			socket = null;
		}
		if (attempt.session != null) {
			attempt.session.close();
		}
		return false;
	}

	private void accepted(GridWorkerWebSocket acceptedSocket, WorkerAcceptMsg msg) {
		synchronized (connectMutex) {
			if (acceptedSocket != socket || msg == null) {
				return;
			}
			if (!msg.success) {
				redirectAddress = msg.activeWsAddress;
				connectMutex.notifyAll();
				return;
			}
			workerConfig = msg.config;
			behaviour = msg.behaviour;
			initialLicenceState = msg.licence;
			ReplicatableVersionNumber.setAllocationBaseFromCore(msg.rvnAllocateNumberBase);
			bindHelpers(acceptedSocket);
			acceptMsg = msg;
			connectMutex.notifyAll();
		}
		LOG.info("Accepted by grid core %s as %s", acceptedSocket.wsAddress, behaviour);
		List<String> addresses = msg.coreConnectAddresses != null ? msg.coreConnectAddresses : msg.masterConnectAddresses;
		if (addresses != null) {
			try {
				updateCoreConnectWsAddresses(addresses);
			} catch (IOException e) {
				LOG.error(e, "Failed to store the grid core addresses");
			}
		}
		if (behaviour != null && !behaviour.active) {
			acceptedSocket.setInactive();
		}
	}

	void bindHelpers(GridWorkerWebSocket s) {
		keyEncryptor = new WorkerKeyEncryptor(s);
		mediaResourceStore = new WorkerMediaResourceStore(s);
		mediaCookieSetupManager = new WorkerMediaCookieSetupManager(s);
		downloadRequestRegistry = new WorkerDownloadRequestRegistry(logic, s, executor);
		exportJobUpdater = new WorkerExportJobUpdater(s);
		transcriptJobUpdater = new WorkerTranscriptJobUpdater(s);
		clipExportTrackingStatusUpdater = new WorkerClipExportTrackingStatusUpdater(s);
		fileLocker = new WorkerFileLocker(s);
		deviceLocker = new WorkerDeviceLocker(s);
	}

	private void socketClosed(GridConnectToCoreSocket closedSocket, boolean error, String message) {
		boolean wasAccepted;
		synchronized (connectMutex) {
			wasAccepted = closedSocket == socket && acceptMsg != null && acceptMsg.success;
			connectMutex.notifyAll();
		}
		if (mediaResourceStore != null && closedSocket == socket) {
			mediaResourceStore.abortAll();
		}
		if (wasAccepted && !shuttingDown) {
			LOG.warn("Connection to the grid core has closed%s; restarting", error ? " with an error: " + message : "");
			logic.restart();
		}
	}

	/** The core addresses this worker last heard of, else the configured core host. */
	private List<String> getCoreAddresses() throws IOException {
		List<String> addresses = new ArrayList<>();
		File file = new File(OsUtil.getNonRedirectedAppConfigDir(), CORE_ADDRESSES_FILENAME);
		if (file.exists()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (!StringUtil.isEmpty(line.trim())) {
					addresses.add(line.trim());
				}
			}
		}
		String configured = initSettings.getGridWorkerConnectAddress();
		if (!StringUtil.isEmpty(configured)) {
			String address = configured.contains("://") ? configured : String.format("ws://%s:%s/", configured, initSettings.getGridWebsocketPort());
			if (!addresses.contains(address)) {
				addresses.add(address);
			}
		}
		return addresses;
	}

	/** Keeps the addresses of the cores, which the core sends when they change. */
	void updateCoreConnectWsAddresses(List<String> wsAddresses) throws IOException {
		if (wsAddresses == null || wsAddresses.isEmpty()) {
			return;
		}
		String text = String.join("\n", wsAddresses) + "\n";
		IoUtil.writeFile(text.getBytes(StandardCharsets.UTF_8), new File(OsUtil.getNonRedirectedAppConfigDir(), CORE_ADDRESSES_FILENAME));
	}

	WorkerHelloMsg getWorkerHelloMessage(String wsAddress) {
		WorkerHelloMsg msg = new WorkerHelloMsg();
		msg.hostname = gridLogic.getNodeName();
		msg.coreWsAddress = wsAddress;
		msg.masterWsAddress = wsAddress;
		msg.version = Version.getVdsReportedVersion();
		return msg;
	}

	WorkerKeepAliveMsg getWorkerKeepAliveMessage() {
		WorkerKeepAliveMsg msg = new WorkerKeepAliveMsg();
		if (logic.getLiveStatsTracker() != null && logic.getLiveStatsTracker().isEnabled()) {
			msg.liveStats = logic.getLiveStatsTracker().buildWorkerReport();
		}
		msg.rvalloc = ReplicatableVersionNumber.currentAllocationInfo();
		return msg;
	}

	/** The core changed how this worker is to behave. */
	void reconfigured(WorkerBehaviourConfig newBehaviour) {
		if (newBehaviour == null) {
			return;
		}
		boolean activeChanged = behaviour != null && behaviour.active != newBehaviour.active;
		behaviour = newBehaviour;
		workerRecord = null;
		if (activeChanged) {
			LOG.info("Worker is now %s; restarting", newBehaviour.active ? "active" : "inactive");
			logic.restart();
		}
	}

	// ---- start up and shut down

	/** The worker's services have started: the export and import runners are set up and the core told. */
	void startupComplete() {
		GridWorker record = getWorkerRecord();
		if (record != null && record.isExport() && behaviour != null && behaviour.active) {
			exportRunnerManager = new WorkerExportRunnerManager(logic, socket, record.getExportRunners());
		}
		if (record != null && record.isImporter() && behaviour != null && behaviour.active) {
			importRunnerManager = new WorkerImportRunnerManager(logic, socket, record.getImportProbeRunners(), record.getImportPipeRunners());
		}
		socket.sendJson(GridMessageType.WORKER_READY, new WorkerReadyMsg());
	}

	void notifyStartUpError(String message) {
		if (socket != null) {
			socket.sendJson(GridMessageType.STARTUP_ERROR, new WorkerStartUpErrorMsg(message));
		}
	}

	void shuttingDown(boolean restarting) {
		shuttingDown = true;
		if (socket != null && acceptMsg != null) {
			socket.sendJson(GridMessageType.WORKER_GOING, null);
		}
		if (exportRunnerManager != null) {
			exportRunnerManager.shutdown();
		}
		if (importRunnerManager != null) {
			importRunnerManager.shutdown();
		}
	}

	void shutdown() {
		shuttingDown = true;
		if (socket != null && socket.session != null) {
			socket.session.close();
		}
		if (webClient != null) {
			try {
				webClient.stop();
			} catch (Exception e) {
				LOG.error(e, "Error stopping the grid client");
			}
		}
	}

	// ---- the worker's record and roles

	/** This worker's grid record (by name), once the database is open; null before or when missing. */
	private GridWorker getWorkerRecord() {
		if (workerRecord == null) {
			String name = behaviour != null && behaviour.workerName != null ? behaviour.workerName : gridLogic.getNodeName();
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
				for (GridWorker worker : ctxt.db.gridWorker.findAll()) {
					if (StringUtil.areEqual(worker.getName(), name)) {
						workerRecord = worker;
					}
				}
			} catch (RuntimeException e) {
				LOG.warn("Cannot read the grid record of worker %s yet: %s", name, e.getMessage());
			}
		}
		return workerRecord;
	}

	int getCodecServerCount() {
		GridWorker record = getWorkerRecord();
		return record != null && record.isMedia() ? record.getCodecServers() : 0;
	}

	int getExportRunnerCount() {
		GridWorker record = getWorkerRecord();
		return record != null && record.isExport() ? record.getExportRunners() : 0;
	}

	boolean hasImportRunners() {
		GridWorker record = getWorkerRecord();
		return record != null && record.isImporter() && record.getImportProbeRunners() + record.getImportPipeRunners() > 0;
	}

	boolean isExportHardwareAccelerateConfigured() {
		GridWorker record = getWorkerRecord();
		return record != null && record.getExportHardwareAcceleration() != null
				&& record.getExportHardwareAcceleration() != GridWorkerHardwareAccelerationConfig.DISABLED;
	}

	WorkerConfig getWorkerConfig() {
		return workerConfig;
	}

	WorkerLicenceState getInitialLicenceState() {
		return initialLicenceState;
	}

	// ---- helpers bound to the socket

	WorkerKeyEncryptor getKeyEncryptor() {
		return keyEncryptor;
	}

	WorkerMediaResourceStore getWorkerMediaResourceStore() {
		return mediaResourceStore;
	}

	WorkerMediaCookieSetupManager getWorkerMediaCookieSetupManager() {
		return mediaCookieSetupManager;
	}

	WorkerDownloadRequestRegistry getWorkerDownloadRequestRegistry() {
		return downloadRequestRegistry;
	}

	WorkerExportRunnerManager getWorkerExportRunnerManager() {
		return exportRunnerManager;
	}

	WorkerImportRunnerManager getWorkerImportRunnerManager() {
		return importRunnerManager;
	}

	WorkerFileLocker getWorkerFileLocker() {
		return fileLocker;
	}

	WorkerDeviceLocker getWorkerDeviceLocker() {
		return deviceLocker;
	}

	WorkerExportJobUpdater getWorkerExportJobUpdater() {
		return exportJobUpdater;
	}

	WorkerTranscriptJobUpdater getWorkerTranscriptJobUpdater() {
		return transcriptJobUpdater;
	}

	WorkerClipExportTrackingStatusUpdater getWorkerClipExportTrackingStatusUpdater() {
		return clipExportTrackingStatusUpdater;
	}

	void updateTranscriptJobOnCore(TranscriptJob job) {
		transcriptJobUpdater.updateTranscriptJobOnCore(job);
	}

	void updateExportJobOnCore(ExportJob job) {
		exportJobUpdater.updateExportJobOnCore(job);
	}

	void updateClipExportTrackingStatusOnCore(ExportJob job, Long clipId, TrackedExportStatus status) {
		clipExportTrackingStatusUpdater.updateClipExportTrackingStatusOnCore(job, clipId, status);
	}

	void notifyNewVideoFile(VideoFile videoFile) {
		socket.sendJson(GridMessageType.VIDEO_ADDED, new VideoAddedMsg(videoFile.getId()));
	}

	// ---- checks asked for by the core

	/** Checks every active file space and tells the core which this worker cannot use. */
	void checkAllFileSpaces(SimpleGridReqMsg req) {
		executor.execute(() -> {
			CheckFileSpacesRespMsg resp = new CheckFileSpacesRespMsg();
			resp.id = req.id;
			try {
				List<FileSpace> fileSpaces;
				try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
					fileSpaces = ctxt.db.fileSpaces.findAll();
				}
				for (FileSpace fileSpace : fileSpaces) {
					if (!fileSpace.isActive()) {
						continue;
					}
					FileSpaceValidationResult result = logic.fileStorageLogic().checkExistingFileSpace(fileSpace);
					if (result.getValidationResult() != null && result.getValidationResult().isFail()) {
						FileSpaceAdto adto = new FileSpaceAdto();
						adto.id = fileSpace.getId();
						adto.name = fileSpace.getName();
						adto.path = fileSpace.getPath();
						adto.category = fileSpace.getCategory();
						adto.statusDetail = result.getValidationResult().getResultMessage();
						resp.brokenFileSpaces.add(adto);
					}
				}
			} catch (RuntimeException e) {
				LOG.error(e, "File space check failed");
				return;
			}
			socket.sendJson(GridMessageType.CHECK_FILE_SPACES_RESP, resp);
		});
	}

	/** Reads the core's verify-upload address and tells the core what it answered (null on failure). */
	void checkCoreGridWebUri(SimpleGridReqMsg req) {
		String coreUri = workerConfig == null ? null : workerConfig.coreGridWebUri;
		CheckMasterGridWebUriResp resp = new CheckMasterGridWebUriResp();
		resp.id = req.id;
		if (StringUtil.isEmpty(coreUri)) {
			socket.sendJson(GridMessageType.CHECK_CORE_GRID_WEB_URI_RESP, resp);
			return;
		}
		String url = (coreUri.endsWith("/") ? coreUri : coreUri + "/") + GridWorkerController.UPLOAD_PATH + "verify-upload";
		HttpUtil.getContentAsString(url, 256, 3, TimeUnit.SECONDS, response -> {
			resp.result = response;
			socket.sendJson(GridMessageType.CHECK_CORE_GRID_WEB_URI_RESP, resp);
		});
	}

	// ---- conversion to a core

	/**
	 * The core wrote a test file into the config directory this worker is to use as a core; the
	 * worker answers whether it can read it (with the same text) and write there.
	 */
	void verifyCanConvertToCore(ConvertToMasterVerifyMsg verifyMsg) {
		ConvertToMasterRespMsg resp = new ConvertToMasterRespMsg();
		resp.primary = verifyMsg.primary;
		GridWorker record = getWorkerRecord();
		resp.workerId = record == null || record.getId() == null ? 0 : record.getId();
		resp.type = checkConfigPath(verifyMsg);
		socket.sendJson(GridMessageType.CONVERT_TO_CORE_VERIFY_RESP, resp);
	}

	private ConvertToMasterRespMsg.ConvertToMasterRespType checkConfigPath(ConvertToMasterVerifyMsg verifyMsg) {
		File dir = StringUtil.isEmpty(verifyMsg.configPath) ? null : new File(verifyMsg.configPath);
		if (dir == null || !dir.isDirectory()) {
			return ConvertToMasterRespMsg.ConvertToMasterRespType.PATH_UNREACHABLE;
		}
		File testFile = new File(dir, GridWorkerController.CONVERT_TEST_FILENAME);
		if (!testFile.exists()) {
			return ConvertToMasterRespMsg.ConvertToMasterRespType.NO_CONFIG_FILE;
		}
		String text;
		try {
			text = new String(Files.readAllBytes(testFile.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return ConvertToMasterRespMsg.ConvertToMasterRespType.READ_FAILED;
		}
		if (!StringUtil.areEqual(text, verifyMsg.randomSequence)) {
			return ConvertToMasterRespMsg.ConvertToMasterRespType.TEST_FILE_MISMATCH;
		}
		try {
			File probe = File.createTempFile("grid-convert", ".tmp", dir);
			IoUtil.deleteFile(probe);
		} catch (IOException e) {
			return ConvertToMasterRespMsg.ConvertToMasterRespType.WRITE_FAILED;
		}
		return ConvertToMasterRespMsg.ConvertToMasterRespType.SUCCESS;
	}

	/**
	 * Turns this worker into a core: its configuration is redirected to the shared config
	 * directory, the core's id and role are written to the core properties file, the node type
	 * becomes CORE, and the service restarts.
	 */
	void convertLocalWorkerToCore(ConvertToMasterMsg convertMsg) throws IOException {
		LOG.info("Converting this worker to a grid core with id %s", convertMsg.masterId);
		File localConfigDir = OsUtil.getNonRedirectedAppConfigDir();
		IoUtil.writeFile(convertMsg.configPath.getBytes(StandardCharsets.UTF_8), new File(localConfigDir, "redirect.txt"));
		OsUtil.clearCachedAppConfigDir();
		gridLogic.writeCoreSettingsFile(convertMsg.masterId, convertMsg.primary);
		Map<String, String> updates = new HashMap<>();
		updates.put("grid.nodeType", GridNodeType.CORE.name());
		initSettings.updateSettings(updates, new ArrayList<>());
		IoUtil.deleteFile(new File(localConfigDir, CORE_ADDRESSES_FILENAME));
		logic.restart();
	}
}
