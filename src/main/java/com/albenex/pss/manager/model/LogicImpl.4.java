package com.albenex.pss.manager.model;
import com.albenex.pss.i18n.AuditUiBundle;
import com.albenex.pss.i18n.LocaleUtil;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.comms.CommsServer;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.db.PssDatabaseServer;
import com.albenex.pss.manager.db.PssPostgresDatabaseServer;
import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.logic.authentication.ShareableKeyLogic;
import com.albenex.pss.manager.logic.backups.BackupsLogic;
import com.albenex.pss.manager.logic.backups.EcmsDatabaseNameProvider;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.CoreKeyEncryptor;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.EncryptorSet;
import com.albenex.pss.manager.logic.certificates.EncryptorSublogicSet;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoGenerator;
import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoService;
import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoServiceImpl;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.logic.device.CompanionAppLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.download.DownloadManager;
import com.albenex.pss.manager.logic.encryption.KmsLogic;
import com.albenex.pss.manager.logic.encryption.KmsOperationException;
import com.albenex.pss.manager.logic.encryption.service.KmsService;
import com.albenex.pss.manager.logic.encryption.service.KmsServiceSetupDelegate;
import com.albenex.pss.manager.logic.export.ExportLogic;
import com.albenex.pss.manager.logic.filestore.EvacuationLogic;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.maps.MapsLogic;
import com.albenex.pss.manager.logic.notification.EmailServiceProviderImpl;
import com.albenex.pss.manager.logic.notification.NotificationLogic;
import com.albenex.pss.manager.logic.rfid.RfidLogic;
import com.albenex.pss.manager.logic.rfid.UsbDeviceServer;
import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.logic.streaming.StreamingLogic;
import com.albenex.pss.manager.logic.usb.UsbDrivers;
import com.albenex.pss.manager.logic.userImport.UserImportLogic;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceCollection;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.mediaserver.DesiredCodecHardwareCapabilities;
import com.albenex.pss.mediaserver.MediaResourceStore;
import com.albenex.pss.mediaserver.codec.AgcFilterGenerator;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.spring.ApplicationContextHolder;
import com.albenex.pss.spring.SpringDependencyResolver;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Sandbox;
import com.albenex.pss.util.SimpleTracingExecutorService;
import com.albenex.pss.util.TimeZoneUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class LogicImpl implements Logic {

    private static final Log LOG = Log.makeLog();

    private Logic proxy;

    private PssDatabaseServer dbServer;

    private PssDatabase db;
    private FileStorageLogic fileStorageLogic;

    private Consumer<Settings> settingsTweaker;

    private UsbDeviceServer usbDeviceServer;

    private CommsServer commsServer;
    private UsbDrivers usbDrivers = new UsbDrivers();

    private InitSettings initSettings;
    private final Site site;
    private DeletionThread deletionThread;
    private ScheduledExecutorService longTaskExecutor;
    private DownloadManager downloadManager;
    private PssServerListenerSet listeners = new PssServerListenerSet(this);
    private DeviceLogic deviceLogic;
    private GridLogic gridLogic;
    private DockControllerLogic dockControllerLogic;
    private ExportLogic exportLogic;
    private RfidLogic rfidLogic;
    private EvacuationLogic evacuationLogic;
    private UiBundle.Accessor serverBundle;
    private StreamingLogic streamingLogic;
    private NotificationLogic notificationLogic;
    private Date lastShutdownTime;
    private CustomFieldsLogic customFieldsLogic;
    private CompanionAppLogic companionAppLogic;
    private CertificateLogic certificateLogic;
    private ConnectionInfoService connectionInfoService;
    private SelfServiceLogic selfServiceLogic;
    private SettingsLogic settingsLogic;
    private UserImportLogic userImportLogic;
    private MapsLogic mapsLogic;
    private CalipsaRedactionLogic calipsaRedactionLogic;
    private BackupsLogic backupsLogic;
    private CodecManager codecManager;
    private MediaResourceStore mediaResourceStore;
    private SubnetPlayQualityMatcher subnetPlayQualityMatcher;
    private boolean productionMode;
    private ShareableKeyLogic shareableKeyLogic;
    private KmsLogic keyManagementServiceLogic;

    private DependencyResolver dependencyResolver;

    private void initialiseLocales() {
	try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
	    for (String localeName : UiBundle.getBuiltInLocaleNames()) {
		LanguagePack lp = ctxt.db.languagePacks.getForLocale(localeName);
		// Each built-in locale without a pack gets an enabled pack with no YAML. Its display name
		// is in the locale's own language, or the raw locale name when LocaleUtil returns null.
		if (lp == null) {
		    lp = new LanguagePack();
		    Locale locale = LocaleUtil.valueOf(localeName);
		    lp.setLocaleCode(localeName);
		    lp.setDisplayName(locale == null ? localeName : locale.getDisplayName(locale));
		    lp.setEnabled(true);
		    lp.setYaml(null);
		    ctxt.db.languagePacks.save(lp);
		}
	    }
	    // The bundle receives every stored pack, not just the built-in ones.
	    UiBundle.setLanguagePacks(ctxt.db.languagePacks.findAll());
	    ctxt.commit();
	}
	UiBundle.loadOverrideKeys(initSettings);
	serverBundle = UiBundle.getAccessor(settingsLogic.getSettings().getServerLocale());
    }

    private void initialiseAuditLocales() {
	try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
	    for (String localeName : AuditUiBundle.getBuiltInLocaleNames()) {
		LanguagePack lp = ctxt.db.languagePacks.getForLocale(localeName);
		// Each audit pack is linked to the language pack found for the same locale name. A missing
		// audit pack is created enabled, with no YAML.
		AuditLanguagePack alp = ctxt.db.auditLanguagePacks.getForLanguagePack(lp);
		if (alp == null) {
		    alp = new AuditLanguagePack();
		    alp.setLanguagePack(lp);
		    alp.setEnabled(true);
		    alp.setYaml(null);
		    ctxt.db.auditLanguagePacks.save(alp);
		}
	    }
	    AuditUiBundle.setLanguagePacks(ctxt.db.auditLanguagePacks.getAll(true));
	    ctxt.commit();
	}
    }

    private void initialiseSupportedMimeTypes() {
	initSettings.initialiseMimeTypes();
    }

    private void initialiseTimeZone() {
	// Without a system time zone database the zone must be configured, and any later time zone
	// change restarts the whole logic.
	boolean configurable = site.isNoSystemTzDb();
	TimeZoneUtil.setConfigurationRequired(configurable);
	if (configurable)
	    addServerListener(new PssServerListener.ConfigChangeListener() {
		@Override
		public void configurationChanged(ConfigChangeInfo changes) {
		    if (changes.timeZoneUpdated)
			LogicImpl.this.restart();
		}
	    });
    }

    private void initialisePart2(SimpleTracingExecutorService externalAgentExecutor,
	    SimpleTracingExecutorService externalAgentSlowExecutor) throws IOException {
	List<FileSpace> allFileSpaces;
	if (gridLogic.isDbCore())
	    setInitDetails(LogicInitDetails.InitDetailsStatus.CHECKING_FILESPACES, "Checking Filespaces");
	try (PssHibernateThreadContext context = getOuterContext(true)) {

	    AuditSession.setTrustedWebProxies(initSettings.getTrustedWebProxies());
	    //Settings for this server

	    Settings settingsEntity = db.settings.get(initSettings, site);

	    // The tweak is applied before the SettingsController and VdsSettings are built from this
	    // entity, so both see the tweaked values.
	    if (settingsTweaker != null) {
		settingsTweaker.accept(settingsEntity);
	    }

	    allFileSpaces = db.fileSpaces.findAll();
	    // Filtering here means both the settings controller and file storage only see file spaces
	    // this server may use.
	    allFileSpaces.removeIf(fs -> !isFileSpaceAccessibleToThisServer(fs));

	    // The controller gets its own copy. allFileSpaces is still handed to file storage after
	    // the transaction closes.
	    List<FileSpace> localFileSpaces = new ArrayList<>(allFileSpaces);
	    settingsLogic.initController(new SettingsController(settingsEntity, VdsSettings.from(settingsEntity, initSettings),
		    new FileSpaceCollection(localFileSpaces)));
	    // customFieldsLogic must exist before initialiseDeviceProfiles, which takes the event
	    // category name from it.
	    customFieldsLogic = new CustomFieldsLogic(this, listeners);
	    if (gridLogic.isDbCore()) {
		setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_PROFILES, "Initialising Profiles");
		initialiseDeviceProfiles();
		initialiseWifiProfiles();
		initialiseVehicleNetworkProfiles();
		setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_KEYS, "Initialising Keys");
		// Keys are generated only when no default shareable key is set, so an existing key is kept
		// across restarts.
		if (settingsLogic.getSettings().get().getDefaultShareableKey() == null) {
		    shareableKeyLogic.initialiseKeysInContext(productionMode(), context);
		}
		setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_VDS_SITES, "Initialising VDS Sites");
		initialiseVdsSites();
		setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_DEVICE_GROUPS, "Initialising Device Groups");
		initialiseDeviceGroups();
	    }
	    context.commit();
	}
	// This runs after the commit, outside the startup transaction.
	customFieldsLogic.populateIncidentLabelField();

	setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_FILESTORAGE, "Initialising Filestorage");
	fileStorageLogic.initialiseFileSpaces(allFileSpaces);
	// Test files are cleaned up only on the DB core, and only when the init settings ask for it.
	boolean cleanupTestFiles = gridLogic.isDbCore() && initSettings.getCleanupFileSpaceTestFilesOnStartup();
	fileStorageLogic.checkAllFileSpaces(cleanupTestFiles);
	if (PssOptionalFeature.hasDevices() && gridLogic.isDbCore()) {
	    setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_BUILT_IN_FIRMWARE, "Initialising Built-in Firmware");
	    deviceLogic.images().importBuiltInFirmwareImage();
	}
	streamingLogic = new StreamingLogic(proxy, listeners);
	streamingLogic.initialise();
	notificationLogic = new NotificationLogic(proxy, listeners, new EmailServiceProviderImpl(proxy));
	notificationLogic.initialise();
	selfServiceLogic = new SelfServiceLogic(proxy, listeners);
	selfServiceLogic.initialise();
	downloadManager = new DownloadManager(proxy);
	dockControllerLogic = new DockControllerLogic(proxy, listeners,
		externalAgentExecutor, externalAgentSlowExecutor, longTaskExecutor, lastShutdownTime);
	usbDeviceServer = new UsbDeviceServer(rfidLogic);
	usbDeviceServer.start();
	commsServer = new CommsServer(initSettings.getCommsServerHost(), initSettings.getCommsServerPort(),
		initSettings.useDevAgentConnectionServerOnUsb());
	commsServer.startup();
	String codecServerExe;
	// The override forces sandboxing even where the OS reports that it is not supported.
	if ((OsUtil.isSandboxingSupported() && initSettings.isSandboxingEnabled()) || initSettings.isSandboxOverrideEnabled()) {
			Sandbox.configure(
					initSettings.getSandboxBaseContainerDeployDir(),
					initSettings.getSandboxContainerRootSource(),
					initSettings.getSandboxToolsUsrDir(),
					initSettings.getSandboxScriptsDir(),
					initSettings.isSandboxBWrapEnabled());
			codecServerExe = Sandbox.codecServerPath();
			LOG.warn("Sandboxing enabled on " + OsUtil.getOsName());
	} else {
	    codecServerExe = OsUtil.getCodecServerExe();
	    LOG.warn("Sandboxing not enabled");
	}
	codecManager = new CodecManager(
	    gridLogic.getCodecServerCount(),
	    codecServerExe,
	    OsUtil.getRedactionFontDir(),
	    DesiredCodecHardwareCapabilities.create(gridLogic.isExportHardwareAccelerateConfigured(), gridLogic.getExportRunnerCount()),
	    initSettings.isCodecVerboseLoggingEnabled(),
	    initSettings.getPlaybackSourceBitrateOptions(),
	    new AgcFilterGenerator(initSettings.getTwoWayAudioAgcFilterOverride()),
	    initSettings.isCanvasPlayerUseSourceDimension());
	deviceLogic.initCodecs(lastShutdownTime);
	exportLogic.calculateHardwareAccelerationInfo();
	if (gridLogic.isDbCore()) {
	    mediaResourceStore = new MediaResourceStore();
	    // Only the DB core keeps a media resource store. It is reaped every 15 seconds, with the
	    // first reap 15 seconds after startup.
	    longTaskExecutor.scheduleWithFixedDelay(mediaResourceStore::reap, 15, 15, TimeUnit.SECONDS);
	}
	// The checks run in order: configuration, then the ethernet bridge, then OS support, and only
	// the first failing one is logged. usbDeviceServer and commsServer are started above because
	// the drivers are given both.
	if (!initSettings.enableUsbDiscovery())
	    LOG.warn("Not starting USB driver: disabled in configuration");
	else if (OsUtil.isUsbDeviceToEthernetBridgeEnabled())
	    LOG.warn("Not starting USB driver: USB device to ethernet bridge is enabled");
	else if (!OsUtil.isUsbSupported())
	    LOG.warn("Not starting USB driver: USB not supported");
	else
	    usbDrivers.enable(usbDeviceServer, commsServer);
	backupsLogic = new BackupsLogic(proxy, listeners);
	// The name provider passed here is null when the database server is not Postgres.
	backupsLogic.startBackupThreadIfRequired(isUsingExternalDatabase(), createEcmsDatabaseNameProvider());
	subnetPlayQualityMatcher = initSettings.getSubnetPlayQualityMatcher();
	companionAppLogic = CompanionAppLogic.create(proxy, listeners);
	userImportLogic = new UserImportLogic(proxy, listeners);
	userImportLogic.initialise(settingsLogic.getSettings().getUserImportToolSettings());
	mapsLogic = new MapsLogic(proxy, listeners);
	calipsaRedactionLogic = CalipsaRedactionLogic.create(proxy, listeners);
	if (calipsaRedactionLogic.isConfigured())
	    calipsaRedactionLogic.initialise();
	// Under JUnit with BAS licensed, neither message is logged and the BAS cache is not
	// initialised.
	if (PssOptionalFeature.hasBas() && !OsUtil.RUNNING_IN_JUNIT) {
	    LOG.warn("RTA enabled");
	    dockControllerLogic.maybeInitBasCache();
	} else if (!PssOptionalFeature.hasBas()) {
	    LOG.warn("RTA not enabled");
	}
    }

    private EcmsDatabaseNameProvider createEcmsDatabaseNameProvider() {
	// This returns null for any server that is not a PssPostgresDatabaseServer.
	return (dbServer instanceof PssPostgresDatabaseServer postgresServer) ?
		new EcmsDatabaseNameProvider(postgresServer) : null;
    }

    private void setupKeyAndCertLogicForEncryption() throws KeyInvalidException, ScrambleKeyMissingException, KmsOperationException, DecryptionFailureException, EncryptionFailureException, IOException, EncryptionKeyException {
        Optional<KmsService> kmsService = Optional.empty();
        // Only the DB core attempts KMS setup. Other servers, and a core where setup returns
        // empty, get a disabled KmsLogic.
        if (gridLogic.isDbCore()) {
            CoreKeyEncryptor localEncryptor = new CoreKeyEncryptor(proxy);
            kmsService = new KmsServiceSetupDelegate(proxy).setupKmsIfRequired(localEncryptor);
        }
        keyManagementServiceLogic = kmsService.isPresent() ? KmsLogic.enabled(proxy, listeners, kmsService.get()) : KmsLogic.disabled(proxy, listeners);
        EncryptorSet encryptors = EncryptorSet.buildEncryptors(proxy);

        certificateLogic = new CertificateLogic(proxy, listeners, encryptors, EncryptorSublogicSet.buildDefault(proxy, listeners, encryptors));
        shareableKeyLogic = new ShareableKeyLogic(this, listeners);
        // The reload callback calls dockControllerLogic() each time it runs, rather than keeping
        // the value the field holds now.
        connectionInfoService = new ConnectionInfoServiceImpl(new ConnectionInfoGenerator(certificateLogic), () -> this.dockControllerLogic().connectionInfoReload());
    }

    private void startDeletionThread() {
	// Deletion, evacuation and file verification run only on the DB core. The deletion thread is
	// started before evacuation and file verification are handed it.
	if (gridLogic.isDbCore()) {
	    deletionThread = new DeletionThread(proxy, listeners);
	    deletionThread.start();
	    evacuationLogic = new EvacuationLogic(this, deletionThread);
	    evacuationLogic.checkForAndStartEvacuations();
	    fileStorageLogic.setupFileVerification(deletionThread);
	}

    }

    @Override
    public boolean isFileSpaceAccessibleToThisServer(FileSpace fs) {
	// The DB core can use every file space. Other servers get footage and resources always,
	// exports only with export runners, import temp only with import runners, and no other
	// category.
	if (gridLogic.isDbCore()) return true;

	switch (fs.getCategory()) {
	    case FOOTAGE:
	    case RESOURCES:
		return true;
	    case EXPORTS:
		return gridLogic.hasExportRunners();
	    case IMPORT_TEMP:
		return gridLogic.hasImportRunners();
	    default:
		return false;
	}
    }


    private void initialiseDeviceProfiles() {
	List<PssRole> rolesWithDefaults = db.pssRoles.getPssRoles().stream()
		.filter(r -> !r.getDefaultDeviceProfiles().isEmpty())
		.collect(Collectors.toList());

	List<DeviceProfile> profilesExisting = db.deviceProfiles.findAll();
	// This holds one entry per profile, so a family can appear more than once; it is only used for
	// contains checks.
	List<DeviceProfileFamily> familiesExisting = profilesExisting.stream()
		.distinct()
		.map(p -> p.getFamily())
		.collect(Collectors.toList());
	List<DeviceProfileFamily> familiesRequired = db.devices.getKnownDeviceFamilies();

	// nextPriority is one past the highest existing priority, or 1 when no profiles exist.
	// Priorities 3 and 7 give 8, and each profile added below takes the next value in turn.
	int nextPriority = profilesExisting.stream()
		.mapToInt(p -> p.getPriority())
		.max()
		.orElse(0) + 1;

	// GENERIC is never given a profile here. A family that is required but has no VB profiles to
	// copy also gets nothing.
	for (DeviceProfileFamily family : DeviceProfileFamily.values()) {
	    if (family == DeviceProfileFamily.GENERIC) continue;
	    if (!familiesExisting.contains(family)) {
		// Families reported by known devices get a copy of every VB profile. Families that are
		// neither present nor required get one built-in default instead.
		if (familiesRequired.contains(family)) {
		    // copy each VB profile into the missing family
		    for (DeviceProfile profile : profilesExisting) {
			if (profile.getFamily() != DeviceProfileFamily.VB) continue;
			DeviceProfile copy = profile.clone();
			copy.convertTo(family);
			copy.setName(copy.getName() + " (" + Brand.getDeviceFamilyNameFor(family) + ")");
			copy.setPriority(nextPriority++);
			copy.incrementGlobalVersion();
			db.deviceProfiles.save(copy);

			// Any role that had the VB profile as a default also gets the copy, so the role's
			// defaults cover the new family.
			for (PssRole role : rolesWithDefaults) {
			    if (role.getDefaultDeviceProfiles().contains(profile)) {
				role.getDefaultDeviceProfiles().add(copy);
			    }
			}
		    }
		} else {
		    // The name is "Default (family)" for WG families and "Hi-res (family)" for the rest.
		    String name = String.format("%s (%s)", family.isWgDeviceProfileFamily() ? "Default" : "Hi-res",
			    Brand.getDeviceFamilyNameFor(family));
		    DeviceProfile defaultProfile = DeviceProfile.createDefault(name, family, customFieldsLogic.getEventCategory().getName());
		    defaultProfile.setPriority(nextPriority++);
		    defaultProfile.incrementGlobalVersion();
		    db.deviceProfiles.save(defaultProfile);
		}
	    }
	}
    }

    private void initialiseDependencyResolver(boolean testMode) {
        // The holder is initialised with the proxy before the Spring resolver is built on top of
        // it.
        ApplicationContextHolder.INSTANCE.init(proxy, testMode);
        this.dependencyResolver = new SpringDependencyResolver(ApplicationContextHolder.INSTANCE);
    }

    private void initialiseWifiProfiles() {

	// A Disabled profile is added only when no wifi profiles exist at all. It becomes the default
	// only if no default is already configured.
	if (db.wifiProfiles.isEmpty()) {
	    WifiProfile disableProfile = new WifiProfile();
	    disableProfile.setName("Disabled");
	    disableProfile.incrementGlobalVersion();
	    db.wifiProfiles.save(disableProfile);
	    if (settingsLogic.getSettings().get().getDefaultWifiProfile() == null) {
		settingsLogic.getSettings().get().setDefaultWifiProfile(disableProfile);
	    }
	}
    }

}
