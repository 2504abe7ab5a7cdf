package com.albenex.pss.manager.model;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.clientserver.RestartRequiredException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.comms.CommsServer;
import com.albenex.pss.manager.db.DatabaseCreateConfig;
import com.albenex.pss.manager.db.DatabaseServerFactory;
import com.albenex.pss.manager.db.PasswordFileHelper;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.db.PssDatabaseServer;
import com.albenex.pss.manager.db.PssDbInitException;
import com.albenex.pss.manager.db.UpgradeRequirements;
import com.albenex.pss.manager.db.VersionUpgradeFailed;
import com.albenex.pss.manager.db.VersionUpgradeRequiredException;
import com.albenex.pss.manager.hibernate.AppMutexAlreadyLockedException;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.hibernate.HibernateThreadContext;
import com.albenex.pss.manager.hibernate.InitInfrastructureDirError;
import com.albenex.pss.manager.hibernate.Thrunnable;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.export.ExportLogic;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.grid.GridNodeType;
import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.logic.hookscript.HookScriptManager;
import com.albenex.pss.manager.logic.hookscript.startup.StartupHookHandler;
import com.albenex.pss.manager.logic.hookscript.startup.StartupHookHandlerActions;
import com.albenex.pss.manager.logic.hookscript.startup.StartupHookTmpFileHandler;
import com.albenex.pss.manager.logic.hookscript.startup.VdsSiteSecretRetriever;
import com.albenex.pss.manager.logic.incidents.IncidentLogic;
import com.albenex.pss.manager.logic.livestats.LiveStatsTracker;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.logic.usb.UsbDrivers;
import com.albenex.pss.manager.logic.usbtransfer.UsbTransferLogic;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsAppSettingsBuilder;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsAppSettingsBuilderFactory;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceCollection;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.monitor.SystemWarning;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.util.DirPermissionCheckPolicy;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.ShutdownWatcher;
import com.albenex.pss.manager.webserver.WebserverException;
import com.albenex.pss.platform.PlatformMonitor;
import com.albenex.pss.service.PssServiceException;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;


public class LogicImpl implements Logic {

    private static final Log LOG = Log.makeLog();

    /**
     * This is static, so it is shared by every instance. When set, the private folder permission
     * check is skipped.
     */
    private static boolean unitTestingAndNotFirstLogicStartup;

    private boolean initialised = false;

    private Logic proxy;
    private PssDatabaseServer dbServer;
    private PssDatabase db;
    private Filesystem filesystem;
    private FileStorageLogic fileStorageLogic;
    private Consumer<Settings> settingsTweaker;
    private boolean shuttingDown;
    private CommsServer commsServer;
    private UsbDrivers usbDrivers = new UsbDrivers();

    private InitSettings initSettings;
    private final Site site;
    private Discovery discovery;

    private PssServerListenerSet listeners = new PssServerListenerSet(this);

    private VdsClient vdsClient;
    private WebServerController webServerController;
    private DeviceLogic deviceLogic;
    private GridLogic gridLogic;
    private DockControllerLogic dockControllerLogic;
    private ExportLogic exportLogic;
    private IncidentLogic incidentLogic;
    private LiveStatsTracker liveStatTracker;
    private SettingsLogic settingsLogic;
    private UsbTransferLogic usbTransferLogic;

    public boolean initialiseLogic(String loadDataPath, boolean confirmFixFolderPermissions) throws Exception {
        return initialiseLogic(loadDataPath, confirmFixFolderPermissions, false);
    }

    private void initialiseUsbTransferLogic() {
        EcmsAppSettingsBuilder ecmsConfigBuilder = new EcmsAppSettingsBuilderFactory(this).create();
        usbTransferLogic = UsbTransferLogic.create(this, ecmsConfigBuilder, listeners);

    }

    private void quitLogic(AtomicBoolean mustBeFixedOnWorkerWithSwingUi) {
        if (!initialised) {
            // This is read before quit() runs. A null gridLogic means start up failed before grid
            // logic existed; that counts as a DB core, so no service restart follows.
            boolean dbCore = gridLogic == null || gridLogic.isDbCore();
            try {
                // Might throw if failed very early, like when connecting to database:
                quit();
            } catch (Throwable e) {
                LOG.error(e, "Incomplete clean up after failed start up");
            }
            // Workers restart the service after a failed start unless the problem must be fixed
            // through the desktop UI. Standby cores (not DB core) always restart.
            if (initSettings.getGridNodeType() == GridNodeType.WORKER) {
                if (mustBeFixedOnWorkerWithSwingUi.get()) {
                    LOG.info("Grid worker: run desktop UI against this worker to fix startup problem");
                } else {
                    LOG.info("Grid worker: shutting down service after failed startup");
                    // The restart runs on its own thread, so quitLogic returns without waiting for
                    // it.
                    new Thread(this::doServiceRestartNow).start();
                }
            } else if (!dbCore) {
                LOG.info("Grid standby core: shutting down service after failed startup");
                new Thread(this::doServiceRestartNow).start();
            }
        }
    }

    private void notifyGridStartupComplete() throws IOException {
        // Only the DB core publishes WorkerConfig. Workers report completion instead, and nodes
        // that are neither do nothing.
        if (gridLogic.isDbCore()) {
            WorkerConfig workerConfig = new WorkerConfig();
            workerConfig.licensed = PssOptionalFeature.hasGrid();
            workerConfig.dbType = DatabaseType.get();
            // A plain CORE node gives workers the database host configured for workers. Any other
            // DB-core node passes its own configured database host.
            workerConfig.dbHost = gridLogic.getNodeType() == GridNodeType.CORE ?
                getSettings().getGridCoreSettings().workerDatabaseHost :
                initSettings.getDbHost();
            workerConfig.dbPort = initSettings.getDbPort();
            workerConfig.dbPassword = PasswordFileHelper.getPassword(initSettings);
            workerConfig.codecOverrides = initSettings.getCodecOverrides();
            workerConfig.coreGridWebUri = gridLogic.getCoreUrl();
            workerConfig.loopbackGridWebUri = gridLogic.getLoopbackUrl();
            workerConfig.jdbcConnectionString = initSettings.getJdbcConnectionString();
            workerConfig.authHeader = gridLogic.getGridAuthHeader();
            workerConfig.adoConnectionString = initSettings.getAdoConnectionString();
            workerConfig.fileStorageUsesEncryptedKeys = fileStorageLogic.usesEncryptedKeys();
            workerConfig.smsNotificationsEnabled = initSettings.getGridWorkerSmsNotificationsEnabled();
            workerConfig.emailNotificationsEnabled = initSettings.getGridWorkerEmailNotificationsEnabled();
            workerConfig.httpNotificationsEnabled = initSettings.getGridWorkerHttpNotificationsEnabled();
            gridLogic.setReadyForWorkers(workerConfig);
        } else if (gridLogic.isWorker()) {
            gridLogic.workerStartupComplete();
        }
    }

    @Override
    public boolean isFetchSiteSecretUseful() {
        // Fetching the site secret is useful only when a service-start hook script exists.
        return OsUtil.findHookScriptFileIfExists(OsUtil.Hook.SVC_START,false) != null;
    }

    private StartupHookHandler getStartupHookHandler() {
        // This adapter routes the hook handler's status and warning callbacks to this instance.
        StartupHookHandlerActions actions = new StartupHookHandlerActions() {
            @Override public void updateInitDetails(LogicInitDetails.InitDetailsStatus status, String message) {
                setInitDetails(status, message);
            }
            @Override public void addWarning(SystemWarning warning) {
                LogicImpl.this.addWarning(warning);
            }
        };
        return new StartupHookHandler(
            settingsLogic,
            actions,
            new VdsSiteSecretRetriever(),
            new HookScriptManager(),
            new StartupHookTmpFileHandler()
        );
    }

    @Override
    public File getDefaultFileSpaceParentDir() {
        return filesystem.getDefaultFileSpaceParentDir();
    }

    /**
     * Changing serialVersionUID stops instances serialised with the current value from
     * deserialising.
     */
    public static class FileSpaceInitSettings implements Serializable {
        private static final long serialVersionUID = -5496726632973737797L;
        public final Map<Filesystem.FileSpaceCategory,String> paths = new HashMap<>();
    }

    public Logic getInstance() {
        // Callers get the proxy rather than this, so DbLogic calls run in a Hibernate context.
        // Using it before initialisation succeeds is an Error.
        if (initialised) return proxy;
        throw new Error("Logic was not initialised successfully.");
    }

    /**
     * The dependency resolver and platform monitor are set up first. Discovery must exist before
     * it is registered as a comms handler and handed to the USB drivers.
     */
    private void initComplete(boolean testMode) throws WebserverException {
        initialiseDependencyResolver(testMode);
        PlatformMonitor.logicInitComplete(proxy);
        incidentLogic.initComplete();
        boolean acs = commsServer.isAgentConnectionServerEnabled();
        // When the agent connection server is disabled, discovery gets no comms server and is not
        // registered as its handler.
        discovery = new Discovery(acs ? commsServer : null, initSettings.getAcsExtraNetworksRegex(), proxy, listeners);
        usbDrivers.setDiscovery(discovery);
        commsServer.addDiscoveryDriverInstanceHandler(discovery);
        commsServer.addDiscoveryDeviceListHandler(discovery);
        if (acs) commsServer.addAgentConnectionServerHandler(discovery);
        // USB drivers and discovery start only when discovery is enabled in settings, this node is
        // the DB core and the devices feature is licensed.
        if (settingsLogic.getSettings().deviceDiscoveryEnabled() &&
                gridLogic.isDbCore() && PssOptionalFeature.hasDevices()) {
            usbDrivers.start();
            discovery.start();
        }
        webServerController.logicInitComplete(proxy);
        exportLogic.initComplete();
        vdsClient.logicInitComplete(proxy);
        deviceLogic.logicInitComplete(proxy);
        dockControllerLogic.logicInitComplete();
        liveStatTracker.logicInitComplete(proxy);
    }

    /**
     * The JSSE default trust manager reads these properties when the default SSL context is first
     * built, so this must run before any TLS use. Empty values leave the JVM defaults in place.
     */
    private void setupDefaultSslTrustStore() {
        // The OS default trust store type is passed as the fallback when no override is
        // configured.
        String overrideTrustStoreType = initSettings.getTrustStoreType(OsUtil.getDefaultTrustStoreType());
        if (!StringUtil.isEmpty(overrideTrustStoreType))
            System.setProperty("javax.net.ssl.trustStoreType", overrideTrustStoreType);
        String trustStore = initSettings.getTrustStore();
        if (!StringUtil.isEmpty(trustStore)) System.setProperty("javax.net.ssl.trustStore", trustStore);
        String trustStorePassword = initSettings.getTrustStorePassword();
        if (!StringUtil.isEmpty(trustStorePassword)) System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
    }

    private void initialiseLiveStats() {
        liveStatTracker = new LiveStatsTracker(initSettings, listeners);
    }

    /**
     * The field is assigned only after validation succeeds, so a failed initialise leaves
     * filesystem unchanged.
     */
    private void initialiseFilesystem() throws InitInfrastructureDirError, FileNotFoundException {
        File infrastructureDir = initSettings.getInfrastructureDir();
        assert infrastructureDir != null;
        File defaultFileSpaceParentDir = initSettings.getDefaultFileSpaceParentDir();
        assert defaultFileSpaceParentDir != null;
        Filesystem fs = new Filesystem();
        ValidationResult result = fs.initialise(
                infrastructureDir,
                defaultFileSpaceParentDir,
                initSettings.getExportTempDir());
        if (!result.isSuccess()) {
            throw new InitInfrastructureDirError(infrastructureDir.getPath(), result.getResultMessage());
        }
        filesystem = fs;
    }

    /**
     * Repeated start ups in unit tests skip this check. Only directories that already exist are
     * checked, so the array may be empty.
     */
    private void checkPrivateFolderPermissions(boolean fixFolderPermissions) throws DirectoryPermissionException, PssDbInitException, FileNotFoundException {
        if (unitTestingAndNotFirstLogicStartup) {
            return;
        }
        List<File> files = new ArrayList<>();
        File configDir = OsUtil.getNonRedirectedAppConfigDir();
        if (configDir.exists()) files.add(configDir);
        // This needs filesystem to be initialised first.
        File dbDir = filesystem.getPostgresDatabaseDir();
        if (dbDir.exists()) files.add(dbDir);
        DirPermissionCheckPolicy checkPolicy = initSettings.getDirPermissionCheckPolicy(site.preserveDbDirPermissions(), fixFolderPermissions);
        OsUtil.checkPrivateDirPermissions(checkPolicy, files.toArray(new File[files.size()]));
    }

    @SuppressWarnings("ConstantConditions")
    private void initialiseConfigFolder() throws FileNotFoundException, InitInfrastructureDirError, RestartRequiredException {
        File currentFolder = OsUtil.getAppConfigDir();
        File dataDir = OsUtil.getAppDataDir();
        // When config and data directories coincide, no folder is created here. mkdir creates one
        // level only, so the parent must already exist.
        if (!currentFolder.equals(dataDir)) {
            if (currentFolder.exists()) {
                if (!currentFolder.isDirectory())
                    throw new InitInfrastructureDirError(currentFolder.toString(),
                        String.format("Configuration folder %s cannot be created because it is a file.",
                                currentFolder));
            } else {
                LOG.info("Creating config folder %s", currentFolder);
                if (!currentFolder.mkdir())
                    throw new InitInfrastructureDirError(currentFolder.toString(),
                        "Cannot create directory " + currentFolder);
            }
        }
        initSettings.createConfigFileIfDoesNotExist();
    }

    /**
     * This is idempotent: the server is created only on the first call. It returns true on every
     * normal return, and factory failures propagate as exceptions.
     */
    private boolean initialiseDatabaseServer(String loadDataPath) throws PssDbInitException, VersionUpgradeRequiredException, VersionUpgradeFailed, IOException {
        boolean initialised = dbServer != null;
        if (!initialised) {
            dbServer = new DatabaseServerFactory().initialiseDatabaseServer(site, initSettings, filesystem, loadDataPath);
            initialised = true;
        }
        return initialised;
    }

    /**
     * This always returns true.
     */
    private boolean initialiseLoggingToFile() {
        LOG.info("Software version: %s", Version.getApplicationVersionLabel());
        LOG.info("Version=%s", Version.desc(null));
        LOG.info("Current user = %s", System.getProperty("user.name"));
        LOG.info("Default locale = %s", Locale.getDefault());
        return true;
    }

    private void initialiseDataGrid() throws PssServiceException {
        try {
            gridLogic = new GridLogic(this);
            gridLogic.initialise();
        } catch (Exception e) {
            // Any failure creating or initialising grid logic is wrapped as a service exception.
            throw new PssServiceException("Failed to start grid logic", e);
        }
    }

    private void initialiseGridCore() throws PssServiceException {
        try {
            gridLogic.completeCoreInitialisation();
        } catch (Exception e) {
            throw new PssServiceException("Failed to initialise grid core", e);
        }
    }

    /**
     * Workers use the connection details published by the core in WorkerConfig, with the
     * application mutex disabled.
     */
    private DatabaseCreateConfig createDatabaseConfigForWorker(
            String database, String username, WorkerConfig workerConfig) {
        return new DatabaseCreateConfig(workerConfig.dbType, workerConfig.dbHost, workerConfig.dbPort,
                database, username, workerConfig.dbPassword, workerConfig.jdbcConnectionString,
                false, initSettings.getDbPoolConfig());
    }

    private DatabaseCreateConfig createDatabaseConfig(String database, String username) throws IOException {
        // When this process manages the database server, the password comes from it; otherwise it
        // is read from the password file.
        String dbPassword = dbServer != null ? dbServer.getPassword(initSettings) : PasswordFileHelper.getPassword(initSettings);
        return new DatabaseCreateConfig(initSettings.getDbType(), initSettings.getDbHost(), initSettings.getDbPort(),
                database, username, dbPassword, initSettings.getJdbcConnectionString(),
                initSettings.getDbUseAppMutex(), initSettings.getDbPoolConfig());
    }

    /**
     * This does nothing once db is set and always returns true. Failures surface as exceptions,
     * with SQLException reported as SERVER_INIT_FAILED.
     */
    private boolean initialiseDatabase() throws ServerConnectionException, IOException, AppMutexAlreadyLockedException, PssDbInitException {
        if (db == null) {
            try {
                String username = "pss";
                String database = "pss";
                DatabaseCreateConfig dbConfig;
                if (gridLogic.isWorker()) {
                    WorkerConfig workerConfig = gridLogic.getWorkerConfig();
                    // An unlicensed worker still connects to the database; the missing licence is
                    // only logged.
                    if (!workerConfig.licensed) {
                        LOG.info("THIS WORKER WILL NOT BE USED - CORE HAS NO LICENCE");
                    }
                    dbConfig = createDatabaseConfigForWorker(database, username, workerConfig);
                } else {
                    dbConfig = createDatabaseConfig(database, username);
                }
                // The type is set globally before setup. notifyGridStartupComplete reads it back
                // with DatabaseType.get() to publish it to workers.
                DatabaseType.setDatabaseType(dbConfig.databaseType());
                db = PssDatabase.setup(dbConfig);
                boolean dbSetupOk = false;
                try {
                    UpgradeRequirements requirements = db.getUpgradeRequirements(
                        dbServer != null && dbServer.isNewlyInstalled(), gridLogic.isDbCore());
                    if (requirements.isCreateOrUpgradeRequired()) {
                        // Schema creation or upgrade needs the mutex, so this acquire is
                        // unconditional, unlike the try-acquire used when no upgrade is required.
                        db.acquireDatabaseMutex(ShutdownWatcher::halt, initSettings.getDbAppMutexTimeoutSeconds());
                        db.createOrUpgradeSchema(requirements);
                    } else {
                        if (gridLogic.isDbCore()) {
                            // A secondary core waits before trying for the mutex, which gives the
                            // primary core the first chance to take it.
                            gridLogic.delayAcquiringDbMutexIfSecondaryCore();
                            // A DB core that cannot get the application mutex within the timeout
                            // demotes itself to a non-DB core rather than failing. Only the holder
                            // of the mutex updates the application version info.
                            if (!db.tryAcquireDatabaseMutex(ShutdownWatcher::halt, initSettings.getDbAppMutexTimeoutSeconds())) {
                                gridLogic.setNotDbCore();
                            } else {
                                db.updateApplicationVersionInfo();
                            }
                        }
                    }
                    // Server upgrade finalization is bracketed by the before and after hooks. The
                    // after hook may wait for the mutex using the same timeout and halt callback.
                    if (dbServer != null && dbServer.requiredUpgradeFinalization()) {
                        db.beforeDbServerUpgradeFinalize();
                        dbServer.finalizeUpgrade(true);
                        db.afterDbServerUpgradeFinalize(ShutdownWatcher::halt, initSettings.getDbAppMutexTimeoutSeconds());
                    }
                    dbSetupOk = true;
                } finally {
                    // If any step after setup fails, the connection is shut down and the field
                    // reset, so a later call retries from scratch. The field is cleared even when
                    // shutdown itself throws.
                    if (!dbSetupOk) {
                        try {
                            db.shutdown();
                        } finally {
                            db = null;
                        }
                    }
                }
            } catch (SQLException x) {
                throw new ServerConnectionException(
                        ServerConnectionException.ConErr.SERVER_INIT_FAILED,
                        "Internal database error", x
                );
            } finally {
                // This finally runs on every exit, including exceptions, whenever the server still
                // reports that upgrade finalization is required. It passes false, where the
                // success path above passes true.
                if (dbServer != null && dbServer.requiredUpgradeFinalization()) {
                    dbServer.finalizeUpgrade(false);
                }
            }
        }
        return true;
    }

    private void initialiseProxyAndSettings() throws IOException {
        // The proxy is built once and reused on repeated initialisation. getInstance hands it out,
        // so DbLogic calls always pass through this handler.
        if (proxy == null) {
            proxy = (Logic) Proxy.newProxyInstance(
                Logic.class.getClassLoader(),
                new Class<?>[] { Logic.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Only methods whose declaring interface is DbLogic are gated by shutdown
                        // and wrapped in an outer Hibernate thread context. Everything else is
                        // invoked directly.
                        if (method.getDeclaringClass() == DbLogic.class) {
                            if (shuttingDown) {
                                throw new ShutDownInProgress();
                            }
                            // DbLogic calls run inside an outer Hibernate thread context
                            try(HibernateThreadContext context = new HibernateThreadContext(HibernateThreadContext.ThreadContextMode.OUTER, true)) {
                                db.hibernateContext.pushContext(context);
                                try {
                                    return method.invoke(LogicImpl.this, args);
                                } catch (InvocationTargetException x) {
                                    // Unwrapping the reflective wrapper means callers see the
                                    // exception the implementation threw, not
                                    // InvocationTargetException.
                                    throw x.getCause();
                                }
                            }
                        }
                        try {
                            return method.invoke(LogicImpl.this, args);
                        } catch (InvocationTargetException x) {
                            throw x.getCause();
                        }
                    }
                }
            );
        }
        // Settings setup runs inside a DB context and commits explicitly at the end. The tweaker
        // sees the entity before the settings controller is built from it.
        db.hibernateContext.runInDbContext(new Thrunnable() {
            @Override
            @SuppressWarnings("ResultOfMethodCallIgnored")
            public void run() throws Throwable {
                settingsLogic = new SettingsLogic(proxy, listeners);
                db.basestation.createLocalBasestation();
                db.auditLocation.createLocalLocation();
                Settings settingsEntity = db.settings.get(initSettings, site);
                if (settingsTweaker != null) settingsTweaker.accept(settingsEntity);
                List<FileSpace> fileSpaces = db.fileSpaces.findAll();
                settingsLogic.initController(new SettingsController(settingsEntity,
                            VdsSettings.from(settingsEntity, initSettings),
                            new FileSpaceCollection(fileSpaces)));
                // VDS sites are initialised only on the DB core.
                if (gridLogic.isDbCore()) {
                    initialiseVdsSites();
                }
                HibernateContext.commit();
            }
        });
    }

}
