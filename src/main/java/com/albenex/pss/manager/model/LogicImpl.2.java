package com.albenex.pss.manager.model;
import com.albenex.pss.importer.ImportLogic;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.logic.attachment.AttachmentUploadLogic;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.auror.AurorLogic;
import com.albenex.pss.manager.logic.authentication.OAuth2Logic;
import com.albenex.pss.manager.logic.authentication.TwoFactorAuthenticationLogic;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.authentication.UserRelationsLogic;
import com.albenex.pss.manager.logic.authentication.saml.SamlLogic;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.ccaware.CCAwareLogic;
import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.clearance.ClearanceLogic;
import com.albenex.pss.manager.logic.crs.CRSLogic;
import com.albenex.pss.manager.logic.cryptshare.CryptshareLogic;
import com.albenex.pss.manager.logic.device.ApnLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.DeviceParLogic;
import com.albenex.pss.manager.logic.download.DownloadLogic;
import com.albenex.pss.manager.logic.event.SystemEventLogic;
import com.albenex.pss.manager.logic.evidencecom.EvidenceComLogic;
import com.albenex.pss.manager.logic.export.BoxExportLogic;
import com.albenex.pss.manager.logic.export.ExportLogic;
import com.albenex.pss.manager.logic.export.RecordingExportLogic;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.logic.fips.FIPSLogicDependencies;
import com.albenex.pss.manager.logic.fips.FIPSProxyLogic;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.imageanalysis.ImageAnalysisLogic;
import com.albenex.pss.manager.logic.incidents.IncidentLogic;
import com.albenex.pss.manager.logic.iris.IrisLogic;
import com.albenex.pss.manager.logic.justizbox.JustizboxLogic;
import com.albenex.pss.manager.logic.licence.LicenceLogic;
import com.albenex.pss.manager.logic.locale.LocaleLogic;
import com.albenex.pss.manager.logic.msiportal.MsiPortalLogic;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.logic.pendoanalytics.PendoAnalyticsLogic;
import com.albenex.pss.manager.logic.rfid.RfidLogic;
import com.albenex.pss.manager.logic.systemHealthCheck.SystemHealthCheckLogic;
import com.albenex.pss.manager.logic.themeResource.ThemeResourceLogic;
import com.albenex.pss.manager.logic.timezone.TimeZoneLogic;
import com.albenex.pss.manager.logic.transcription.TranscriptionsLogic;
import com.albenex.pss.manager.logic.tvm.TvmLogic;
import com.albenex.pss.manager.logic.validators.CustomFieldValidationLogic;
import com.albenex.pss.manager.logic.videoedgenvr.VideoEdgeNvrLogic;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.model.LogicInitDetails.InitDetailsStatus;
import com.albenex.pss.manager.model.lock.LockManager;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.genetec.GenetecGateway;
import com.albenex.pss.mediaserver.codec.VideoCodecPipeline;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.SimpleTracingExecutorService;
import com.albenex.pss.util.SimpleTracingExecutorStats;
import com.albenex.pss.util.ThreadUtil;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Central Logic implementation: owns one object per logic area plus the shared executors and
 * listener set. initialiseLogic builds them in dependency order, and each field stays null until
 * its step has run, or for good if its feature is absent.
 */
public class LogicImpl implements Logic {

    private static final Log LOG = Log.makeLog();

    /**
     * Static, so it outlives the instance. It is set only after a full successful start under
     * JUnit and is never cleared here.
     */
    private static boolean unitTestingAndNotFirstLogicStartup = false;

    private boolean initialised = false;
    private boolean waitToQuit = false;
    private Logic proxy;
    private LogicExecutor logicExecutor;

    private PssDatabase db;
    private FileStorageLogic fileStorageLogic;
    private ReservationLogicHelper reservationHelper;

    private InitSettings initSettings;
    private ScheduledExecutorService longTaskExecutor;

    private SimpleTracingExecutorService externalAgentExecutor;
    private SimpleTracingExecutorService externalAgentSlowExecutor;

    private PssServerListenerSet listeners = new PssServerListenerSet(this);

    private LockManager lockManager;
    private DeviceLogic deviceLogic;
    private GridLogic gridLogic;
    private ReplicationLogic replicationLogic;
    private ExportLogic exportLogic;
    private IncidentLogic incidentLogic;
    private CRSLogic crsLogic;
    private RfidLogic rfidLogic;
    private OnvifLogic onvifLogic;
    private ThemeResourceLogic themeResourceLogic;
    private VideoEdgeNvrLogic videoEdgeNvrLogic;
    private SystemHealthCheckLogic systemHealthCheckLogic;
    private EphemeralAccessUrlStore ephemeralAccessUrlStore;
    private TwoFactorAuthenticationLogic twoFactorAuthenticationLogic;
    private AuditLogic auditLogic;
    private GenetecGateway genetecGateway;
    private ClearanceLogic clearanceLogic;
    private LicenceLogic licenceLogic;
    private LocaleLogic localeLogic;
    private ImportLogic importLogic;
    private TvmLogic tvmLogic;
    private CCVaultLogic ccVaultLogic;
    private UserAndGroupLogic userAndGroupLogic;
    private UserRelationsLogic userRelationsLogic;
    private OAuth2Logic oAuth2Logic;
    private BoxExportLogic boxExportLogic;
    private IrisLogic irisLogic;
    private RecordingExportLogic recordingExportLogic;
    private FIPSProxyLogic fipsProxyLogic;
    private CCAwareLogic ccAwareLogic;
    private TimeZoneLogic timeZoneLogic;
    private ApnLogic apnLogic;
    private CalipsaRedactionLogic calipsaRedactionLogic;
    private CryptshareLogic cryptshareLogic;
    private AurorLogic aurorLogic;
    private EvidenceComLogic evidenceComLogic;
    private CustomFieldValidationLogic customFieldValidationLogic;
    private JustizboxLogic justizboxLogic;
    private DeviceParLogic deviceParLogic;
    private AttachmentUploadLogic attachmentUploadLogic;
    private PendoAnalyticsLogic pendoAnalyticsLogic;
    private MsiPortalLogic msiPortalLogic;
    private DownloadLogic downloadLogic;
    private SystemEventLogic systemEventLogic;
    private TranscriptionsLogic transcriptionsLogic;
    private ImageAnalysisLogic imageAnalysisLogic;
    private SamlLogic samlLogic;

    private boolean productionMode;


    /**
     * Returns null until initialiseLogic has reached the step that creates it. The two accessors
     * below behave the same way.
     */
    @Override
    public SystemEventLogic systemEventLogic() {
        return systemEventLogic;
    }

    @Override
    public TranscriptionsLogic transcriptionsLogic() {
        return transcriptionsLogic;
    }

    @Override
    public ImageAnalysisLogic imageAnalysisLogic() {
        return imageAnalysisLogic;
    }

    /**
     * Returns normally only once every step has completed. Any failure records the platform
     * failure status and rethrows the same exception.
     */
    public boolean initialiseLogic(String loadDataPath, boolean confirmFixFolderPermissions, boolean testMode) throws Exception {

        long initialisationStartTime = System.currentTimeMillis();

        // Keeps settings that were injected before this call and only falls back to defaults when
        // none were given.
        if(initSettings == null) {
            initSettings = new InitSettings();
        }

        // productionMode is only ever switched on here and never back off, so a repeated call
        // cannot clear it.
        if (initSettings.productionMode_dontUseThisUseTheOneInLogicInstead()) {
            productionMode = true;
        }
        
        setupDefaultSslTrustStore();

        // These static switches are copied before any logic object is built, so everything created
        // afterwards reads the configured values.
        OsUtil.FORCED_CLUSTER_SIZE = initSettings.getForcedClusterSize();
        VideoCodecPipeline.ENABLE_REDACTION_FILTER = initSettings.enableRedactionFilter();

        // A holder rather than a plain boolean, because the finally block's lambda can capture
        // only an effectively final local while the catch below still has to change it.
        AtomicBoolean mustBeFixedOnWorkerWithSwingUi = new AtomicBoolean(false);
        try {
            initialiseTimeZone();

            timeZoneLogic = new TimeZoneLogic(this, listeners);

            PasswordStorage.initialise(initSettings);

            // Created early because the finally block can schedule the delayed quit on it.
            // waitToQuit is only set after this line has run.
            longTaskExecutor = ThreadUtil.newSingleThreadScheduledExecutor("logic-longTask", 0, true, false);

            logicExecutor = new LogicExecutor();

            // Left open until closePlatformStatus near the end. Every failure path replaces it
            // with setPlatformFailureStatus instead.
            openPlatformStatus(true);

            setInitDetails(InitDetailsStatus.INITIALISING_LIVE_STATS,"Initialising LiveStats");
            initialiseLiveStats();
            setInitDetails(InitDetailsStatus.INITIALISING_FILESYSTEM,"Initialising Filesystem");
            initialiseFilesystem();
            setInitDetails(InitDetailsStatus.INITIALISING_LOGGING_TO_FILE,"Initialising Logging to File");
            initialiseLoggingToFile();
            setInitDetails(InitDetailsStatus.CHECKING_FOLDER_PERMISSIONS,"Initialising Folder Permissions");
            checkPrivateFolderPermissions(confirmFixFolderPermissions);
            setInitDetails(InitDetailsStatus.INITIALISING_CONFIG_FOLDER,"Initialising Configuration Files");
            initialiseConfigFolder();

            setInitDetails(InitDetailsStatus.INITIALISING_GRID,"Initialising data grid");
            initialiseDataGrid();

            // Needs gridLogic, so the data grid must be initialised before this. The database
            // server is started only on the DB core node, and only when settings ask for it.
            if (initSettings.getDbManageServer() && gridLogic.isDbCore()) {
                setInitDetails(InitDetailsStatus.INITIALISING_DATABASE_SERVER,"Initialising Database Server");
                initialiseDatabaseServer(loadDataPath);
            }

            setInitDetails(InitDetailsStatus.INITIALISING_DATABASE,"Initialising Database");
            initialiseDatabase();
           
            // Data manipulation and service-up tracking happen only on the DB core. Workers skip
            // both.
            if (gridLogic.isDbCore()) {
                dataManipulation();
                setupServiceUpTracking();
            }

            setInitDetails(InitDetailsStatus.INITIALISING_APP_MONITOR,"Initialising AppMonitor");
            initialiseAppMonitor();

            // Depends on db, so it must stay after initialiseDatabase.
            db.getStartupWarnings().forEach(this::addWarning);

            setInitDetails(InitDetailsStatus.INITIALISING_PROXY_AND_SETTINGS,"Initialising Proxy and Settings");
            initialiseProxyAndSettings();

            // Every logic object from here on takes proxy, which only exists once
            // initialiseProxyAndSettings has run.
            auditLogic = new AuditLogic(proxy, listeners);

            initialiseGridCore();

            setInitDetails(InitDetailsStatus.INITIALISING_LICENCES,"Initialising Licences");
            initialiseLicences();
            localeLogic = new LocaleLogic(proxy, listeners);
            registerDeadlockMonitorHandler();
            initialiseUserAndRoleLogic();
            checkIfInitialSetupRequired();

            setInitDetails(InitDetailsStatus.INITIALISING_LOCALES,"Initialising Localization");
            initialiseLocales();
            initialiseAuditLocales();
            initialiseSupportedMimeTypes();

            // Run the startup hook
            getStartupHookHandler().runStartupHook();

            purgeAppTempDir();
            ephemeralAccessUrlStore = new EphemeralAccessUrlStore();

            setupKeyAndCertLogicForEncryption();

            setInitDetails(InitDetailsStatus.INITIALISING_FILE_SPACES,"Initialising FileSpaces");

            exportLogic = new ExportLogic(proxy, listeners);
            boxExportLogic = new BoxExportLogic(proxy, listeners);
            incidentLogic = new IncidentLogic(proxy, listeners);
            fileStorageLogic = new FileStorageLogic(proxy, listeners);
            reservationHelper = new ReservationLogicHelper(proxy, listeners);
            fileStorageLogic.encryptFileSpaceEncryptionKeys();
            fileStorageLogic.initialiseFileSpaceSettings();

            twoFactorAuthenticationLogic = new TwoFactorAuthenticationLogic(proxy, listeners);
            twoFactorAuthenticationLogic.initialise();

            systemHealthCheckLogic = new SystemHealthCheckLogic(proxy, listeners);
            systemHealthCheckLogic.initialise();
            
            // Optional-feature objects such as this one, Onvif, Clearance, asset import and Iris
            // remain null when the feature or setting is off, so users of them must allow for
            // null.
            if (PssOptionalFeature.hasVideoEdgeNvr()) {
                videoEdgeNvrLogic = new VideoEdgeNvrLogic(proxy, listeners);
            }
            
            apnLogic = new ApnLogic(proxy, listeners);

            setInitDetails(InitDetailsStatus.INITIALISING_DEVICE_LOGIC, "Initialising DeviceLogic");

            SimpleTracingExecutorStats extAgentExecutorStats = new SimpleTracingExecutorStats(initSettings.getExtAgentThreadLoggingThreshold(), initSettings.getExtAgentThreadLoggingIntervalSecs());
            SimpleTracingExecutorService externalAgentExecutor = SimpleTracingExecutorService.create("extAgent", extAgentExecutorStats);
            // Both executors share one stats object. Math.max keeps the slow pool at one thread or
            // more, so a configured 0 or -3 gives 1.
            SimpleTracingExecutorService externalAgentSlowExecutor = SimpleTracingExecutorService.create("extAgentSlow", extAgentExecutorStats, Math.max(1, initSettings.getExternalAgentActionExecutorMaximumConcurrent()));
            deviceLogic = new DeviceLogic(proxy, listeners, externalAgentExecutor, externalAgentSlowExecutor);
            // userAndGroupLogic must already be set by the earlier user and role step, or this
            // call fails.
            replicationLogic = new ReplicationLogic(proxy, userAndGroupLogic.getPasswordChecker());
            rfidLogic = RfidLogic.create(proxy, listeners);

            // Receives the same two executors that DeviceLogic was given.
            initialisePart2(externalAgentExecutor, externalAgentSlowExecutor);
            setInitDetails(InitDetailsStatus.CHECKING_STARTUP_PERMISSION,"Checking StartUp Permission");
            checkStartupPermission();

            setInitDetails(InitDetailsStatus.INITIALISING_ENCRYPTION,"Initialising Encryption");
            initialiseEncryption();

            genetecGateway = GenetecGateway.create(proxy);

            setInitDetails(InitDetailsStatus.INITIALISING_VDS,"Initialising VDS");
            initialiseVds();

            setInitDetails(InitDetailsStatus.INITIALISING_RTSP,"Initialising RTSP server");
            initialiseRtspServer();

            if(PssOptionalFeature.hasStreaming()) {
                setInitDetails(InitDetailsStatus.INITIALISING_ONVIF,"Initialising Onvif");
                onvifLogic = OnvifLogic.create(proxy, listeners);
            }

            if (PssOptionalFeature.hasClearance()) {
                setInitDetails(InitDetailsStatus.INITIALISING_CLEARANCE,"Initialising Clearance");
                clearanceLogic = new ClearanceLogic(proxy, listeners);
            }

            // Both flags come from one mode value, so at most one of them is true. Any other mode
            // leaves both false.
            licenceLogic.setClearanceExportEnabled(getSettings().getAutoFileExportMode() == Settings.AutoExportMode.CLEARANCE_EXPORT);
            licenceLogic.setMiddlewareExportEnabled(getSettings().getAutoFileExportMode() == Settings.AutoExportMode.MIDDLEWARE_EXPORT);

            if (PssOptionalFeature.hasAssetImport()) {
                setInitDetails(InitDetailsStatus.INITIALISING_ASSET_IMPORT,"Initialising Asset Import");
                importLogic = new ImportLogic(proxy, listeners);
                initialiseImports();
            }

            crsLogic = CRSLogic.create(proxy, listeners);
            crsLogic.initialise();

            ccVaultLogic = new CCVaultLogic(proxy, listeners);
            ccVaultLogic.initialise();

            ccAwareLogic = new CCAwareLogic(proxy, listeners);
            ccAwareLogic.initialise();

            setInitDetails(InitDetailsStatus.INITIALISING_TVM,"Initialising TVM");
            tvmLogic = new TvmLogic(proxy, listeners);
            tvmLogic.start();

            customFieldValidationLogic = new CustomFieldValidationLogic(proxy, listeners);
            customFieldValidationLogic.initialise();

            cryptshareLogic = new CryptshareLogic(proxy, listeners);
            // These integrations are always constructed, so their fields are never null. Only
            // configured ones are initialised.
            if(cryptshareLogic.isConfigured()) {
                cryptshareLogic.initialise();
            }

            aurorLogic = new AurorLogic(proxy, listeners);
            if (aurorLogic.isConfigured()) {
                aurorLogic.initialise();
            }

            justizboxLogic= new JustizboxLogic(proxy, listeners);
            if (justizboxLogic.isConfigured()) {
                justizboxLogic.initialise();
            }

            evidenceComLogic = new EvidenceComLogic(proxy, listeners);
            if (evidenceComLogic.isConfigured()) {
                evidenceComLogic.initialise();
            }

            msiPortalLogic = new MsiPortalLogic(proxy,listeners);
            msiPortalLogic.initialise();

            pendoAnalyticsLogic = new PendoAnalyticsLogic(proxy,listeners);
            pendoAnalyticsLogic.initialise();

            downloadLogic = new DownloadLogic(proxy,listeners);
            downloadLogic.initialise();

            oAuth2Logic = OAuth2Logic.create(proxy, listeners);
            oAuth2Logic.initialise();

            samlLogic = SamlLogic.create(proxy, listeners);

            // Blocks until user relations have finished their startup before the remaining logic
            // is built.
            userRelationsLogic.waitForStartupComplete();

            if (initSettings.getIrisEnabled()) {
                irisLogic = new IrisLogic(proxy, listeners);
                irisLogic.initialise();
            }

            fipsProxyLogic = new FIPSProxyLogic(proxy, listeners, FIPSLogicDependencies.getDefault());

            recordingExportLogic = new RecordingExportLogic(proxy,listeners);
            recordingExportLogic.initialise();

            systemEventLogic = SystemEventLogic.create(proxy, listeners);
            transcriptionsLogic = TranscriptionsLogic.create(proxy, listeners);
            imageAnalysisLogic = ImageAnalysisLogic.create(proxy, listeners);

            initialiseTempFileAccessLogic();

            setInitDetails(InitDetailsStatus.INITIALISING_EXPORTER,"Initialising Exports");
            initialiseExports();

            initialiseIncidents();

            initialiseUsbTransferLogic();

            deviceParLogic = new DeviceParLogic(proxy, listeners);
            attachmentUploadLogic = new AttachmentUploadLogic(proxy, listeners);
            attachmentUploadLogic.initialise();

            // Set before initComplete, so status readers see completion as soon as the main
            // routine ends.
            setInitDetails(InitDetailsStatus.INITIALISING_COMPLETE,"Initialising Complete");

            // This is the end of the main proxy logic initialisation routine.
            initComplete(testMode);

            // Everything from here runs after initComplete, i.e. against an already started
            // system.
            convertVehicleAdminPasswordHashToEncryptedIfRequired();
            setParGroupKeyEncrypted();
            upgradeDeviceProfilesOnStartup();
            notifyGridStartupComplete();

            lockManager = new LockManager(proxy);

            startDeletionThread();

            closePlatformStatus();

            // Each migration moves one group of values from init settings into stored settings,
            // after the database and settings are available.
            migrateEmailInitSettingsToSettings();
            migrateUseWebSocketsInitSettingsToSettings();
            migrateDownloadOldestFirstInitSettingsToSettings();
            migrateDeviceMaintenanceInitSettingsToSettings();
            migrateAiRedactionInitSettingsToSettings();

            // Passes the DB core flag so the database timezone is treated according to this node's
            // role.
            timeZoneLogic.synchronizeSystemTimeZoneWithDatabaseTimezone(AuditSession.SYSTEM, gridLogic.isDbCore());

            setRfidDefaultSettingsBasedOnInitSettings();
            removeUnassignedRecordingUserWhenUnassignedRecordingIsOff();
            setStreamingAndOffloadInNetworkProfile();
            renameReferenceCodeCustomField();

            InstallationFlagHandler installationFlagHandler = new InstallationFlagHandler(this);
            installationFlagHandler.createAssistedTranscriptsFromManualTranscripts();
            installationFlagHandler.createTranscriptionFilesFromMetadata();
            installationFlagHandler.hashVehicleAdminPasswordWithPbkdf2();
            installationFlagHandler.markFipsCompliantDeviceProfiles();

            oAuth2Logic.setupOAuthMapping();
            oAuth2Logic.setupOauth2RealmMapping();

            themeResourceLogic.cleanupDefaults();

            // Startup changes for existing installations only run if they have never been made before.
            try(PssHibernateThreadContext ctxt = getContext()) {
                // The flag is written and committed in a single context. Commit runs even when the
                // flag was already set.
                InstallationFlags installationFlags = ctxt.db.installationFlags.get();

                if (!installationFlags.isChangedConnectionLossRestartTime()) {
                    installationFlags.setChangedConnectionLossRestartTime(true);
                }
                ctxt.commit();
            }

            registerLogExceptionHandlers();

            if (calipsaRedactionLogic.isConfigured() && getInitSettings().isCalipsaPollerEnabled()) {
                calipsaRedactionLogic.startPolling();
            }
            
            transcriptionsLogic.startup();

            // Reached only when no step threw. This is the sole place initialised becomes true.
            initialised = true;

            if(OsUtil.RUNNING_IN_JUNIT) {
                unitTestingAndNotFirstLogicStartup = true;
            }
        } catch(DirectoryPermissionException e) {
            // Lets quitLogic tell a folder-permission failure apart from other failures.
            mustBeFixedOnWorkerWithSwingUi.set(true);
            setPlatformFailureStatus(e);
            throw e;
        } catch (ServerConnectionException e) {
            // gridLogic is still null if the failure came before the grid step. In that case, and
            // on the DB core, the quit is not delayed.
            if(gridLogic != null) {
                if(!gridLogic.isDbCore()) {
                    // A worker reports its name and the connection error to the grid before
                    // quitting.
                    gridLogic.notifyStartUpError(String.format("Worker '%s' cannot be initialised. %s", gridLogic.getNodeName(), e.getBestDescription()));
                    waitToQuit = true;
                }
            }
            setPlatformFailureStatus(e);
            throw e;
        } catch(Throwable e) {
            setPlatformFailureStatus(e);
            throw e;
        } finally {
            // Runs on every exit, success included, so quitLogic always receives the permission
            // flag. Only a worker that lost its server connection waits 30 seconds on the
            // long-task executor. Every other case calls quitLogic at once.
            if(waitToQuit) {
                scheduleLongTask(() -> quitLogic(mustBeFixedOnWorkerWithSwingUi), 30, TimeUnit.SECONDS);
            } else {
                quitLogic(mustBeFixedOnWorkerWithSwingUi);
            }
        }

        long initialisationEndTime = System.currentTimeMillis();
        // Wall-clock time, for example start 1 000 and end 4 500 gives 3 500 ms. It is logged only
        // on a normal return because failures rethrow before this point.
        long initialisationMs = initialisationEndTime - initialisationStartTime;
        LOG.info("The duration of initialisation was %s ms (initialised:%s)",initialisationMs, initialised);

        return initialised;
    }

}
