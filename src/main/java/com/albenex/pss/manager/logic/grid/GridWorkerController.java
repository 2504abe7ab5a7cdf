/*
 * Keeps the active core's record and state of one connected worker or boundary service, and
 * answers each request that comes in over that worker's socket. Replies go back through the same
 * socket, carrying the request's message id. The constructor finds the record by host name and
 * checks the version. accept then creates or refreshes the record, decides whether the worker is
 * active, and sends the accept. ready moves the state on and registers the media listener and the
 * remote export runners. release runs only once and undoes what the worker held. Pending requests
 * sit in concurrent maps keyed by ids, so an answer nobody is waiting for is dropped.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.logic.certificates.BaseKeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.export.ExportJobCategory;
import com.albenex.pss.manager.logic.export.ExportJobRunProgressListener;
import com.albenex.pss.manager.logic.export.ExportJobRunner;
import com.albenex.pss.manager.logic.device.DeviceStatusControlLock;
import com.albenex.pss.manager.logic.device.DeviceStatusControlLockListener;
import com.albenex.pss.manager.logic.device.DeviceStatusControlLockState;
import com.albenex.pss.manager.logic.filestore.FileLockCoreHolder;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.grid.dto.CheckFileSpacesRespMsg;
import com.albenex.pss.manager.logic.grid.dto.CheckMasterGridWebUriResp;
import com.albenex.pss.manager.logic.grid.dto.ConfigChangeMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToMasterMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToMasterRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToMasterVerifyMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadEventMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadFindOrRegisterMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadFindOrRegisterRespMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadPauseReqMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadResumeReqMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadStopReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ExportMsg;
import com.albenex.pss.manager.logic.grid.dto.DeviceLockMsg;
import com.albenex.pss.manager.logic.grid.dto.FileLockReqMsg;
import com.albenex.pss.manager.logic.grid.dto.FileLockRespMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.ImportResultMsg;
import com.albenex.pss.manager.logic.grid.dto.ImportTaskMsg;
import com.albenex.pss.manager.logic.grid.dto.MasterListUpdateMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaQueryMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaQueryRespMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaSessionCookieSetupReqMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaSessionCookieSetupRespMsg;
import com.albenex.pss.manager.logic.grid.dto.NewScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.NewScrambleKeyRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataRespMsg;
import com.albenex.pss.manager.logic.grid.dto.SimpleGridReqMsg;
import com.albenex.pss.manager.logic.grid.dto.TranscriptJobUpdateReqMsg;
import com.albenex.pss.manager.logic.grid.dto.TranscriptJobUpdateRespMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateClipExportStatusReqMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateClipExportStatusRespMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateExportJobReq;
import com.albenex.pss.manager.logic.grid.dto.UpdateExportJobResp;
import com.albenex.pss.manager.logic.grid.dto.WorkerBehaviourConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerHelloMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerReadyMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerStatusMsg;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PipeController;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.webserver.api.MediaSource;
import com.albenex.pss.mediaserver.MediaSessionListener;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The active core's view of one connected worker (or boundary service): its database record,
 * its state, and the core's side of every request the worker makes over its socket (file locks,
 * downloads, exports, media queries, key scrambling, job updates).
 *
 * A worker is known by its host name (the record's name); a boundary service has no record; the
 * export runners of a worker are registered with the core's export scheduler when the worker
 * reports ready, one per configured export runner; release(reason, requeue) hands the worker's
 * running exports back to the scheduler when requeue is set.
 */
public class GridWorkerController {
	private static final Log LOG = Log.makeLog();

	/** How long a conversion-to-core check waits for the worker's answer. */
	private static final long CONVERT_VERIFY_TIMEOUT_MS = 30_000;

	/** Name of the test file a worker must find in the config directory before it converts. */
	static final String CONVERT_TEST_FILENAME = "grid-convert-test.txt";

	/** Path of the upload servlet's agent uploads below a server's web address. */
	static final String UPLOAD_PATH = "api-upload/agent-async/";

	private final WorkerHelloMsg helloMsg;
	private final Logic logic;
	private final GridLogic gridLogic;
	private final GridActiveCoreLogic activeCoreLogic;
	private final ScheduledExecutorService executor;
	private final GridCoreWebSocket socket;
	private final boolean boundaryService;

	/**
	 * Guards state and released across ready, release, shuttingDown, setError and setWorkerStatus.
	 * The entity, active and error fields are written outside it.
	 */
	private final Object stateMutex = new Object();
	private GridWorker entity;
	/**
	 * Starts as CONNECTED. The constructor may set WRONG_VERSION and accept may set NOT_LICENSED.
	 * ready and setWorkerStatus move it among READY, INACTIVE and FROZEN, setError sets ERROR, and
	 * shuttingDown and release set DISCONNECTED.
	 */
	private GridWorkerState state = GridWorkerState.CONNECTED;
	/**
	 * Set by accept and notifyWorkerOfReconfiguration. In ready it chooses between READY and
	 * INACTIVE and decides whether the media listener and export runners are set up.
	 */
	private boolean active;
	/**
	 * Becomes true once release has run. After that a second release does nothing, ready returns
	 * at once, notifyWorkerOfReconfiguration sends nothing, and a waiting conversion check stops
	 * waiting.
	 */
	private boolean released;
	private String error;
	private long mediaFramesProcessed;
	/**
	 * Holds a clone of the config passed to accept and stays null until then.
	 * notifyWorkerOfReconfiguration treats a null config as licensed.
	 */
	private WorkerConfig config;

	/**
	 * Ids for checks the core starts, counting from 1. Both check maps draw from this one counter,
	 * so each id is used by only one pending check.
	 */
	private final AtomicInteger nextRequestId = new AtomicInteger(1);
	/**
	 * Pending file space checks by request id. An entry is removed when its answer arrives, or
	 * completed with an empty list at release.
	 */
	private final Map<Integer, Consumer<List<FileSpaceAdto>>> fileSpaceChecks = new ConcurrentHashMap<>();
	private final Map<Integer, Consumer<String>> coreUriChecks = new ConcurrentHashMap<>();
	/**
	 * Held file locks by the worker's lock id. A request that reuses an id replaces the old holder
	 * and closes it.
	 */
	private final Map<Long, FileLockCoreHolder> fileLocks = new ConcurrentHashMap<>();
	/** The device status control locks the worker asked for, by the worker's lock id. */
	private final Map<Long, DeviceStatusControlLock> deviceLocks = new ConcurrentHashMap<>();
	/**
	 * Download pipes by the worker's pipe id, added by findDownloadRequest. Pause and progress
	 * events look a pipe up; abandon and complete events remove it.
	 */
	private final Map<Long, PipeController> pipes = new ConcurrentHashMap<>();
	/**
	 * The list position of each runner equals the runner index sent to the worker. Access is
	 * guarded by synchronizing on the list itself.
	 */
	private final List<RemoteExportRunner> exportRunners = new ArrayList<>();
	/** Result handlers of the import tasks running on the worker, by category and runner index. */
	private final Map<String, Consumer<ImportResultMsg>> importTasks = new ConcurrentHashMap<>();
	/**
	 * Built once as a field, so the very same listener object that is added in ready is removed in
	 * release.
	 */
	private final MediaSessionListener mediaSessionListener = this::sendMediaSessionGone;
	/**
	 * Makes sure the listener is added at most once, however many ready messages arrive.
	 */
	private boolean listeningToMediaSessions;

	private final Object convertMutex = new Object();
	/**
	 * Set under convertMutex by handleWorkerConvertToCoreVerifyResponse, and reset to null before
	 * each verify request is sent.
	 */
	private ConvertToMasterRespMsg convertResponse;

	GridWorkerController(WorkerHelloMsg helloMsg, Logic logic, GridLogic gridLogic, GridActiveCoreLogic activeCoreLogic,
			ScheduledExecutorService executor, GridCoreWebSocket socket, boolean isBoundaryService) {
		this.helloMsg = helloMsg;
		this.logic = logic;
		this.gridLogic = gridLogic;
		this.activeCoreLogic = activeCoreLogic;
		this.executor = executor;
		this.socket = socket;
		this.boundaryService = isBoundaryService;
		if (!isBoundaryService) {
			// Only workers are looked up; a boundary service keeps a null entity. The result is
			// null when no record has this name, and accept then creates one.
			entity = findEntityByName(helloMsg.hostname);
		}
		// A hello without a version, or the init setting that skips the check, never leads to
		// WRONG_VERSION. A worker reporting a different version string is marked WRONG_VERSION,
		// and accept later refuses it.
		if (helloMsg.version != null && !StringUtil.areEqual(helloMsg.version, Version.getVdsReportedVersion())
				&& !logic.getInitSettings().isGridSkipVersionCheck()) {
			state = GridWorkerState.WRONG_VERSION;
		}
	}

	/**
	 * Reads every record in a read-only context and compares names with StringUtil.areEqual. The
	 * first match wins; null means no match.
	 */
	private GridWorker findEntityByName(String name) {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			for (GridWorker worker : ctxt.db.gridWorker.findAll()) {
				if (StringUtil.areEqual(worker.getName(), name)) {
					return worker;
				}
			}
		}
		return null;
	}

	// ---- identity and record

	public Long getId() {
		// Null for a boundary service, and for a new worker until accept saves its record.
		return entity == null ? null : entity.getId();
	}

	public GridWorker getWorker() {
		return entity;
	}

	public String getWorkerName() {
		// Falls back to the host name from the hello while there is no record, which is always the
		// case for a boundary service.
		return entity != null ? entity.getName() : helloMsg.hostname;
	}

	public String getWorkerVersion() {
		return helloMsg.version;
	}

	public boolean isBoundaryService() {
		return boundaryService;
	}

	/** A boundary service that reached the core over the loopback address, i.e. on the core's host. */
	public boolean isLocalBoundaryService() {
		if (!boundaryService || StringUtil.isEmpty(helloMsg.coreWsAddress)) {
			return false;
		}
		try {
			String host = URI.create(helloMsg.coreWsAddress).getHost();
			return host != null && (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]") || host.equals("::1"));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public boolean isReadyBoundaryService() {
		return boundaryService && state == GridWorkerState.READY;
	}

	public boolean isDownloadServer() {
		return entity != null && entity.isDownload();
	}

	public boolean isExportServer() {
		return entity != null && entity.isExport();
	}

	public boolean isReadyDownloadServer() {
		// All three must hold: READY state, active, and a record with the download flag.
		return state == GridWorkerState.READY && active && isDownloadServer();
	}

	public String getGridWebUri() {
		return entity == null ? null : entity.getGridWebUri();
	}

	/**
	 * The worker's upload servlet address for agent uploads, ending with a slash (its
	 * verify-upload answers with the worker's name): the configured download address, or the grid
	 * web address, with the upload servlet's path added when missing.
	 */
	public String getGridDownloadServerUri() {
		String uri = entity == null ? null : StringUtil.defaultIfEmpty(entity.getDownloadAddress(), entity.getGridWebUri());
		if (StringUtil.isEmpty(uri)) {
			return null;
		}
		uri = uri.endsWith("/") ? uri : uri + "/";
		return uri.contains(UPLOAD_PATH) ? uri : uri + UPLOAD_PATH;
	}

	/** Where a device's upload for a download request is forwarded to on this worker. */
	public String getWorkerWebUploadUrl() {
		return getGridDownloadServerUri();
	}

	/** Reads the record again after it was edited and tells the worker. */
	void reloadWorker() {
		// Boundary services and workers without a saved record keep their current entity. The
		// reconfiguration message is sent in either case.
		Long id = getId();
		if (id != null) {
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
				entity = ctxt.db.gridWorker.find(id);
			}
		}
		notifyWorkerOfReconfiguration();
	}

	// ---- life cycle

	/**
	 * Sends the accept: a new worker gets a record first; an unlicensed worker (other than a local
	 * boundary service) is accepted but inactive.
	 */
	void accept(WorkerConfig workerConfig) {
		// Returns without sending the accept, and config stays null.
		if (state == GridWorkerState.WRONG_VERSION) {
			LOG.warn("Worker %s has version %s, not %s; not accepted", getWorkerName(), helloMsg.version, Version.getVdsReportedVersion());
			return;
		}
		this.config = workerConfig.clone();
		// A local boundary service counts as licensed even when the config says otherwise.
		boolean licensed = workerConfig.licensed || isLocalBoundaryService();
		if (!boundaryService) {
			// The id is captured before the save so that workerIdChanged fires only when the
			// record is newly created here.
			Long oldId = getId();
			try (PssHibernateThreadContext ctxt = logic.getContext()) {
				// A new record is saved under the host name. An existing one is loaded again by id
				// in the writable context, so the updated connection timestamp is stored by the
				// commit.
				if (entity == null) {
					entity = new GridWorker(helloMsg.hostname, null);
					ctxt.db.gridWorker.save(entity);
				} else {
					entity = ctxt.db.gridWorker.find(entity.getId());
					entity.setLastConnectionTimestamp(DateUtil.getInstantMs());
					ctxt.db.gridWorker.update(entity);
				}
				ctxt.commit();
			}
			if (oldId == null) {
				activeCoreLogic.workerIdChanged(this, null);
			}
		}
		// A boundary service only needs the licence; a worker also needs its record enabled. The
		// entity is non-null here for workers because the block above created or reloaded it.
		active = licensed && (boundaryService || entity.isEnabled());
		if (!licensed) {
			state = GridWorkerState.NOT_LICENSED;
		}
		// Only a boundary service is sent the VDS status.
		VdsStatus vdsStatus = boundaryService ? logic.getVdsClient().getVdsStatusMonitor().getStatus() : null;
		socket.accept(config, makeBehaviour(), logic.licenceLogic().getWorkerLicenceState(), boundaryService, vdsStatus);
	}

	/**
	 * Built fresh from the current name, boundary flag and active flag each time it is sent.
	 */
	private WorkerBehaviourConfig makeBehaviour() {
		WorkerBehaviourConfig behaviour = new WorkerBehaviourConfig();
		behaviour.workerName = getWorkerName();
		behaviour.isBoundary = boundaryService;
		behaviour.active = active;
		return behaviour;
	}

	/** The worker has started its services. */
	void ready(WorkerReadyMsg readyMsg) {
		// A ready message that arrives after release changes nothing.
		synchronized (stateMutex) {
			if (released) {
				return;
			}
			// Only CONNECTED, FROZEN and ERROR move on. WRONG_VERSION, NOT_LICENSED and
			// DISCONNECTED stay as they are, so an unlicensed worker remains NOT_LICENSED.
			if (state == GridWorkerState.CONNECTED || state == GridWorkerState.FROZEN || state == GridWorkerState.ERROR) {
				state = active ? GridWorkerState.READY : GridWorkerState.INACTIVE;
			}
		}
		if (active && entity != null && entity.isMedia() && !listeningToMediaSessions) {
			listeningToMediaSessions = true;
			logic.getMediaResourceStore().addSessionListener(mediaSessionListener);
		}
		if (active && isExportServer()) {
			// A negative count is treated as 0. The loop starts at the current size, so a repeated
			// ready only adds missing runners. With 2 runners and a record saying 4, indexes 2 and
			// 3 are added. Lowering the count removes none.
			int count = Math.max(0, entity.getExportRunners());
			synchronized (exportRunners) {
				for (int i = exportRunners.size(); i < count; i++) {
					RemoteExportRunner runner = new RemoteExportRunner(i);
					exportRunners.add(runner);
					logic.exportLogic().addExportRunner(runner);
				}
			}
		}
		// Run after the state change so the active core checks the new state for frozen workers.
		activeCoreLogic.checkForFrozenWorkers();
	}

	/** The worker announced that it shuts down. */
	void shuttingDown() {
		synchronized (stateMutex) {
			// released is not set here, so a later release still clears the locks and pipes. A
			// later ready leaves DISCONNECTED unchanged.
			state = GridWorkerState.DISCONNECTED;
		}
		removeExportRunners(true);
	}

	/**
	 * Drops the connection and everything the worker held here: its file and device locks, its export runners
	 * (with requeue, their jobs go back to the scheduler) and its download pipes.
	 */
	void release(String reason, boolean requeue) {
		// The check and set happen under the mutex, so only the first caller goes on past this
		// point.
		synchronized (stateMutex) {
			if (released) {
				return;
			}
			released = true;
			state = GridWorkerState.DISCONNECTED;
		}
		LOG.info("Releasing worker %s: %s", getWorkerName(), reason);
		// Marks the runners gone, so isIdle returns false and runJob throws. With requeue set,
		// their jobs go back to the scheduler.
		removeExportRunners(requeue);
		if (listeningToMediaSessions) {
			logic.getMediaResourceStore().removeSessionListener(mediaSessionListener);
		}
		for (FileLockCoreHolder holder : fileLocks.values()) {
			holder.close();
		}
		fileLocks.clear();
		// Iterates over a copy of the keys and removes each lock before releasing it. A lock
		// already taken out by deviceLockRelease comes back null and is skipped, so each lock is
		// released only once.
		for (Long lockId : new ArrayList<>(deviceLocks.keySet())) {
			DeviceStatusControlLock lock = deviceLocks.remove(lockId);
			if (lock != null) {
				lock.release();
			}
		}
		// Each pipe is told the connection terminated, then the map is emptied.
		for (PipeController pipe : pipes.values()) {
			pipe.pipeStopped(DownloadStatus.AbandonCause.ConnectionTerminated);
		}
		pipes.clear();
		// Waiting callers get an answer: file space checks an empty list, core address checks
		// null.
		fileSpaceChecks.values().forEach(cb -> cb.accept(new ArrayList<>()));
		fileSpaceChecks.clear();
		coreUriChecks.values().forEach(cb -> cb.accept(null));
		coreUriChecks.clear();
		// Each running import gets a result whose error message names the worker and the reason.
		for (String key : new ArrayList<>(importTasks.keySet())) {
			Consumer<ImportResultMsg> onResult = importTasks.remove(key);
			if (onResult != null) {
				ImportResultMsg gone = new ImportResultMsg();
				gone.errorMessage = "Worker " + getWorkerName() + " released: " + reason;
				onResult.accept(gone);
			}
		}
		// Wakes a conversion check that is waiting. Its loop sees released and stops with no
		// response, and the caller gets an IOException.
		synchronized (convertMutex) {
			convertMutex.notifyAll();
		}
		// The socket is closed last, after all held state has been handed back.
		socket.close(reason);
	}

	/**
	 * The runners are copied and the list is cleared under its lock. The scheduler is then called
	 * outside that lock.
	 */
	private void removeExportRunners(boolean requeue) {
		List<RemoteExportRunner> gone;
		synchronized (exportRunners) {
			gone = new ArrayList<>(exportRunners);
			exportRunners.clear();
		}
		for (RemoteExportRunner runner : gone) {
			// gone is set even without requeue; only the hand-back to the scheduler depends on it.
			runner.gone = true;
			if (requeue) {
				logic.exportLogic().exportRunnerGone(runner, executor);
			}
		}
	}

	/**
	 * The error text is written outside the mutex and is never cleared. A later ready moves the
	 * state from ERROR to READY or INACTIVE.
	 */
	void setError(String error) {
		this.error = error;
		synchronized (stateMutex) {
			state = GridWorkerState.ERROR;
		}
	}

	void setWorkerStatus(WorkerStatusMsg statusMsg) {
		if (statusMsg == null) {
			return;
		}
		synchronized (stateMutex) {
			// A frozen report sets FROZEN from any state. An unfrozen report changes the state
			// only when it is FROZEN.
			if (statusMsg.serviceFrozen) {
				state = GridWorkerState.FROZEN;
			} else if (state == GridWorkerState.FROZEN) {
				state = active ? GridWorkerState.READY : GridWorkerState.INACTIVE;
			}
		}
		activeCoreLogic.checkForFrozenWorkers();
	}

	void setMediaFramesProcessed(long mediaFramesProcessed) {
		this.mediaFramesProcessed = mediaFramesProcessed;
	}

	public GridWorkerStatusAdto getWorkerStatus(boolean canViewConfig) {
		GridWorkerStatusAdto status = new GridWorkerStatusAdto();
		status.setWorker(entity);
		// The name is filled in here only when there is no record.
		if (entity == null) {
			status.name = getWorkerName();
		}
		status.state = state;
		status.version = helloMsg.version;
		status.error = error;
		status.boundaryService = boundaryService;
		status.canViewConfig = canViewConfig;
		return status;
	}

	// ---- messages from the core

	void sendSettingsChanged(ConfigChangeMsg msg) {
		socket.sendJson(GridMessageType.SETTINGS_CHANGED, msg);
	}

	public void sendFileSpaceConfigChanged() {
		socket.sendJson(GridMessageType.FS_CONFIG_CHANGED, null);
	}

	void sendUpdatedMasterWsAddressList(Set<String> wsAddresses) {
		MasterListUpdateMsg msg = new MasterListUpdateMsg();
		msg.wsAddresses = new ArrayList<>(wsAddresses);
		socket.sendJson(GridMessageType.CORE_LIST_UPDATE, msg);
	}

	/** Sends the worker its behaviour again, e.g. after its record or the core's addresses changed. */
	public void notifyWorkerOfReconfiguration() {
		// Nothing is sent after release.
		if (released) {
			return;
		}
		// Recomputes active from the stored licence and the record, with a null config counting as
		// licensed. Boundary services keep the active value set by accept.
		if (!boundaryService && entity != null) {
			boolean licensed = config == null || config.licensed;
			active = licensed && entity.isEnabled();
		}
		socket.sendJson(GridMessageType.RECONFIGURED, makeBehaviour());
	}

	/** Asks the worker to check the file spaces; the callback gets those the worker cannot use. */
	public void checkAllFileSpaces(Consumer<List<FileSpaceAdto>> callback) {
		// The callback is stored before the request is sent, so an answer cannot arrive ahead of
		// its entry.
		int id = nextRequestId.getAndIncrement();
		fileSpaceChecks.put(id, callback);
		socket.sendJson(GridMessageType.CHECK_FILE_SPACES_REQ, new SimpleGridReqMsg(id));
	}

	void fileSpaceCheckComplete(CheckFileSpacesRespMsg resp) {
		// A null response, or an unknown or repeated id, is ignored. A null list from the worker
		// becomes an empty list.
		Consumer<List<FileSpaceAdto>> callback = resp == null ? null : fileSpaceChecks.remove(resp.id);
		if (callback != null) {
			callback.accept(resp.brokenFileSpaces == null ? new ArrayList<>() : resp.brokenFileSpaces);
		}
	}

	/** Asks the worker to read the core's grid web address; the callback gets what it read (null on failure). */
	public void checkCoreGridWebUri(Consumer<String> callback) {
		int id = nextRequestId.getAndIncrement();
		coreUriChecks.put(id, callback);
		socket.sendJson(GridMessageType.CHECK_CORE_GRID_WEB_URI_REQ, new SimpleGridReqMsg(id));
	}

	void coreGridWebUriCheckComplete(CheckMasterGridWebUriResp resp) {
		// Like the file space check, an unknown id is dropped; the result passed on may be null.
		Consumer<String> callback = resp == null ? null : coreUriChecks.remove(resp.id);
		if (callback != null) {
			callback.accept(resp.result);
		}
	}

	// ---- conversion to core

	/**
	 * Writes a test file with a random text into the shared config directory and asks the worker to
	 * read it back from the same path; only when it does is the worker recorded as a core and told
	 * to convert.
	 */
	public void verifyAndApplyConversionToCore(String configPath, boolean primary) throws IOException {
		// A random UUID as the content shows the worker read this very file rather than an older
		// one.
		String randomSequence = UUID.randomUUID().toString();
		File testFile = new File(configPath, CONVERT_TEST_FILENAME);
		IoUtil.writeFile(randomSequence.getBytes(StandardCharsets.UTF_8), testFile);
		try {
			ConvertToMasterVerifyMsg verify = new ConvertToMasterVerifyMsg();
			verify.primary = primary;
			verify.configPath = configPath;
			verify.randomSequence = randomSequence;
			ConvertToMasterRespMsg resp;
			// The reset and the send happen while holding convertMutex. The answer handler needs
			// the same lock, so it can only store the response once wait has released it, and the
			// answer cannot be missed.
			synchronized (convertMutex) {
				convertResponse = null;
				socket.sendJson(GridMessageType.CONVERT_TO_CORE_VERIFY, verify);
				// The deadline is fixed once, and each wakeup waits only for the time left. For
				// example, an early wakeup after 10 s leads to a further wait of 20000 ms.
				long until = System.currentTimeMillis() + CONVERT_VERIFY_TIMEOUT_MS;
				while (convertResponse == null && !released) {
					long togo = until - System.currentTimeMillis();
					if (togo <= 0) {
						throw new IOException("Worker did not answer the conversion check");
					}
					try {
						convertMutex.wait(togo);
					} catch (InterruptedException e) {
						// The interrupt flag is restored before the IOException is thrown.
						Thread.currentThread().interrupt();
						throw new IOException("Interrupted waiting for the conversion check", e);
					}
				}
				resp = convertResponse;
			}
			// A null here means the loop ended because the worker was released.
			if (resp == null) {
				throw new IOException("Worker disconnected during the conversion check");
			}
			if (resp.type != ConvertToMasterRespMsg.ConvertToMasterRespType.SUCCESS) {
				throw new IOException("Worker cannot convert to core: " + resp.type);
			}
			// The core record is created only after a SUCCESS answer, and its id is then sent to
			// the worker with the convert order.
			GridCore core = gridLogic.createNewCoreEntity(getWorkerName(), primary);
			ConvertToMasterMsg convert = new ConvertToMasterMsg();
			convert.configPath = configPath;
			convert.masterId = core.getId();
			convert.primary = primary;
			socket.sendJson(GridMessageType.CONVERT_TO_CORE, convert);
		} finally {
			// The test file is deleted on every path, whether the check succeeds or throws.
			IoUtil.deleteFile(testFile);
		}
	}

	void handleWorkerConvertToCoreVerifyResponse(ConvertToMasterRespMsg response) {
		synchronized (convertMutex) {
			// Any answer is stored, even one that arrives when no check is waiting. The next check
			// resets it to null before sending.
			convertResponse = response;
			convertMutex.notifyAll();
		}
	}

	// ---- requests from the worker

	/** A worker stored a new video: the core's clients hear of it as of a local download. */
	void videoFileAdded(long videoId) {
		VideoFile videoFile;
		// The read-only context is closed before the listeners fire.
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			videoFile = ctxt.db.videoFiles.get(videoId);
		}
		if (videoFile == null) {
			LOG.warn("Worker %s added unknown video %s", getWorkerName(), videoId);
			return;
		}
		logic.getServerListeners().fireVideoDownloadCompleted(videoFile);
	}

	void processMediaResourceQuery(MediaQueryMsg query) {
		// Answered asynchronously; the reply echoes the query's msgId so the worker can match it.
		logic.getMediaResourceStore().getAsync(query.sessionNumber, query.resourceName, query.annotationId, resource -> {
			MediaQueryRespMsg resp = new MediaQueryRespMsg();
			resp.msgId = query.msgId;
			resp.resource = resource;
			socket.sendJson(GridMessageType.MEDIA_QUERY_RESP, resp);
		});
	}

	/** Tells the worker that a media session has ended. */
	public void sendMediaSessionGone(int sessionNumber) {
		// Called through mediaSessionListener for each ended session once ready has registered it.
		socket.sendJson(GridMessageType.MEDIA_SESSION_GONE, sessionNumber);
	}

	void processMediaSessionCookieSetupRequest(MediaSessionCookieSetupReqMsg req) {
		MediaSessionCookieSetupRespMsg resp = new MediaSessionCookieSetupRespMsg();
		resp.msgId = req.msgId;
		// An empty token, or a token from which no source is found, leads to a null cookie value.
		// The reply is sent in every case.
		MediaSource source = StringUtil.isEmpty(req.token) ? null : MediaSource.fromCookieSetupToken(req.token);
		resp.cookieValue = source == null ? null : source.getMediaSessionCookieValue(req.crossOrigin, req.secureCookie);
		socket.sendJson(GridMessageType.MEDIA_COOKIE_RESP, resp);
	}

	/** Registers the worker's pipe with the core's download request, if it is known and active. */
	void findDownloadRequest(DownloadFindOrRegisterMsg req) {
		// The pipe is recorded only when the request exists and a remote context is created for
		// this worker and pipe id. Otherwise the reply goes out with found left false.
		logic.getDownloadManager().getMasterDownloadRequestRegistry().retrieveTaskAndRegisterPipe(req.requestId, controller -> {
			DownloadFindOrRegisterRespMsg resp = new DownloadFindOrRegisterRespMsg();
			resp.msgId = req.msgId;
			resp.requestId = req.requestId;
			resp.pipeId = req.pipeId;
			if (controller != null && controller.getOrCreateRemoteContext(this, req.pipeId) != null) {
				pipes.put(req.pipeId, controller);
				resp.found = true;
				resp.task = controller.getTask();
			}
			socket.sendJson(GridMessageType.DOWNLOAD_REGISTER_RESP, resp);
		});
	}

	void downloadPaused(DownloadEventMsg msg) {
		// Pause and progress keep the pipe registered.
		PipeController pipe = pipes.get(msg.pipeId);
		if (pipe != null) {
			pipe.pipePaused(msg.bytesReadFromStream, msg.pauseCause);
		}
	}

	void downloadAbandoned(DownloadEventMsg msg) {
		// Abandon and completion remove the pipe, so later events for the same id are ignored.
		PipeController pipe = pipes.remove(msg.pipeId);
		if (pipe != null) {
			pipe.pipeStopped(msg.abandonCause);
		}
	}

	void downloadCompleted(DownloadEventMsg msg) {
		PipeController pipe = pipes.remove(msg.pipeId);
		if (pipe != null) {
			pipe.pipeCompleted(msg.pipeState);
		}
	}

	void downloadProgress(DownloadEventMsg msg) {
		PipeController pipe = pipes.get(msg.pipeId);
		if (pipe != null) {
			pipe.pipeProgress(msg.bytesReadFromStream);
		}
	}

	/** Asks the worker to pause the pipe it runs for a download request. */
	public void requestDownloadPause(long pipeId, String requestId, DownloadStatus.PauseCause cause) {
		// Fire-and-forget: the worker is addressed by pipe id and request id, and no reply is
		// awaited here.
		DownloadPauseReqMsg msg = new DownloadPauseReqMsg();
		msg.pipeId = pipeId;
		msg.requestId = requestId;
		msg.cause = cause;
		socket.sendJson(GridMessageType.DOWNLOAD_PAUSE_REQ, msg);
	}

	/** Asks the worker to resume the pipe it runs for a download request. */
	public void requestDownloadResume(long pipeId, String requestId) {
		DownloadResumeReqMsg msg = new DownloadResumeReqMsg();
		msg.pipeId = pipeId;
		msg.requestId = requestId;
		socket.sendJson(GridMessageType.DOWNLOAD_RESUME_REQ, msg);
	}

	/** Asks the worker to stop the pipe it runs for a download request. */
	public void requestDownloadStop(long pipeId, String requestId, DownloadStatus.AbandonCause cause) {
		DownloadStopReqMsg msg = new DownloadStopReqMsg();
		msg.pipeId = pipeId;
		msg.requestId = requestId;
		msg.cause = cause;
		socket.sendJson(GridMessageType.DOWNLOAD_STOP_REQ, msg);
	}

	void exportProgress(ExportMsg msg) {
		// Messages for an index with no runner, for example after the runners were removed, are
		// ignored.
		RemoteExportRunner runner = getExportRunner(msg.runnerIndex);
		if (runner != null) {
			runner.progress(msg);
		}
	}

	void exportFinished(ExportMsg msg) {
		RemoteExportRunner runner = getExportRunner(msg.runnerIndex);
		if (runner != null) {
			runner.finished(msg);
		}
	}

	/**
	 * Runs an import task on the worker's import runner of the message's category and index;
	 * onResult gets its IMPORT_TASK_RESULT, or a failure when the worker is released first.
	 */
	public void startImportTask(ImportTaskMsg msg, Consumer<ImportResultMsg> onResult) {
		// The key is category, a slash and runner index; category "X" with index 0 gives "X/0".
		// putIfAbsent allows one task per runner, and a second start throws before anything is
		// sent.
		if (importTasks.putIfAbsent(msg.category + "/" + msg.runnerIndex, onResult) != null) {
			throw new IllegalStateException("Import " + msg.category + " runner " + msg.runnerIndex + " of worker " + getWorkerName() + " is busy");
		}
		socket.sendJson(GridMessageType.START_IMPORT_TASK, msg);
	}

	void importTaskFinished(ImportResultMsg msg) {
		// Removing the key frees the runner for the next task. A result for a key that is not
		// registered is only logged.
		Consumer<ImportResultMsg> onResult = importTasks.remove(msg.category + "/" + msg.runnerIndex);
		if (onResult == null) {
			LOG.warn("Worker %s: result of import %s runner %s, which runs no task", getWorkerName(), msg.category, msg.runnerIndex);
			return;
		}
		onResult.accept(msg);
	}

	private RemoteExportRunner getExportRunner(int index) {
		synchronized (exportRunners) {
			// Out-of-range indexes give null; with 2 runners, index 2 returns null.
			return index >= 0 && index < exportRunners.size() ? exportRunners.get(index) : null;
		}
	}

	void fileLockRequest(FileLockReqMsg req) {
		FileLockRespMsg resp = new FileLockRespMsg();
		resp.msgId = req.msgId;
		resp.lockId = req.lockId;
		// Each request gets a new holder. It locks an entity when an entityId is given, and
		// otherwise a path in a file space.
		FileLockCoreHolder holder = new FileLockCoreHolder(logic.fileStorageLogic().getLockManager());
		try {
			if (req.entityId != null) {
				holder.lockEntity(req.entityId, req.lockType, req.entityClassName);
			} else {
				holder.lockFile(req.fileSpaceId, req.path, req.lockType);
			}
			// Stored only on success. An older holder under the same id is closed.
			FileLockCoreHolder old = fileLocks.put(req.lockId, holder);
			if (old != null) {
				old.close();
			}
			resp.success = true;
		} catch (FileStoreLockException e) {
			// On failure the new holder is closed and the exception's message is sent back.
			holder.close();
			resp.failure = e.getMessage();
		}
		socket.sendJson(GridMessageType.FILE_LOCK_RESP, resp);
	}

	/**
	 * The worker asks for a device's status control lock: it is requested from the core's lock
	 * manager, and each change of its state is sent back to the worker (DEV_LOCK).
	 */
	void deviceLockRequest(DeviceLockMsg req) {
		// The description is prefixed with the worker's name: worker "w1" with description "x"
		// gives "w1: x".
		DeviceStatusControlLock lock = gridLogic.getDeviceStatusControlLockManager().requestLock(req.did, req.agentId,
				getWorkerName() + ": " + req.description, req.interruptExisting);
		// A lock already held under the same id is released in favour of the new one.
		DeviceStatusControlLock old = deviceLocks.put(req.lockId, lock);
		if (old != null) {
			old.release();
		}
		// Callbacks run on the executor. lockFailed removes the entry only if it still maps to
		// this lock, so a newer lock under the same id stays. lockReleased sends nothing.
		lock.setListener(new DeviceStatusControlLockListener() {
			@Override
			public void execute(Runnable r) {
				executor.execute(r);
			}

			@Override
			public void lockAcquired(DeviceStatusControlLock l) {
				sendDeviceLockState(req.lockId, DeviceStatusControlLockState.GRANTED);
			}

			@Override
			public void lockReleaseRequested(DeviceStatusControlLock l) {
				sendDeviceLockState(req.lockId, DeviceStatusControlLockState.RELEASE_REQUESTED);
			}

			@Override
			public void lockFailed(DeviceStatusControlLock l) {
				deviceLocks.remove(req.lockId, l);
				sendDeviceLockState(req.lockId, DeviceStatusControlLockState.RELEASED);
			}

			@Override
			public void lockReleased(DeviceStatusControlLock l) {
			}
		});
	}

	private void sendDeviceLockState(long lockId, DeviceStatusControlLockState state) {
		DeviceLockMsg msg = new DeviceLockMsg();
		msg.lockId = lockId;
		msg.state = state;
		socket.sendJson(GridMessageType.DEV_LOCK, msg);
	}

	/** The worker gave up a device status control lock. */
	void deviceLockRelease(DeviceLockMsg msg) {
		// Removing before releasing makes sure each lock is released only once.
		DeviceStatusControlLock lock = deviceLocks.remove(msg.lockId);
		if (lock != null) {
			lock.release();
		}
	}

	void fileLockUpgrade(FileLockReqMsg req) {
		FileLockRespMsg resp = new FileLockRespMsg();
		resp.msgId = req.msgId;
		resp.lockId = req.lockId;
		// Only a held lock can be upgraded; otherwise a failure text is returned. A reply is sent
		// in both cases.
		FileLockCoreHolder holder = fileLocks.get(req.lockId);
		if (holder == null) {
			resp.failure = "Lock " + req.lockId + " is not held";
		} else {
			try {
				holder.upgradeToExclusive();
				resp.success = true;
			} catch (FileStoreLockException e) {
				resp.failure = e.getMessage();
			}
		}
		socket.sendJson(GridMessageType.FILE_LOCK_RESP, resp);
	}

	void fileLockClose(FileLockReqMsg req) {
		// Closing sends no reply; an unknown id is ignored.
		FileLockCoreHolder holder = fileLocks.remove(req.lockId);
		if (holder != null) {
			holder.close();
		}
	}

	void processScrambleKeyRequest(ScrambleKeyReqMsg req) {
		BaseKeyEncryptor encryptor = logic.certificateLogic().getCoreEncryptor();
		ScrambleKeyRespMsg resp;
		// Without a core encryptor the reply carries an error and echoes createIfMissing. msgId is
		// set after either branch.
		if (encryptor == null) {
			resp = new ScrambleKeyRespMsg();
			resp.createIfMissing = req.createIfMissing;
			resp.error = "No core key encryptor";
		} else {
			resp = encryptor.processScrambleKeyRequest(req);
		}
		resp.msgId = req.msgId;
		socket.sendJson(GridMessageType.SCRAMBLE_KEY_RESP, resp);
	}

	void processScrambleDataRequest(ScrambledDataReqMsg req) {
		ScrambledDataRespMsg resp = new ScrambledDataRespMsg();
		resp.msgId = req.msgId;
		try {
			resp.data = logic.getKeyEncryptor().encryptBytes(req.keyId, req.data);
		} catch (Exception e) {
			// String.valueOf turns a null exception message into the text "null".
			resp.error = String.valueOf(e.getMessage());
		}
		socket.sendJson(GridMessageType.SCRAMBLE_DATA_RESP, resp);
	}

	void processDescrambleDataRequest(ScrambledDataReqMsg req) {
		ScrambledDataRespMsg resp = new ScrambledDataRespMsg();
		resp.msgId = req.msgId;
		try {
			resp.data = logic.getKeyEncryptor().decryptBytes(req.keyId, req.data);
		} catch (KeyInvalidException e) {
			resp.keyInvalid = true;
			resp.error = String.valueOf(e.getMessage());
		} catch (Exception e) {
			resp.error = String.valueOf(e.getMessage());
		}
		socket.sendJson(GridMessageType.DESCRAMBLE_DATA_RESP, resp);
	}

	void processNewScrambleKeyRequest(NewScrambleKeyReqMsg req) {
		NewScrambleKeyRespMsg resp = new NewScrambleKeyRespMsg();
		resp.msgId = req.msgId;
		KeyEncryptor encryptor = logic.getKeyEncryptor();
		try {
			resp.keyId = encryptor.newEncryptionKey();
		} catch (Exception e) {
			resp.error = String.valueOf(e.getMessage());
		}
		socket.sendJson(GridMessageType.NEW_SCRAMBLE_KEY_RESP, resp);
	}

	void processExportJobUpdate(UpdateExportJobReq req) {
		UpdateExportJobResp resp = new UpdateExportJobResp();
		resp.msgId = req.msgId;
		try {
			// Updated under the SYSTEM audit session. A runtime failure is logged and returned as
			// the error text.
			logic.exportLogic().updateExportJob(req.job, AuditSession.SYSTEM);
		} catch (RuntimeException e) {
			LOG.error(e, "Failed to update export job from worker %s", getWorkerName());
			resp.error = String.valueOf(e.getMessage());
		}
		socket.sendJson(GridMessageType.UPDATE_EXPORT_RESP, resp);
	}

	void processClipExportStatusUpdate(UpdateClipExportStatusReqMsg req) {
		// The reply is sent only after the update returns.
		logic.exportLogic().doUpdateClipExportStatus(req.exportSignature, req.incidentId, req.clipId, req.status);
		UpdateClipExportStatusRespMsg resp = new UpdateClipExportStatusRespMsg();
		resp.msgId = req.msgId;
		socket.sendJson(GridMessageType.UPDATE_CLIP_EXPORT_STATUS_RESP, resp);
	}

	void processTranscriptJobUpdate(TranscriptJobUpdateReqMsg req) {
		try {
			// A failure is only logged; the reply is sent either way.
			logic.transcriptionsLogic().updateTranscriptJobStatusForExport(req.transcriptJobId, req.exportJobId, req.status, req.errorMessage);
		} catch (RuntimeException e) {
			LOG.error(e, "Failed to update transcript job %s from worker %s", req.transcriptJobId, getWorkerName());
		}
		TranscriptJobUpdateRespMsg resp = new TranscriptJobUpdateRespMsg();
		resp.msgId = req.msgId;
		socket.sendJson(GridMessageType.TRANSCRIPT_JOB_UPDATE_RESP, resp);
	}

	@Override
	public String toString() {
		return "GridWorkerController[" + getWorkerName() + " " + state + "]";
	}

	/**
	 * One export runner of the worker as the core's export scheduler sees it: a job handed to it is
	 * sent to the worker (START_EXPORT) and its progress and end come back as EXPORT_PROGRESS and
	 * EXPORT_FINISHED.
	 */
	private class RemoteExportRunner implements ExportJobRunner {
		/**
		 * Equals the runner's position in exportRunners and the runnerIndex in ExportMsg.
		 */
		private final int index;
		private ExportJob currentJob;
		private ExportJobRunProgressListener listener;
		/**
		 * shutdown and removeExportRunners write this outside the runner's monitor; volatile makes
		 * the change visible to the synchronized readers.
		 */
		private volatile boolean gone;
		private Runnable onCancelled;

		RemoteExportRunner(int index) {
			this.index = index;
		}

		@Override
		public ExportJobCategory getCategory() {
			// Every remote runner reports the NORMAL category.
			return ExportJobCategory.NORMAL;
		}

		@Override
		public synchronized boolean isIdle() {
			// Not idle while a job runs or once the runner is gone.
			return !gone && currentJob == null;
		}

		@Override
		public synchronized ExportJob getCurrentJob() {
			return currentJob;
		}

		@Override
		public synchronized void runJob(ExportJob job, ExportJobRunProgressListener listener) {
			// Throws once the runner is gone. Otherwise it records the job and listener before
			// sending START_EXPORT.
			if (gone) {
				throw new IllegalStateException("Worker " + getWorkerName() + " has gone");
			}
			this.currentJob = job;
			this.listener = listener;
			socket.sendJson(GridMessageType.START_EXPORT, new ExportMsg(job.getId(), index));
		}

		@Override
		public synchronized void cancelJob(Runnable onCancelled) {
			// With no job, the callback runs at once. Otherwise it is stored and runs only when
			// EXPORT_FINISHED arrives for the current job.
			if (currentJob == null) {
				if (onCancelled != null) {
					onCancelled.run();
				}
				return;
			}
			this.onCancelled = onCancelled;
			socket.sendJson(GridMessageType.CANCEL_EXPORT, new ExportMsg(currentJob.getId(), index));
		}

		@Override
		public void shutdown() {
			gone = true;
		}

		void progress(ExportMsg msg) {
			ExportJobRunProgressListener l;
			synchronized (this) {
				// Progress counts only for the current job's id, and the listener is called
				// outside the lock.
				l = currentJob != null && currentJob.getId() == msg.jobId ? listener : null;
			}
			if (l != null) {
				l.jobProgress(msg.statusMessage, msg.progress);
			}
		}

		void finished(ExportMsg msg) {
			ExportJobRunProgressListener l;
			Runnable cancelled;
			synchronized (this) {
				// A finish for another job id is ignored. The fields are cleared under the lock,
				// so the runner is idle by the time jobComplete runs.
				if (currentJob == null || currentJob.getId() != msg.jobId) {
					return;
				}
				l = listener;
				cancelled = onCancelled;
				currentJob = null;
				listener = null;
				onCancelled = null;
			}
			l.jobComplete(msg.metrics);
			// The cancel callback runs after jobComplete.
			if (cancelled != null) {
				cancelled.run();
			}
		}

		@Override
		public String toString() {
			return "worker " + getWorkerName() + " export runner " + index;
		}
	}
}
