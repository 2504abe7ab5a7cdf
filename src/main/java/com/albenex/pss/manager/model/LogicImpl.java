package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.ImportLogic;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.comms.CommsServer;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.db.PssDatabaseServer;
import com.albenex.pss.manager.logic.attachment.AttachmentUploadLogic;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.auror.AurorLogic;
import com.albenex.pss.manager.logic.authentication.OAuth2Logic;
import com.albenex.pss.manager.logic.authentication.PasswordComplexityLogic;
import com.albenex.pss.manager.logic.authentication.RoleLogic;
import com.albenex.pss.manager.logic.authentication.ShareableKeyLogic;
import com.albenex.pss.manager.logic.authentication.TwoFactorAuthenticationLogic;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.authentication.UserRelationsLogic;
import com.albenex.pss.manager.logic.authentication.saml.SamlLogic;
import com.albenex.pss.manager.logic.backups.BackupsLogic;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.ccaware.CCAwareLogic;
import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoService;
import com.albenex.pss.manager.logic.clearance.ClearanceLogic;
import com.albenex.pss.manager.logic.copyImports.CopyImportsController;
import com.albenex.pss.manager.logic.crs.CRSLogic;
import com.albenex.pss.manager.logic.cryptshare.CryptshareLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.logic.device.ApnLogic;
import com.albenex.pss.manager.logic.device.CompanionAppLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.DeviceParLogic;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.download.DownloadLogic;
import com.albenex.pss.manager.logic.download.DownloadManager;
import com.albenex.pss.manager.logic.encryption.KmsLogic;
import com.albenex.pss.manager.logic.event.SystemEventLogic;
import com.albenex.pss.manager.logic.evidencecom.EvidenceComLogic;
import com.albenex.pss.manager.logic.export.BoxExportLogic;
import com.albenex.pss.manager.logic.export.ExportLogic;
import com.albenex.pss.manager.logic.export.RecordingExportLogic;
import com.albenex.pss.manager.logic.feed.FeedsLogic;
import com.albenex.pss.manager.logic.filestore.EvacuationLogic;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.logic.filestore.TempFileAccessLogic;
import com.albenex.pss.manager.logic.fips.FIPSProxyLogic;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.imageanalysis.ImageAnalysisLogic;
import com.albenex.pss.manager.logic.incidents.IncidentLogic;
import com.albenex.pss.manager.logic.iris.IrisLogic;
import com.albenex.pss.manager.logic.justizbox.JustizboxLogic;
import com.albenex.pss.manager.logic.licence.LicenceLogic;
import com.albenex.pss.manager.logic.livestats.LiveStatsTracker;
import com.albenex.pss.manager.logic.locale.LocaleLogic;
import com.albenex.pss.manager.logic.maps.MapsLogic;
import com.albenex.pss.manager.logic.msiportal.MsiPortalLogic;
import com.albenex.pss.manager.logic.notification.NotificationLogic;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.logic.pendoanalytics.PendoAnalyticsLogic;
import com.albenex.pss.manager.logic.platform.PlatformLogic;
import com.albenex.pss.manager.logic.rfid.RfidLogic;
import com.albenex.pss.manager.logic.rfid.UsbDeviceServer;
import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.logic.steganography.SteganographyConfig;
import com.albenex.pss.manager.logic.steganography.SteganographyLogic;
import com.albenex.pss.manager.logic.steganography.SteganographyLogicUsingHsm;
import com.albenex.pss.manager.logic.streaming.StreamingLogic;
import com.albenex.pss.manager.logic.systemHealthCheck.SystemHealthCheckLogic;
import com.albenex.pss.manager.logic.themeResource.ThemeResourceLogic;
import com.albenex.pss.manager.logic.timezone.TimeZoneLogic;
import com.albenex.pss.manager.logic.transcription.TranscriptionsLogic;
import com.albenex.pss.manager.logic.tvm.TvmLogic;
import com.albenex.pss.manager.logic.usb.UsbDrivers;
import com.albenex.pss.manager.logic.usbtransfer.UsbTransferLogic;
import com.albenex.pss.manager.logic.userImport.UserImportLogic;
import com.albenex.pss.manager.logic.validators.CustomFieldValidationLogic;
import com.albenex.pss.manager.logic.vds.VdsAuthenticationManagerLogic;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.logic.vds.VdsIncidentLogic;
import com.albenex.pss.manager.logic.vds.VdsLogic;
import com.albenex.pss.manager.logic.videoedgenvr.VideoEdgeNvrLogic;
import com.albenex.pss.manager.logic.watermark.WatermarkLogic;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.model.deletion.DeletionPolicyDelegate;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.lock.LockManager;
import com.albenex.pss.manager.model.monitor.AppMonitor;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.util.DeadlockMonitor;
import com.albenex.pss.manager.webserver.api.genetec.GenetecGateway;
import com.albenex.pss.mediaserver.MediaResourceStore;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.service.PssServerRemote;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.SaferTimer;
import com.albenex.pss.util.SimpleTracingExecutorService;
import com.albenex.pss.util.WeakHashSet;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

/**
 * Holds the server's logic components and hands them out through the Logic accessors. Most
 * accessors return the field as it currently stands, which is null until that component is
 * assigned. watermarkLogic and steganographyLogic instead build a new object on each call.
 */
public class LogicImpl implements Logic {
	private static final Log		     LOG                               = Log.makeLog();

	/**
	 * This is static, so one value is shared by every LogicImpl and lasts across instances in the
	 * same JVM, for example from one unit test to the next.
	 */
	private static boolean               unitTestingAndNotFirstLogicStartup = false;

	private final PssServerRemote         pssServer;

	private boolean                      initialised                       = false;
	private boolean                      waitToQuit                        = false;

	private Logic                        proxy;

	private LogicExecutor                logicExecutor;


	private PssDatabaseServer            dbServer;
	private PssDatabase                  db;
	private Filesystem                   filesystem;

	private FileStorageLogic             fileStorageLogic;

	private ReservationLogicHelper       reservationHelper;
	private Consumer<Settings>           settingsTweaker;

	private boolean                      shuttingDown;

	private CopyImportsController        copyImportsController;
	private UsbDeviceServer              usbDeviceServer;


	private CommsServer                  commsServer;
	private UsbDrivers                   usbDrivers                        = new UsbDrivers();

	private InitSettings                 initSettings;
	private final Site                   site;

	private DeletionThread               deletionThread;
	private AppMonitor                   appMonitor;                                        // task queues

	private ScheduledExecutorService     longTaskExecutor;
	private SimpleTracingExecutorService externalAgentExecutor;
	private SimpleTracingExecutorService externalAgentSlowExecutor;
	private DownloadManager              downloadManager;


	private Discovery                    discovery;
	private AuditUser                    applicationUser;
	private final ThreadLocker           threadLocker                      = new ThreadLocker();
	/**
	 * Built during field initialisation with this logic passed in. That happens before the
	 * constructor body runs, so site, pssServer, serverBundle and productionMode are still unset
	 * at that moment.
	 */
	private PssServerListenerSet         listeners                         = new PssServerListenerSet(this);

	private Timer                        systemEventTimer                  = new SaferTimer("system-event-timer", true);

	private boolean                      encryptionInitialised;
	private VdsClient                    vdsClient;
	private WebServerController          webServerController;
	private VdsLogic                     vdsLogic;
	private VdsIncidentLogic             vdsIncidentLogic;

	private PlatformLogic                platformLogic;
	private boolean                      restarting                        = false;
	private LogicInitDetails             initDetails;
	private File                         platformStatusFile;
	private String                       platformFailureStatusMessage;

	private LockManager                  lockManager;

	private DeviceLogic                  deviceLogic;
	private GridLogic                    gridLogic;
	private DockControllerLogic          dockControllerLogic;
	private ReplicationLogic             replicationLogic;

	private ExportLogic                  exportLogic;
	private IncidentLogic                incidentLogic;

	private CRSLogic                     crsLogic;
	private RfidLogic                    rfidLogic;
	private OnvifLogic                   onvifLogic;
	private ThemeResourceLogic			 themeResourceLogic;
	private VideoEdgeNvrLogic            videoEdgeNvrLogic;

	private EvacuationLogic              evacuationLogic;
	private LiveStatsTracker             liveStatTracker;
	private UiBundle.Accessor            serverBundle;
	private StreamingLogic               streamingLogic;

	private NotificationLogic            notificationLogic;
	private SystemHealthCheckLogic       systemHealthCheckLogic;
	private EphemeralAccessUrlStore      ephemeralAccessUrlStore;
	private TwoFactorAuthenticationLogic twoFactorAuthenticationLogic;

	private AuditLogic                   auditLogic;

	private GenetecGateway               genetecGateway;

	private RTSPServerController         rtspServerController;

	private ClearanceLogic               clearanceLogic;

	private LicenceLogic                 licenceLogic;
	private LocaleLogic                  localeLogic;

	private final Object                 recordServiceUpMutex              = new Object();
	private Date                         lastShutdownTime;

	private long                         serviceStartTime;
	private CustomFieldsLogic            customFieldsLogic;

	private ImportLogic                  importLogic;
	private TvmLogic                     tvmLogic;
	private CCVaultLogic                 ccVaultLogic;

	private RoleLogic                    roleLogic;
	private UserAndGroupLogic            userAndGroupLogic;
	private UserRelationsLogic           userRelationsLogic;
	private PasswordComplexityLogic      passwordComplexityLogic;
	private OAuth2Logic                  oAuth2Logic;
	private CompanionAppLogic            companionAppLogic;
	private CertificateLogic             certificateLogic;
	private ConnectionInfoService        connectionInfoService;
	private BoxExportLogic               boxExportLogic;
	private SelfServiceLogic             selfServiceLogic;
	private VdsAuthenticationManagerLogic         authenticationManagerLogic;
	private SettingsLogic                settingsLogic;
	private UserImportLogic              userImportLogic;
	private MapsLogic                    mapsLogic;
	private IrisLogic                    irisLogic;
	private RecordingExportLogic         recordingExportLogic;
	private FIPSProxyLogic               fipsProxyLogic;
	private TempFileAccessLogic          tempFileAccessLogic;
	private CCAwareLogic                 ccAwareLogic;
	private TimeZoneLogic                timeZoneLogic;
	private ApnLogic                     apnLogic;
	private CalipsaRedactionLogic        calipsaRedactionLogic;
	private BackupsLogic                 backupsLogic;
	private UsbTransferLogic             usbTransferLogic;
	private CryptshareLogic              cryptshareLogic;
	private AurorLogic                   aurorLogic;
	private EvidenceComLogic             evidenceComLogic;
	private CustomFieldValidationLogic   customFieldValidationLogic;
	private JustizboxLogic               justizboxLogic;
	private DeviceParLogic               deviceParLogic;
	private AttachmentUploadLogic        attachmentUploadLogic;
	private PendoAnalyticsLogic          pendoAnalyticsLogic;
	private MsiPortalLogic               msiPortalLogic;

	private FeedsLogic                   feedsLogic;
	private DownloadLogic                downloadLogic;
	private SystemEventLogic             systemEventLogic;
	private TranscriptionsLogic          transcriptionsLogic;
	private ImageAnalysisLogic           imageAnalysisLogic;
	private SamlLogic                    samlLogic;

	private final Object                 frozenCheckLock                   = new Object();
	/**
	 * Every new instance starts in the GOOD state.
	 */
	private ServerFilespaceState         filespaceState                    = ServerFilespaceState.GOOD;
	private ScheduledFuture<?>           recheckFileSpaceTask;
	/**
	 * The first recheck waits a quarter of the periodic interval, 15000 against 60000.
	 */
	private final long                   initialRecheckToUnfreezeDuration  = 15000L;
	private final long                   periodicRecheckToUnfreezeDuration = 60000L;

	private Set<PssServerSessionImpl>    clientSessions                    = new WeakHashSet<>();

	private CodecManager                 codecManager;
	private MediaResourceStore           mediaResourceStore;

	private SubnetPlayQualityMatcher     subnetPlayQualityMatcher;

	private boolean                              productionMode;

	private InitialSetupMode initialSetupRequired;

	private ShareableKeyLogic                    shareableKeyLogic;

	private KmsLogic                             keyManagementServiceLogic;

	private Log.LogExceptionHandler              outOfMemoryShutdownHandler;

	private boolean                              outOfMemoryShutdownHandlerCanRestart;

	private DeadlockMonitor                      deadlockMonitor;

	private DependencyResolver                   dependencyResolver;

	private DeletionPolicyDelegate               deletionPolicyDelegate;

	
	/**
	 * Passes a null pssServer and sets only the four given collaborators. Every other component
	 * field stays null, so its accessor returns null.
	 */
	public static LogicImpl createForUnitTest(Site site, InitSettings initSettings, Consumer<Settings> settingsTweaker, AppMonitor appMonitor, ScheduledExecutorService longTaskExecutor) {
		LogicImpl logic = new LogicImpl(site, null);
		logic.initSettings = initSettings;
		logic.settingsTweaker = settingsTweaker;
		logic.appMonitor = appMonitor;
		logic.longTaskExecutor = longTaskExecutor;
		return logic;
	}


	/**
	 * site must not be null, because its production mode is read here. pssServer may be null, as
	 * createForUnitTest shows.
	 */
	public LogicImpl(Site site, PssServerRemote pssServer) {
		this.site = site;
		this.pssServer = pssServer;
		// No locale is known yet, so the bundle is fetched with null until refreshServerBundle
		// swaps it.
		this.serverBundle = UiBundle.getAccessor(null);
		// Read once and copied into this object. site is not asked for the production mode again
		// afterwards.
		this.productionMode = site.productionMode_dontUseThisUseTheOneInLogicInstead();

	}
	
	@Override
	public DeviceLogic deviceLogic() {
		return deviceLogic;
	}

	@Override
	public GridLogic gridLogic() {
		return gridLogic;
	}

	@Override
	public DockControllerLogic dockControllerLogic() {
		return dockControllerLogic;
	}

	@Override
	public ReplicationLogic replicationLogic() {
		return replicationLogic;
	}

	@Override
	public FileStorageLogic fileStorageLogic() {
		return fileStorageLogic;
	}

	@Override
	public ExportLogic exportLogic() {
		return exportLogic;
	}

	@Override
	public BoxExportLogic boxExportLogic() {
		return boxExportLogic;
	}

	@Override
	public IncidentLogic incidentLogic() {
		return incidentLogic;
	}

	@Override
	public CRSLogic crsLogic() {
		return crsLogic;
	}

	@Override
	public RfidLogic rfidLogic() {
		return rfidLogic;
	}

	@Override
	public VdsLogic vdsLogic() {
		return vdsLogic;
	}

	@Override
	public VdsIncidentLogic vdsIncidentLogic() {
		return vdsIncidentLogic;
	}

	@Override
	public PlatformLogic platformLogic() {
		return platformLogic;
	}

	@Override
	public EvacuationLogic evacuationLogic() {
		return evacuationLogic;
	}

	@Override
	public VdsAuthenticationManagerLogic getVdsAuthenticationManagerLogic(){
		return authenticationManagerLogic;
	}

	@Override
	public ThemeResourceLogic themeResourceLogic () {
		return themeResourceLogic;
	}

	@Override
	public UserAndGroupLogic userAndGroupLogic() {
		return userAndGroupLogic;
	}

	@Override
	public PasswordComplexityLogic passwordComplexityLogic() {
		return passwordComplexityLogic;
	}

	@Override
	public RoleLogic roleLogic() {
		return roleLogic;
	}

	@Override
	public ReservationLogicHelper reservationHelper() {
		return reservationHelper;
	}

	@Override
	public UserRelationsLogic userRelationsLogic() {
		return userRelationsLogic;
	}

	@Override
	public PssServerListenerSet getServerListeners() {
		return listeners;
	}

	@Override
	public void addServerListener(PssServerListener listener) {
		// If the listener set is null, adding is silently skipped rather than throwing.
		if (listeners != null) {
			listeners.addServerListener(listener);
		}
	}

	@Override
	public void removeServerListener(PssServerListener listener) {
		// Same null guard as addServerListener: removal is skipped when there is no listener set.
		if (listeners != null) {
			listeners.removeServerListener(listener);
		}
	}

	@Override
	public UiBundle.Accessor getServerBundle() {
		return serverBundle;
	}

	@Override
	public void refreshServerBundle() {
		// Replaces the locale-less bundle from the constructor with one for the configured server
		// locale. settingsLogic must already be assigned, or this throws NullPointerException.
		// Callers that kept the previous accessor still see the old locale.
		serverBundle = UiBundle.getAccessor(settingsLogic.getSettings().getServerLocale());

	}

	@Override
	public StreamingLogic streamingLogic() {
		return streamingLogic;
	}

	@Override
	public NotificationLogic notificationLogic() {
		return notificationLogic;
	}

	@Override
	public SystemHealthCheckLogic systemHealthCheckLogic() {
		return systemHealthCheckLogic;
	}

	@Override
	public EphemeralAccessUrlStore ephemeralAccessUrlStore() {
		return ephemeralAccessUrlStore;
	}

	@Override
	public TwoFactorAuthenticationLogic twoFactorAuthenticationLogic() {
		return twoFactorAuthenticationLogic;
	}

	@Override
	public AuditLogic auditLogic() {
		return auditLogic;
	}

	@Override
	public VideoEdgeNvrLogic videoEdgeNvrLogic() {
		return videoEdgeNvrLogic;
	}

	@Override
	public ClearanceLogic clearanceLogic() {
		return clearanceLogic;
	}

	@Override
	public CustomFieldsLogic customFieldsLogic() {
		return customFieldsLogic;
	}

	@Override
	public OnvifLogic onvifLogic() {
		return onvifLogic;
	}

	@Override
	public CCVaultLogic ccVaultLogic() {
		return ccVaultLogic;
	}

	@Override
	public CompanionAppLogic companionAppLogic() {
		return companionAppLogic;
	}

	@Override
	public CertificateLogic certificateLogic() {
		return certificateLogic;
	}

	@Override
	public ShareableKeyLogic shareableKeyLogic() {
		return shareableKeyLogic;
	}

	@Override
	public SelfServiceLogic selfServiceLogic() {
		return selfServiceLogic;
	}

	@Override
	public SettingsLogic settingsLogic() {
		return settingsLogic;
	}

	@Override
	public UserImportLogic userImportLogic() {
		return userImportLogic;
	}

	@Override
	public MapsLogic mapsLogic() {
		return mapsLogic;
	}

	@Override
	public IrisLogic irisLogic() {
		return irisLogic;
	}

	@Override
	public RecordingExportLogic recordingExportLogic() {
		return recordingExportLogic;
	}

	@Override
	public CCAwareLogic ccAwareLogic() {
		return ccAwareLogic;
	}
	@Override
	public BackupsLogic backupsLogic() {
		return backupsLogic;
	}

	@Override
	public FIPSProxyLogic fipsProxyLogic(){
		return fipsProxyLogic;
	}

	@Override
	public TimeZoneLogic timeZoneLogic(){
		return timeZoneLogic;
	}

	@Override
	public ApnLogic apnLogic(){
		return apnLogic;
	}

	@Override
	public CalipsaRedactionLogic calipsaRedactionLogic() {
		return calipsaRedactionLogic;
	}

	@Override
	public UsbTransferLogic usbTransferLogic() {
		return usbTransferLogic;
	}

	@Override
	public CryptshareLogic cryptshareLogic() {
		return cryptshareLogic;
	}

	@Override
	public AurorLogic aurorLogic() {
		return aurorLogic;
	}

	@Override
	public EvidenceComLogic evidenceComLogic() {
		return evidenceComLogic;
	}

	@Override
	public JustizboxLogic justizboxLogic(){
		return justizboxLogic;
	}

	@Override
	public CustomFieldValidationLogic customFieldValidationLogic() {
		return customFieldValidationLogic;
	}

	@Override
	public DeviceParLogic deviceParLogic() {
		return deviceParLogic;
	}

	@Override
	public AttachmentUploadLogic attachmentUploadLogic() {
		return attachmentUploadLogic;
	}

	@Override
	public WatermarkLogic watermarkLogic() {
		// Each call returns a new WatermarkLogic, so callers never share an instance or any state
		// it holds.
		return new WatermarkLogic();
	}

	@Override
	public ConnectionInfoService connectionInfoService() {
		return this.connectionInfoService;
	}

	@Override
	public SteganographyLogic steganographyLogic() {
		// A fresh config and logic object are built from initSettings on every call. Nothing is
		// cached, and later changes to initSettings are picked up. initSettings must be set before
		// this is called: the two-argument constructor leaves it null, while createForUnitTest
		// assigns it. Optional HSM values that are absent reach the builder as null.
		SteganographyConfig config = new SteganographyConfig.Builder()
				.enabledAtDownload(initSettings.getSteganographyDownload())
				.executablePath(initSettings.getSteganographyExecutablePath())
				.inPlace(initSettings.getSteganographyInPlace())
				.hsmHost(initSettings.getSteganographyHost().orElse(null))
				.hsmPort(initSettings.getSteganographyPort().orElse(null))
				.hsmKeyId(initSettings.getSteganographyKeyId().orElse(null))
				.hsmUsername(initSettings.getSteganographyUser().orElse(null))
				.hsmPassword(initSettings.getSteganographyPassword().orElse(null))
				.build();
		// Process launching is passed in as a function, so the steganography logic runs its
		// executable only through ProcessUtils.execForeground.
		return new SteganographyLogicUsingHsm(config, ProcessUtils::execForeground);
	}

	@Override
	public KmsLogic keyManagementServiceLogic() {
		return keyManagementServiceLogic;
	}

	@Override
	public PendoAnalyticsLogic pendoAnalyticsLogic() {
		return pendoAnalyticsLogic;
	}

	@Override
	public MsiPortalLogic msiPortalLogic() {
		return msiPortalLogic;
	}

	@Override
	public FeedsLogic feedsLogic() {
		return feedsLogic;
	}

	@Override
	public DownloadLogic downloadLogic() {
		return downloadLogic;
	}
	
	
}
