package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.mediaserver.MediaServerInMemorySessionRequestHandler;
import com.albenex.pss.mediaserver.MediaSessionRequestManager;
import com.albenex.pss.mediaserver.SimpleMediaSessionRequestManager;
import com.albenex.pss.manager.boundary.DeviceSessionRegistry;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.device.DeviceStatusControlLockManager;
import com.albenex.pss.manager.logic.device.MasterDeviceStatusControlLockManager;
import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerKeepAliveMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerLicenceState;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.logic.download.DownloadRequestRegistry;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.GridCoreAdto;
import com.albenex.pss.manager.webserver.api.dto.GridCoreStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridSummaryStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusAdto;
import com.albenex.pss.mediaserver.ReadableMediaResourceStore;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;

/**
 * The server's place in a data grid, read from the "grid.nodeType" init setting. An ISLAND is a
 * server on its own and always holds the database (it is the DB core). A CORE runs the grid core
 * logic (GridCoreLogic): the active core holds the database, a standby core waits to take over,
 * and workers connect to the active one. A WORKER connects to the core (GridWorkerLogic) and takes
 * its configuration from it. Callers ask here what this node is and reach the node's grid logic.
 */
public class GridLogic {

    private static final Log LOG = Log.makeLog();

    /** User name of the grid websocket's basic authentication; the password is the grid password. */
    private static final String WEBSOCKET_USER = "grid";

    /** Name of the API key of the boundary service. */
    private static final String BOUNDARY_SERVICE_API_KEY_NAME = "Boundary Service";

    /** The host and port a worker's web server reports as its own address. */
    public static class HostHeaders {
        public final String address;
        public final int port;

        public HostHeaders(String address, int port) {
            this.address = address;
            this.port = port;
        }
    }

    private final Logic logic;

    private final InitSettings initSettings;

    private final GridNodeType nodeType;

    private ScheduledExecutorService executor;

    private GridCoreLogic masterLogic;

    private GridWorkerLogic workerLogic;

    private QuickGridLogic quickGridLogic;

    private final GridDownloadRequestHandler downloadRequestHandler = new GridDownloadRequestHandler(this);

    private volatile boolean dbCore;

    private volatile String gridAuthHeader;

    /** The devices connected through boundary services, by serial number (used on the core). */
    private final DeviceSessionRegistry deviceSessionRegistry = new DeviceSessionRegistry();

    /** Media sessions of API clients go to the media servlet of this process while it serves. */
    private final MediaSessionRequestManager mediaSessionRequestManager =
            new SimpleMediaSessionRequestManager(new MediaServerInMemorySessionRequestHandler(null));

    /** The device status control locks of the grid, held on the core (and on an island). */
    private final DeviceStatusControlLockManager masterDeviceStatusControlLockManager = new MasterDeviceStatusControlLockManager();

    public GridLogic(Logic logic) {
        this.logic = logic;
        this.initSettings = logic.getInitSettings();
        this.nodeType = initSettings.getGridNodeType();
        this.dbCore = nodeType != GridNodeType.WORKER;
    }

    /**
     * A websocket upgrade request that authenticates to a grid core with the grid password.
     */
    public static ClientUpgradeRequest makeWebsocketUpgradeRequest(String gridPassword) {
        ClientUpgradeRequest request = new ClientUpgradeRequest();
        String credentials = WEBSOCKET_USER + ":" + StringUtil.defaultIfEmpty(gridPassword, "");
        request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        return request;
    }

    /**
     * Starts this node's grid logic: the core logic on an island or core, the connection to the
     * core on a worker.
     */
    public void initialise() throws Exception {
        LOG.info("Grid node type %s", nodeType);
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "GridLogic");
            t.setDaemon(true);
            return t;
        });
        if (nodeType == GridNodeType.WORKER) {
            workerLogic = new GridWorkerLogic(logic, this, executor);
            workerLogic.initialise();
        } else {
            masterLogic = new GridCoreLogic(logic, this, executor, nodeType != GridNodeType.ISLAND);
            if (initSettings.getQuickGridWorkerCount() > 0) {
                quickGridLogic = new QuickGridLogic(logic, this, initSettings.getQuickGridWorkerCount());
            }
        }
    }

    /** Called once the database is open and settings are loaded. */
    public void completeCoreInitialisation() throws Exception {
        if (masterLogic != null) {
            masterLogic.completeMasterInitialisation();
        }
    }

    public GridNodeType getNodeType() {
        return nodeType;
    }

    public DeviceSessionRegistry getDeviceSessionRegistry() {
        return deviceSessionRegistry;
    }

    /** The name this node is known by in the grid. */
    public String getNodeName() {
        String name = nodeType == GridNodeType.WORKER ? initSettings.getLegacyGridWorkerMachineName() : null;
        return StringUtil.isEmpty(name) ? Hostname.getHostname() : name;
    }

    /** True on the node that holds the database: an island, or the active core. */
    public boolean isDbCore() {
        return dbCore;
    }

    /** The former name of isDbCore. */
    public boolean isDbMaster() {
        return isDbCore();
    }

    public boolean isWorker() {
        return nodeType == GridNodeType.WORKER;
    }

    /** True on a core waiting to take over from the active one. */
    public boolean isStandbyMode() {
        return masterLogic != null && masterLogic.isStandbyMode();
    }

    /** True on a node that workers can connect to. */
    public boolean supportsWorkers() {
        return nodeType == GridNodeType.CORE || nodeType == GridNodeType.MASTER;
    }

    /** A secondary core gives the primary the first chance to take the database. */
    public void delayAcquiringDbMutexIfSecondaryCore() {
        if (masterLogic != null) {
            masterLogic.delayAcquiringDbMutexIfSecondaryMaster();
        }
    }

    /**
     * Called when this core could not take the database; it becomes a standby core, which needs an
     * active core to follow.
     */
    public void setNotDbCore() throws ServerConnectionException {
        LOG.info("This node is not the DB core");
        dbCore = false;
        if (masterLogic != null) {
            masterLogic.notifyNotDbMaster();
        }
    }

    /** Text naming this node in audit entries; empty on an island. */
    public String getSystemAuditId() {
        if (nodeType == GridNodeType.ISLAND) {
            return "";
        }
        return String.format("%s %s: ", isWorker() ? "Worker" : "Core", getNodeName());
    }

    public GridCoreLogic masterLogic() {
        return masterLogic;
    }

    /** The core logic (GridCoreLogic); null on a worker. */
    public GridCoreLogic coreLogic() {
        return masterLogic;
    }

    public SettingsLogic getSettingsLogic() {
        return logic.settingsLogic();
    }

    public String getGridAuthHeader() {
        return gridAuthHeader;
    }

    public void setGridAuthHeader(String gridAuthHeader) {
        this.gridAuthHeader = gridAuthHeader;
    }

    // ---- core side

    public String getCoreUrl() {
        if (isWorker()) {
            WorkerConfig config = getWorkerConfig();
            return config == null ? null : config.coreGridWebUri;
        }
        return masterLogic == null ? null : masterLogic.getMasterUrl();
    }

    /** The grid web address of this node as seen from the node itself. */
    public String getLoopbackUrl() {
        return String.format("ws://127.0.0.1:%s/grid/comms", initSettings.getGridWebsocketPort());
    }

    public Long getMasterId() {
        return masterLogic == null ? null : masterLogic.getMasterId();
    }

    public Long getCoreId() {
        return getMasterId();
    }

    GridMasterProperties getMasterProperties() {
        return masterLogic == null ? null : masterLogic.getMasterProperties();
    }

    /** The same properties under the name the core-side classes use. */
    GridMasterProperties getCoreProperties() {
        return getMasterProperties();
    }

    /** The former name of createNewCoreEntity. */
    public GridCore createNewMasterEntity(String host, boolean primary) {
        return createNewCoreEntity(host, primary);
    }

    /**
     * Stores a new core record for this node.
     */
    public GridCore createNewCoreEntity(String host, boolean primary) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            String wsAddress = String.format("ws://%s:%s/grid/comms", host, initSettings.getGridWebsocketPort());
            GridCore entity = new GridCore(getNodeName(), primary, wsAddress, logic.getSettings().getPublicWebUriOrNull());
            ctxt.db.gridCore.save(entity);
            ctxt.commit();
            return entity;
        }
    }

    /**
     * Writes this core's id and role to its local properties file.
     */
    public void writeMasterSettingsFile(Long id, boolean primary) throws IOException {
        GridMasterProperties properties = new GridMasterProperties(new File(OsUtil.getNonRedirectedAppConfigDir(), GridMasterProperties.FILENAME));
        if (id != null) {
            properties.setId(id);
        }
        properties.setPrimary(primary);
        properties.save();
        if (masterLogic != null) {
            masterLogic.setMasterProperties(properties);
        }
    }

    /** The same as writeMasterSettingsFile, under the name the core-side classes use. */
    public void writeCoreSettingsFile(Long id, boolean primary) throws IOException {
        writeMasterSettingsFile(id, primary);
    }

    /** The address of the active core, as known to a standby core. */
    public String getActiveWsAddress() {
        return masterLogic == null ? null : masterLogic.getActiveWsAddress();
    }

    public void setReadyForWorkers(WorkerConfig workerConfig) {
        if (masterLogic != null) {
            masterLogic.setReadyForWorkers(workerConfig);
        }
    }

    /**
     * The grid core settings were saved: the init settings follow them (which may require a
     * restart) and the workers hear of a new database host.
     */
    public void notifyGridSettingsUpdated() throws IOException {
        if (masterLogic != null) {
            masterLogic.syncMasterInitSettings();
            masterLogic.notifyGridSettingsUpdated();
        }
    }

    public void broadcastFileSpaceConfigChange() {
        if (masterLogic != null) {
            masterLogic.broadcastFileSpaceConfigChange();
        }
    }

    public GridSummaryStatusAdto getSummaryStatus() {
        return masterLogic == null ? null : masterLogic.getSummaryStatus();
    }

    public GridWorkerStatusAdto getWorkerStatus(long id, boolean canViewConfig, boolean canDelete) {
        return masterLogic == null ? null : masterLogic.getWorkerStatus(id, canViewConfig, canDelete);
    }

    public List<GridWorkerStatusAdto> getWorkerStatus(boolean canViewConfig, boolean canDelete) {
        return masterLogic == null ? null : masterLogic.getWorkerStatus(canViewConfig, canDelete);
    }

    public GridWorkerController getWorker(Long id) {
        return masterLogic == null ? null : masterLogic.getWorker(id);
    }

    public List<GridWorkerController> workerListSnapshot() {
        return masterLogic == null ? null : masterLogic.workerListSnapshot();
    }

    public List<GridStandbyCoreController> standbyListSnapshot() {
        return masterLogic == null ? null : masterLogic.standbyListSnapshot();
    }

    public boolean updateGridWorker(long id, GridWorkerAdto data, AuditSession auditSession) {
        return masterLogic != null && masterLogic.updateGridWorker(id, data, auditSession);
    }

    public boolean isRestartRequired() {
        return masterLogic != null && masterLogic.isRestartRequired();
    }

    public long calculateDownloadLimit() {
        return masterLogic == null ? 0L : masterLogic.calculateDownloadLimit();
    }

    public void redirectConfig(String path) throws IOException, GridActiveCoreLogic.RedirectConfigException {
        if (masterLogic != null) {
            masterLogic.redirectConfig(path);
        }
    }

    public void recalculateWsAddressesAndSendToWorkers() {
        if (masterLogic != null) {
            masterLogic.recalculateWsAddressesAndSendToWorkers();
        }
    }

    public List<GridCoreStatusAdto> getCoreStatus(boolean canViewConfig, boolean canEditConfig) {
        return masterLogic == null ? null : masterLogic.getMasterStatus(canViewConfig, canEditConfig);
    }

    public boolean isCoreOnline(long id) {
        return masterLogic != null && masterLogic.isMasterOnline(id);
    }

    public GridStandbyCoreController getCoreController(long id) {
        return masterLogic == null ? null : masterLogic.getMasterController(id);
    }

    public void handleLocalCoreUpdate(GridCoreAdto data) throws IOException {
        if (masterLogic != null) {
            masterLogic.handleLocalMasterUpdate(data);
        }
    }

    public List<GridCore> getCores() {
        return masterLogic == null ? null : masterLogic.getMasters();
    }

    public GridMasterVerifyConnectResult canConnectToWsAddress(String wsAddress, long targetId) {
        return masterLogic == null ? GridMasterVerifyConnectResult.FAILURE : masterLogic.canConnectToWsAddress(wsAddress, targetId);
    }

    /**
     * The device id (long id) of the device a boundary service reports, or null when no device is
     * known. The serial number the boundary service reports is looked up as the device id; the
     * type and name are only logged.
     */
    public String reconcileBoundaryDeviceToDid(String type, String serialNumber, String deviceName) {
        if (StringUtil.isEmpty(serialNumber)) {
            return null;
        }
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            Device device = ctxt.db.devices.findByDid(serialNumber, false);
            if (device == null) {
                LOG.info("No device %s (%s, %s) for boundary service", serialNumber, type, deviceName);
                return null;
            }
            return device.getLongId();
        }
    }

    /** Stops and starts the boundary service of the active core, e.g. for new listen settings. */
    public void restartBoundaryServices(String reason) {
        if (coreLogic() != null) {
            LOG.info("Restarting boundary services: %s", reason);
            coreLogic().dev_manualStop();
            coreLogic().dev_manualStart();
        }
    }

    /**
     * The API key the boundary service's grid log-in session runs with, made on first use.
     * The boundary service is the BAS agent, so the key has that role.
     */
    public ApiKey getBoundaryServiceApiKey() {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            ApiKey key = ctxt.db.apiKeys.findOrCreateByApiRole(BOUNDARY_SERVICE_API_KEY_NAME, ApiKeyRole.BAS_AGENT);
            ctxt.commit();
            return key;
        }
    }

    /** Developer quick grid of local workers; null when none is running. */
    public QuickGridLogic quickGrid() {
        return quickGridLogic;
    }

    /**
     * Where download streams for a request id are handed in: the worker's registry on a worker,
     * the core's own registry elsewhere.
     */
    public DownloadRequestRegistry getDownloadRequestRegistry() {
        return workerLogic != null ? workerLogic.getWorkerDownloadRequestRegistry() : logic.getDownloadManager().getMasterDownloadRequestRegistry();
    }

    /** The upload address of a ready download worker picked at random, or null when there is none. */
    public String getRandomWorkerDownloadServerUrl() {
        List<GridWorkerController> workers = workerListSnapshot();
        if (workers == null) {
            return null;
        }
        List<String> urls = workers.stream().filter(GridWorkerController::isReadyDownloadServer)
                .map(GridWorkerController::getWorkerWebUploadUrl).filter(u -> !StringUtil.isEmpty(u)).toList();
        return urls.isEmpty() ? null : urls.get(java.util.concurrent.ThreadLocalRandom.current().nextInt(urls.size()));
    }

    // ---- node capabilities

    public int getCodecServerCount() {
        return isWorker() && workerLogic != null ? workerLogic.getCodecServerCount() : initSettings.getCodecServerCount();
    }

    public int getExportRunnerCount() {
        return isWorker() && workerLogic != null ? workerLogic.getExportRunnerCount() : initSettings.getExportRunnerCount();
    }

    public boolean hasExportRunners() {
        return getExportRunnerCount() > 0;
    }

    public boolean hasImportRunners() {
        return isWorker() ? workerLogic != null && workerLogic.hasImportRunners() : isDbCore();
    }

    /** Only a worker can be told by the core to use export hardware acceleration. */
    public boolean isExportHardwareAccelerateConfigured() {
        return isWorker() && workerLogic != null && workerLogic.isExportHardwareAccelerateConfigured();
    }

    /**
     * On a worker, the address of the core as the worker's public host; null elsewhere, where the
     * node's own public address applies.
     */
    public HostHeaders calculateHostHeaders() {
        String coreUrl = isWorker() ? getCoreUrl() : null;
        if (StringUtil.isEmpty(coreUrl)) {
            return null;
        }
        try {
            URI uri = URI.create(coreUrl);
            return uri.getHost() == null ? null : new HostHeaders(uri.getHost(), uri.getPort());
        } catch (IllegalArgumentException e) {
            LOG.warn("Cannot read core address %s: %s", coreUrl, e.getMessage());
            return null;
        }
    }

    /**
     * Hands out device status control locks, one holder per device in the whole grid: the core
     * holds them, and a worker asks the core for them (DEV_LOCK).
     */
    public DeviceStatusControlLockManager getDeviceStatusControlLockManager() {
        return workerLogic != null ? workerLogic.getWorkerDeviceLocker() : masterDeviceStatusControlLockManager;
    }

    /**
     * Where the media server looks up session resources: the worker's store, which asks the core,
     * on a worker; the node's own store elsewhere.
     */
    public ReadableMediaResourceStore getReadableMediaResourceStore() {
        return workerLogic != null ? workerLogic.getWorkerMediaResourceStore() : logic.getMediaResourceStore();
    }

    /** Picks where agents upload the data of download requests: this node or a download worker. */
    public GridDownloadRequestHandler getDownloadRequestHandler() {
        return downloadRequestHandler;
    }

    // ---- worker side

    public WorkerConfig getWorkerConfig() {
        return workerLogic == null ? null : workerLogic.getWorkerConfig();
    }

    public void workerStartupComplete() {
        if (workerLogic != null) {
            workerLogic.startupComplete();
        }
    }

    /** Reports to the core that this worker could not start. */
    public void notifyStartUpError(String message) {
        if (workerLogic != null) {
            workerLogic.notifyStartUpError(message);
        }
    }

    public WorkerKeepAliveMsg getWorkerKeepAliveMessage() {
        return workerLogic == null ? null : workerLogic.getWorkerKeepAliveMessage();
    }

    /** The core's licence state as received when this worker connected. */
    public WorkerLicenceState getWorkerInitialLicenceState() {
        return workerLogic == null ? null : workerLogic.getInitialLicenceState();
    }

    /** The encryptor of a worker, which asks the core for the key. */
    public KeyEncryptor getWorkerKeyEncryptor() {
        return workerLogic == null ? null : workerLogic.getKeyEncryptor();
    }

    public void updateTranscriptJobOnCore(TranscriptJob job) {
        if (workerLogic != null) {
            workerLogic.updateTranscriptJobOnCore(job);
        }
    }

    public void updateExportJobOnCore(ExportJob job) {
        if (workerLogic != null) {
            workerLogic.updateExportJobOnCore(job);
        }
    }

    /** A worker asks the core to set the export tracking status of an exported clip. */
    public void updateClipExportTrackingStatusOnCore(ExportJob job, Long clipId, TrackedExportStatus status) {
        if (workerLogic != null) {
            workerLogic.updateClipExportTrackingStatusOnCore(job, clipId, status);
        }
    }

    /** A worker tells the core about a video file it stored. */
    public void notifyNewVideoFile(VideoFile videoFile) {
        if (workerLogic != null) {
            workerLogic.notifyNewVideoFile(videoFile);
        }
    }

    public boolean isGridWorkerSmsNotificationsEnabled() {
        WorkerConfig config = isWorker() ? getWorkerConfig() : null;
        return config != null && config.smsNotificationsEnabled;
    }

    public boolean isGridWorkerEmailNotificationsEnabled() {
        WorkerConfig config = isWorker() ? getWorkerConfig() : null;
        return config != null && config.emailNotificationsEnabled;
    }

    public boolean isGridWorkerHttpNotificationsEnabled() {
        WorkerConfig config = isWorker() ? getWorkerConfig() : null;
        return config != null && config.httpNotificationsEnabled;
    }

    // ---- shut down

    public void shuttingDown(boolean restarting) {
        if (masterLogic != null) {
            masterLogic.shuttingDown(restarting);
        }
        if (workerLogic != null) {
            workerLogic.shuttingDown(restarting);
        }
    }

    public void shutdown() {
        if (masterLogic != null) {
            masterLogic.shutdown();
        }
        if (workerLogic != null) {
            workerLogic.shutdown();
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Chooses the media server of API media sessions; the web server adds/clears the local one. */
    public MediaSessionRequestManager getMediaSessionRequestHandler() {
        return mediaSessionRequestManager;
    }
}
