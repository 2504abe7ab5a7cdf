/*
 * Decides whether this service runs as an active grid core, a standby core, or both until the role
 * is settled, and forwards grid requests to whichever logic object exists. The constructor picks
 * candidate logics from the local master properties file. completeMasterInitialisation, called
 * later, migrates legacy settings, checks them against init settings, creates the core's record
 * and file if needed, starts the grid web server, and keeps only the active or only the standby
 * logic depending on whether this process holds the database mastership. Most query methods return
 * null, false, zero or FAILURE when the matching logic is absent.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.boundary.BoundaryService;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.grid.dto.VerifyWorkerResponseMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.PssStringUtil;
import com.albenex.pss.manager.webserver.api.dto.GridCoreAdto;
import com.albenex.pss.manager.webserver.api.dto.GridCoreStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridSummaryStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class GridCoreLogic {
	private static final Log LOG = Log.makeLog();
	
	private final Logic logic;
	private final GridLogic gridLogic;
	private final InitSettings initSettings;
	private final ScheduledExecutorService executor;
	private final boolean gridEnabled;
	/**
	 * Null on a standby core once initialisation completes, so every use below checks for null
	 * first.
	 */
	private GridActiveCoreLogic activeMasterLogic;
	/**
	 * Null on an active core after initialisation; getActiveWsAddress, notifyNotDbMaster and
	 * isValidActiveAuthHeader depend on it.
	 */
	private GridStandbyCoreLogic standbyMasterLogic;
	/**
	 * Created only when this core is or may become active, so config and status queries return
	 * null on a pure standby.
	 */
	private GridConfigLogic configLogic;
	/**
	 * Stays null when no properties file exists, until setMasterProperties or the unit test hook
	 * supplies one.
	 */
	private GridMasterProperties masterProperties;
	/**
	 * Changes only in completeMasterInitialisation, and only away from INITIALISING, to STANDBY or
	 * ACTIVE.
	 */
	private GridMasterState masterState = GridMasterState.INITIALISING;
	/**
	 * Latched true by syncMasterInitSettings; only the unit test reset clears it.
	 */
	private boolean restartRequired;
	/**
	 * Created only when grid core settings are enabled at completeMasterInitialisation.
	 */
	private GridWebServer gridWebServer;
	/**
	 * Null until setReadyForWorkers or dev_manualStart, and again after dev_manualStop.
	 */
	private BoundaryService boundaryService;

	/**
	 * A failure to read the properties file propagates out of the constructor.
	 */
	GridCoreLogic(Logic logic, GridLogic gridLogic, ScheduledExecutorService executor, boolean gridEnabled) throws Exception {
		this.logic = logic;
		this.initSettings = logic.getInitSettings();
		this.gridLogic = gridLogic;
		this.executor = executor;
		this.gridEnabled = gridEnabled;
		initialiseMasterLogic();
	}
	
	/**
	 * With grid disabled, only a non-grid active logic is created. A file marked primary gives
	 * active plus config logic, and a non-primary file gives standby only. With no file, all three
	 * are made because the role is settled later. The local masterProperties is the same object
	 * loadMasterSettingsFile stores in the field.
	 */
	private void initialiseMasterLogic() throws Exception {
		if (gridEnabled) {
			GridMasterProperties masterProperties = loadMasterSettingsFile();
			if (masterProperties != null) {
				if (masterProperties.getPrimary()) {
					activeMasterLogic = new GridActiveCoreLogic(logic, gridLogic, executor, true);
					configLogic = new GridConfigLogic(logic, gridLogic);
				} else {
					standbyMasterLogic = new GridStandbyCoreLogic(logic, gridLogic, executor);
				}
			} else {
				activeMasterLogic = new GridActiveCoreLogic(logic, gridLogic, executor, true);
				standbyMasterLogic = new GridStandbyCoreLogic(logic, gridLogic, executor);
				configLogic = new GridConfigLogic(logic, gridLogic);
			}
		} else {
			activeMasterLogic = new GridActiveCoreLogic(logic, gridLogic, executor, false);
		}
	}
	
	public GridActiveCoreLogic activeCoreLogic() {
		return activeMasterLogic;
	}

	GridMasterProperties getMasterProperties() {
		return masterProperties;
	}

	public GridMasterState getMasterState() {
		return masterState;
	}
	
	public BoundaryService getBoundaryService() {
		return boundaryService;
	}

	/**
	 * The boundary service stops first, then the active and standby logic, then the web server;
	 * only the active logic receives the restarting flag.
	 */
	void shuttingDown(boolean restarting) {
		if (boundaryService != null) {
			boundaryService.shuttingDown();
		}
		if (activeMasterLogic != null) {
			activeMasterLogic.shutdown(restarting);
		}
		if (standbyMasterLogic != null) {
			standbyMasterLogic.shutdown();
		}
		if (gridWebServer != null) {
			gridWebServer.shutdown();
		}
	}

	void shutdown() {
		if (boundaryService != null) {
			boundaryService.shutdown();
		}
	}

	/**
	 * Returns null without error when the file is absent, which leaves the role undecided. A read
	 * failure is logged and rethrown so startup fails. The field is assigned before load, so it
	 * stays set even if load throws.
	 */
	private GridMasterProperties loadMasterSettingsFile() throws IOException {
		if (!gridEnabled) {
			return null;
		}
		File localConfig = OsUtil.getNonRedirectedAppConfigDir();
		File masterIdFile = new File(localConfig, GridMasterProperties.FILENAME);
		if (masterIdFile.exists()) {
			try {
				masterProperties = new GridMasterProperties(masterIdFile); 
				masterProperties.load();
				return masterProperties;
			} catch (IOException e) {
				LOG.error(e, "Failed to read master properties file");
				throw e;
			}
		}
		LOG.info("No existing master properties file. One will be created at the end of service startup.");
		return null;
	}
	
	/**
	 * Does nothing on a core without standby logic.
	 */
	void delayAcquiringDbMutexIfSecondaryMaster() {
		if (standbyMasterLogic != null) {
			standbyMasterLogic.delayAcquiringDbMutexIfSecondaryCore();
		}
	}
	
	/**
	 * Order matters: migration copies init settings into grid core settings before
	 * syncMasterInitSettings compares them, so a fresh migration finds no difference. Outside safe
	 * startup mode, any difference means the grid settings were changed. Init settings are
	 * rewritten and then startup fails.
	 */
	void completeMasterInitialisation() throws Exception {
		migrateLegacyMasterConfigIfRequired();
		if (!initSettings.isSafeStartupMode()) {
			if (syncMasterInitSettings()) {
				throw new Exception("Grid master configuration has been changed unexpectedly in advanced settings file.");
			}
		}
		GridCoreSettings masterSettings = logic.getSettings().getGridCoreSettings();
		if (!masterSettings.enabled) {
			// Not a grid master
			return;
		}

		createMasterRecordAndPropertiesIfRequired();
		// A fresh 20-character key of lowercase letters and digits is drawn on every call, so the
		// header differs after each start.
		gridLogic.setGridAuthHeader("pss-grid " + PssStringUtil.createRandomKey("abcdefghijklmnopqrstuvwxyz0123456789", 20));
		
		gridWebServer = new GridWebServer(gridLogic, initSettings, masterSettings, gridEnabled); 
		// Without the database mastership the core turns standby and drops any active logic. With
		// it, the active logic is initialised and the standby logic dropped, but only while still
		// INITIALISING, so a repeat call leaves an active core as it is.
		if (!gridLogic.isDbMaster()) {
			if (standbyMasterLogic == null) {
				standbyMasterLogic = new GridStandbyCoreLogic(logic, gridLogic, executor);
			}
			standbyMasterLogic.initialise();
			if (activeMasterLogic != null) {
				activeMasterLogic.shutdown(false);
				activeMasterLogic = null;
			}
			if (masterState == GridMasterState.INITIALISING) {
				masterState = GridMasterState.STANDBY;
			}
		} else {
			if (masterState == GridMasterState.INITIALISING) {
				if (activeMasterLogic == null) {
					activeMasterLogic = new GridActiveCoreLogic(logic, gridLogic, executor, gridEnabled);
				}
				activeMasterLogic.initialise();
				if (configLogic == null) {
					configLogic = new GridConfigLogic(logic, gridLogic);
				}
				if (standbyMasterLogic != null) {
					standbyMasterLogic.shutdown();
					standbyMasterLogic = null;
				}
				masterState = GridMasterState.ACTIVE;
			}
		}
	}

	/**
	 * Runs only while newSettings is set, then saves it as false so later starts return early.
	 * Legacy values move from init settings into grid core settings. database.host is removed from
	 * init settings when this service manages the database server.
	 */
	private void migrateLegacyMasterConfigIfRequired() throws IOException {
		GridCoreSettings masterSettings = logic.getSettings().getGridCoreSettings();
		if (!masterSettings.newSettings) {
			return;
		}
		masterSettings.enabled = initSettings.getGridNodeType() == GridNodeType.CORE;
		if (!StringUtil.isEmpty(initSettings.getGridWebsocketPasswordRaw())) {
			masterSettings.password = initSettings.getGridWebsocketPasswordRaw();
		}
		masterSettings.csp = initSettings.getHttpContentSecurityMediaPolicy("*");
		// Legacy workers stay enabled only on a grid core.
		if (masterSettings.enableLegacyWorkers && !masterSettings.enabled) {
			masterSettings.enableLegacyWorkers = false;
		}
		if (initSettings.getDbHostRaw() != null) {
			masterSettings.workerDatabaseHost = initSettings.getDbHostRaw();
		} else {
			// Without a configured database host, workers are given the guessed public host.
			masterSettings.workerDatabaseHost = VdsSettings.guessPublicHost(null);
		}
		masterSettings.databaseAcceptAddresses = initSettings.getDbAdditionalAcceptAddresses();

		ArrayList<String> clears = new ArrayList<>(1);
		if (initSettings.getDbManageServer()) {
			clears.add("database.host");
		}	
		initSettings.updateSettings(null, clears);

		masterSettings.newSettings = false;
		logic.settingsLogic().updateSettings(settings -> settings.setGridCoreSettings(masterSettings), AuditSession.SYSTEM);
	}
	

	/**
	 * Moves a legacy grid URL into this core's database record, looked up by the ID in
	 * masterProperties. A URL in grid core settings wins and is then cleared from settings. One
	 * taken from init settings is copied but left there.
	 */
	private void migrateLegacyMasterConfigIfRequired2() {
		boolean clearSetting = false;
		String legacyUrl = null;
		GridCoreSettings gridMasterSettings = logic.getSettings().getGridCoreSettings();
		if (!StringUtil.isEmpty(gridMasterSettings.gridUrl)) {
			legacyUrl = gridMasterSettings.gridUrl;
			gridMasterSettings.gridUrl = null;
			clearSetting = true;
		} else if (!StringUtil.isEmpty(initSettings.getGridWebUri())) {
			legacyUrl = initSettings.getGridWebUri();
		}

		if (legacyUrl != null) {
			try (PssHibernateThreadContext ctxt = logic.getContext()) {
				GridCore me = ctxt.db.gridCore.find(masterProperties.getId().longValue());
				me.setWebAddress(legacyUrl);
				ctxt.commit();
			}
		}
		
		if (clearSetting) {
			logic.settingsLogic().updateSettings(settings -> settings.setGridCoreSettings(gridMasterSettings), AuditSession.SYSTEM);
		}
	}
	
	/**
	 * Creates a record only when this process holds the database mastership. A file lacking an ID
	 * gets a record with the file's primary flag. A missing file gets a primary record plus the
	 * legacy URL migration. A non-mastership core with an ID-less file only logs the problem.
	 */
	private void createMasterRecordAndPropertiesIfRequired() throws IOException {
		if (!gridEnabled) {
			return;
		}
		if (masterProperties != null) {
			if (masterProperties.getId() == null) {
				if (gridLogic.isDbMaster()) {
					createMasterAndWriteLocalSettings(masterProperties.getPrimary());
				} else {
					LOG.error("Grid properties file %s is missing the master ID.", GridMasterProperties.FILENAME);
				}
			}
		} else if (gridLogic.isDbMaster()) {
			createMasterAndWriteLocalSettings(true);
			migrateLegacyMasterConfigIfRequired2();
		}
	}

	/**
	 * The file is written from the created entity's ID and primary flag.
	 */
	private void createMasterAndWriteLocalSettings(boolean primary) throws IOException {
		GridCore entity = gridLogic.createNewMasterEntity(VdsSettings.guessPublicHost(null), primary);
		gridLogic.writeMasterSettingsFile(entity.getId(), entity.isPrimaryNode());
	}
	
	/**
	 * Writes grid core settings back into init settings where they differ, and reports whether a
	 * restart is needed. For example, if settings are enabled but the init node type is not CORE,
	 * grid.nodeType is set to CORE and true is returned. Because restartRequired is a field, a
	 * later call with no differences still returns true.
	 */
	boolean syncMasterInitSettings() throws IOException {
		GridCoreSettings masterSettings = logic.getSettings().getGridCoreSettings();
		HashMap<String, String> updates = new HashMap<>(3);
		ArrayList<String> clears = new ArrayList<>(3);
		boolean canUpdateDbConfig = !logic.isUsingExternalDatabase();
		
		if (masterSettings.enabled != (initSettings.getGridNodeType() == GridNodeType.CORE)) {
			// Grid node type changed.
			LOG.info("Grid node type updated, restart required");
			this.restartRequired = true;
			if (masterSettings.enabled) {
				updates.put("grid.nodeType", GridNodeType.CORE.name());
			} else {
				clears.add("grid.nodeType");
			}
		}

		// Both values are trimmed and null counts as empty, so whitespace-only differences are
		// ignored.
		if (!StringUtil.areEqualTrimmedToEmpty(masterSettings.password, initSettings.getGridWebsocketPasswordRaw())) {
			// Grid password changed
			LOG.info("Grid password updated, restart required");
			this.restartRequired = true;
			if (!StringUtil.isEmpty(masterSettings.password)) {
				updates.put("grid.websocket.password", masterSettings.password);
			} else {
				clears.add("grid.websocket.password");
			}
		}

		// Accept addresses are compared only for an enabled core using its own, non-external
		// database.
		if (canUpdateDbConfig && masterSettings.enabled) {
			if (!StringUtil.areEqual(StringUtil.trimToEmpty(masterSettings.databaseAcceptAddresses), StringUtil.trimToEmpty(initSettings.getDbAdditionalAcceptAddresses()))) {
				// Database additional accept addresses changed
				LOG.info("Database additional accept addresses updated, restart required");
				this.restartRequired = true;
				if (!StringUtil.isEmpty(masterSettings.databaseAcceptAddresses)) {
					updates.put("database.acceptAddresses", masterSettings.databaseAcceptAddresses);
				} else {
					clears.add("database.acceptAddresses");
				}
			}
		}

		// Init settings are written only when something changed.
		if (!updates.isEmpty() || !clears.isEmpty()) {
			initSettings.updateSettings(updates, clears);
		}
		return this.restartRequired;
	}

	void notifyGridSettingsUpdated() {
		if (activeMasterLogic != null) {
			activeMasterLogic.notifyGridSettingsUpdated();
		}
	}

	String getMasterUrl() {
		return activeMasterLogic == null ? null : activeMasterLogic.getMasterUrl();
	}

	/**
	 * The boundary service is started even without an active logic, such as on a standby core.
	 */
	void setReadyForWorkers(WorkerConfig workerConfig) {
		if (activeMasterLogic != null) {
			activeMasterLogic.setReadyForWorkers(workerConfig);
		}
		
		startBoundaryService(logic.getSettings().getGridCoreSettings());
	}

	/**
	 * Only an active core has workers to notify.
	 */
	void broadcastFileSpaceConfigChange() {
		if (activeMasterLogic != null) {
			for (GridWorkerController worker : activeMasterLogic.workerListSnapshot()) {
				worker.sendFileSpaceConfigChanged();
			}
		}
	}

	GridSummaryStatusAdto getSummaryStatus() {
		return configLogic == null ? null : configLogic.getSummaryStatus();
	}
	
	GridWorkerStatusAdto getWorkerStatus(long id, boolean canViewConfig, boolean canDelete) {
		return configLogic == null ? null : configLogic.getWorkerStatus(id, canViewConfig, canDelete);
	}
	
	List<GridWorkerStatusAdto> getWorkerStatus(boolean canViewConfig, boolean canDelete) {
		return configLogic == null ? null : configLogic.getWorkerStatus(canViewConfig, canDelete);
	}
	
	GridWorkerController getWorker(Long id) {
		return activeMasterLogic == null ? null : activeMasterLogic.getWorker(id.longValue());
	}
	
	List<GridWorkerController> workerListSnapshot() {
		return activeMasterLogic == null ? null : activeMasterLogic.workerListSnapshot();
	}

	List<GridStandbyCoreController> standbyListSnapshot() {
		return activeMasterLogic == null ? null : activeMasterLogic.standbyListSnapshot();
	}

	/**
	 * A standby core answers NOT_ACTIVE and names the active core's address when known; otherwise,
	 * and for a core with neither logic, it says unknown.
	 */
	GridWorkerConfigResult testMasterConnection(String masterWsUri, String password) {
		if (activeMasterLogic != null) {
			return activeMasterLogic.testMasterConnection(masterWsUri, password);
		} else {
			String activeMasterName = null;
			if (standbyMasterLogic != null) {
				activeMasterName = standbyMasterLogic.getActiveWsAddress();
			}
			return GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.NOT_ACTIVE,
					String.format("This master node is not active. The current active master node is %s", activeMasterName == null ? "unknown" : activeMasterName));
		}
	}

	boolean isRestartRequired() {
		return restartRequired;
	}

	long calculateDownloadLimit() {
		return activeMasterLogic != null ? activeMasterLogic.calculateDownloadLimit() : 0L;
	}

	void redirectConfig(String path) throws IOException, GridActiveCoreLogic.RedirectConfigException {
		if (activeMasterLogic != null) {
			activeMasterLogic.redirectConfig(path);
		}
	}
	
	Long getMasterId() {
		return masterProperties== null ? null : masterProperties.getId();
	}

	List<GridCoreStatusAdto> getMasterStatus(boolean canViewConfig, boolean canEditConfig) {
		return configLogic == null ? null : configLogic.getMasterStatus(canViewConfig, canEditConfig);
	}

	GridStandbyCoreController getMasterController(long id) {
		return activeMasterLogic == null ? null : activeMasterLogic.getStandbyMaster(id);
	}

	void recalculateWsAddressesAndSendToWorkers() {
		if (activeMasterLogic != null) {
			activeMasterLogic.recalculateWsAddressesAndSendToWorkers();
		}
	}

	String getActiveWsAddress() {
		return standbyMasterLogic != null ? standbyMasterLogic.getActiveWsAddress() : null;
	}

	void handleLocalMasterUpdate(GridCoreAdto data) throws IOException {
		if (configLogic != null) {
			configLogic.handleLocalMasterUpdate(data);
		}
		if (activeMasterLogic != null) {
			activeMasterLogic.handleLocalMasterUpdate(data);
		}
	}

	List<GridCore> getMasters() {
		return configLogic == null ? null : configLogic.getMasters();
	}

	boolean updateGridWorker(long id, GridWorkerAdto data, AuditSession auditSession) {
		if (configLogic != null) {
			return configLogic.updateGridWorker(id, data, auditSession);
		}
		return false;
	}

	public void setMasterProperties(GridMasterProperties masterProperties) {
		this.masterProperties = masterProperties;
	}

	/**
	 * Called when the database mastership was not acquired. Startup fails only for a standby that
	 * has not learned an active core's address; a core without standby logic passes.
	 */
	public void notifyNotDbMaster() throws ServerConnectionException {
		if (standbyMasterLogic != null) {
			// A standby master that knows no active master cannot start
			if (standbyMasterLogic.getActiveWsAddress() == null) {
				throw new ServerConnectionException(ServerConnectionException.ConErr.SERVER_INIT_FAILED, "Service could not acquire app mutex or connect to an active master node.");
			}
		}
	}

	public GridStandbyStatus getStandbyStatus() {
		return standbyMasterLogic != null ? standbyMasterLogic.getStandbyState() : null;
	}

	/**
	 * True after completeMasterInitialisation dropped the active logic, or when the properties
	 * file marked this core non-primary before that.
	 */
	public boolean isStandbyMode() {
		return activeMasterLogic == null && standbyMasterLogic != null;
	}

	public boolean isMasterOnline(long id) {
		return activeMasterLogic != null ? activeMasterLogic.isMasterOnline(id) : false;
	}
	
	/**
	 * Checks from the active core using this grid's password. No reply, or a reply refusing
	 * workers, gives FAILURE. A reply whose core ID equals targetId gives SUCCESS, and any other
	 * ID gives CONNECTED_WRONG_ID. Any exception, and a core that is not active, also give
	 * FAILURE.
	 */
	public GridMasterVerifyConnectResult canConnectToWsAddress(String wsAddress, long targetId) {
		if (activeMasterLogic != null) {
			try {
				GridCoreSettings gridMasterSettings = logic.getSettings().getGridCoreSettings();
				String password = gridMasterSettings.getPassword();
				VerifyWorkerResponseMsg response = activeCoreLogic().verifyMasterConnection(wsAddress, password);
				if (response == null) {
					LOG.warn("No response from grid master at %s", wsAddress);
					return GridMasterVerifyConnectResult.FAILURE;
				}
				if (!response.gridWorkersAllowed) {
					LOG.warn("Grid master at %s is not accepting worker connections", wsAddress);
					return GridMasterVerifyConnectResult.FAILURE;
				}
				return response.coreId.longValue() == targetId ? GridMasterVerifyConnectResult.SUCCESS : GridMasterVerifyConnectResult.CONNECTED_WRONG_ID; 
			} catch (Exception e) {
				LOG.error(e, "Could not connect to master at %s", wsAddress);
				return GridMasterVerifyConnectResult.FAILURE;
			}
		}
		return GridMasterVerifyConnectResult.FAILURE;
	}

	public boolean isValidActiveAuthHeader(String auth) {
		return standbyMasterLogic != null ? standbyMasterLogic.isValidActiveAuthHeader(auth) : false;
	}

	/**
	 * The listen address and port are read from current settings at each call, so dev_manualStart
	 * uses values changed since the last start.
	 */
	private void startBoundaryService(GridCoreSettings masterSettings) {
		LOG.info("Attempting to launch Boundary Service");
		boundaryService = new BoundaryService(initSettings, masterSettings, logic.getSettings().boundaryServiceListenAddress(), logic.getSettings().boundaryServerListenPort());
	}
	
	/** Developer page: stops the boundary service without stopping the core. */
	public void dev_manualStop() {
		if (boundaryService != null) {
			boundaryService.shutdown();
			boundaryService = null;
		}
	}

	/** Developer page: starts the boundary service again with the current settings. */
	public void dev_manualStart() {
		if (boundaryService == null) {
			startBoundaryService(logic.getSettings().getGridCoreSettings());
		}
	}

	/**
	 * Runs both migration steps in order, whatever this core's role.
	 */
	void unitTest_migrateSettings() throws IOException {
		migrateLegacyMasterConfigIfRequired();
		migrateLegacyMasterConfigIfRequired2();
	}
	
	/**
	 * Replaces the properties and rewrites the local file before overriding the active logic's
	 * entity.
	 */
	void unitTest_override(GridCore master, GridMasterProperties properties) throws  IOException {
		masterProperties = properties;
		gridLogic.writeMasterSettingsFile(properties.getId(), properties.getPrimary());
		if (activeMasterLogic != null) {
			activeMasterLogic.unitTest_overrideMasterEntity(master);
		}
	}
	
	/**
	 * Clears the latched flag, then fires a change marked as a grid core settings update so
	 * listeners react as if grid settings had changed.
	 */
	void unitTest_resetRestartRequired() {
		LOG.info("Unit test manual reset of grid restart required"); 
		this.restartRequired = false;
		ConfigChangeInfo fakeConfigChange = new ConfigChangeInfo();
		fakeConfigChange.gridCoreSettingsUpdated = true;
		logic.fireConfigurationChanged(fakeConfigChange);
	}
}
