/*
 * Keeps an in-memory registry of DeviceController objects keyed by long device ID, and runs device
 * lifecycle work through it. That work covers loading controllers from the database, creating them
 * on demand, manual, automatic and RFID touch assignment, returns, vehicle creation and serial
 * reconciliation, API key handling and FIPS password checks on device profiles. The constructor
 * either takes injected collaborators or builds default ones, and on a database-core node it
 * schedules recurring tasks that run on the persistence executor. Most operations open a
 * PssHibernateThreadContext, write an audit entry, commit, and then call into the
 * DeviceController, often inside a DeviceUpdateBatch. initCodecs must run to load stored devices
 * and seed the vehicle sequence counter, and shutdown undoes the listener registrations and stops
 * the executors.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.boundary.BoundaryService;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.AuditTemplateTypeWithArgs;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.device.fips.DeviceProfileComplianceChecker;
import com.albenex.pss.manager.logic.device.fips.PasswordComplianceResult;
import com.albenex.pss.manager.logic.device.fips.WGBwcDeviceProfileComplianceChecker;
import com.albenex.pss.manager.logic.device.fips.WGM500DeviceProfileComplianceChecker;
import com.albenex.pss.manager.logic.device.fips.WGM500EDeviceProfileComplianceChecker;
import com.albenex.pss.manager.logic.device.pss2.Pss2DeviceCapabilities;
import com.albenex.pss.manager.logic.device.stream.LiveStreamManager;
import com.albenex.pss.manager.logic.device.stream.LiveStreamRecordingManager;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.logic.rfid.RfidLogic;
import com.albenex.pss.manager.logic.vds.BasestationController;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.metadata.DeviceStateMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.VehicleConfigMetadata;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAssignmentAction;
import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceGroup;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.DeviceStatusFilter;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.TouchAssignChargeCriteria;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.DefaultEntityRepositoryResolver;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.PssDatabaseContextProviderImpl;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileNameAdto;
import com.albenex.pss.manager.webserver.api.dto.VehicleNetworkProfileNameAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.AgentDeviceType;
import com.albenex.pss.micrometer.NoopTraceSpan;
import com.albenex.pss.micrometer.TimerRecorder;
import com.albenex.pss.micrometer.TraceSpan;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.PssThreadUtil;
import com.albenex.pss.util.SimpleTracingExecutorService;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;

/**
 * Extends BaseLogic, which supplies the logic and listeners fields and the unqualified context
 * helpers used throughout: getContext, getReadOnlyContext, getOuterContext, getSettings and
 * getInitSettings.
 */
public class DeviceLogic extends BaseLogic
{
    private static final Log LOG = Log.makeLog();

    /**
     * Delay in seconds before each run of cleanupExpiredDeviceAttributes. The task schedules its
     * next run only after the current one finishes, so runs start at least this far apart rather
     * than at a fixed rate.
     */
    private static final int CLEANUP_GEO_LOCATION_INTERVAL_SECS = 60;

    /**
     * The families for which supportsFipsCompliance returns true. getComplianceChecker has a case
     * for each of these four; any family added here without a matching case there would reach its
     * default branch and throw IllegalStateException.
     */
    private static final Set<DeviceProfileFamily> FIPS_SUPPORTED_FAMILIES =
        Set.of( DeviceProfileFamily.V700, DeviceProfileFamily.SVX,
                DeviceProfileFamily.M500, DeviceProfileFamily.M500E );

    /**
     * Runs each DeviceController's persistence work, the recurring background tasks and the
     * charge-criteria re-evaluation. It is either injected or built by createPersistenceExecutor.
     */
    final private ExecutorService devicePersistenceExecutor;
    /**
     * Null when the touch-assign pool size in init settings is zero. shutdown stops this pool only
     * when it is non-null; it never stops the fallback held in touchAssignExecutor.
     */
    final private ExecutorService touchAssignExecutorService;
    /**
     * Either the dedicated touch-assign pool or, when that pool is null, the external agent
     * executor tagged with the "touch-assign" reason. It is exposed through
     * getTouchAssignExecutor.
     */
    final private Executor touchAssignExecutor;
    /**
     * Executors passed in by the caller. externalAgentExecutor also schedules the delays of the
     * background tasks and is handed to every new DeviceController. shutdown stops both executors.
     */
    final private SimpleTracingExecutorService externalAgentExecutor;
    final private SimpleTracingExecutorService externalAgentSlowExecutor;
    private final TouchAssignController touchAssignController;

    final private ExternalAgentDeviceManager externalAgentDeviceManager;
    final private ExternalAgentDownloadStreamManager agentDownloadStreamManager;
    final private LiveStreamManager liveStreamManager;
    /**
     * Not final, because it is created only when the record-live-stream feature is present.
     * Otherwise it stays null, so getLiveStreamRecordingManager can return null.
     */
    private LiveStreamRecordingManager liveStreamRecordingManager;
    final private DeviceLicenceManager deviceLicenceManager;
    private final DeviceImageLogic imageLogic;
    private final DeviceImageAccessLogic imageAccess;

    private final MobileReportLogic mobileReportLogic;
    private final BluetoothPairingDbLogic btPairingDbLogic;

    /**
     * Registry of controllers keyed by long device ID. The map itself is the monitor for compound
     * reads and updates, so code that reads and then inserts must do both under
     * synchronized(deviceControllersByDid) to avoid creating two controllers for one DID.
     */
    final private Map<String, DeviceController> deviceControllersByDid = new HashMap<>();
    final private DeviceStatusControlLockManager deviceStatusControlLockManager;

    /**
     * Set once loadDbDevices has finished, so later calls return without reading the database
     * again. It is set only after the load completes, so a load that throws leaves it false.
     */
    private boolean loadedDbDevices;
    /**
     * Created lazily by the synchronized getter and held only in memory. It is never saved, so it
     * lasts only as long as this object.
     */
    private ApiKey agentConnectionServerDeviceApiKey;
    /**
     * Map from a device short ID to an operator username, read from init settings.
     * getOperatorOverride uses it.
     */
    private final Map<String, String> deviceOperatorOverrides;
    private final List<String> blacklistedGridDevices;

    /**
     * Source of vehicle config change sequence numbers. It starts at 0 and is reseeded from stored
     * vehicles by initVehicleConfigSeqNoGenerator once the database devices are loaded.
     */
    private final AtomicInteger vehicleConfigSeqNoGenerator = new AtomicInteger( 0 );

    /**
     * Created and started only on a database-core node when mock movement is enabled in init
     * settings. shutdown stops it and sets the field to null.
     */
    private MockDeviceMover mockDeviceMover;

    /**
     * Lazily built profile caches, one per branch of getGlobalProfile. They are read and written
     * only in synchronized methods and reset to null by clearCachedGlobalProfiles.
     */
    private GlobalDeviceProfile pss2GlobalProfile;
    private GlobalDeviceProfile pssxGlobalProfile;
    private GlobalDeviceProfile v200GlobalProfile;

    /**
     * Map from user ID to the latest affinity time reported through updatedAffinity. It is passed
     * to every controller on each cleanup run.
     */
    private final HashMap<Long, Instant> mostRecentUserAffinity = new HashMap<>();

    /**
     * The listener reference is kept because each evaluation of this::onConfigChanged makes a new
     * object. shutdown must pass this same instance to removeServerListener.
     */
    private final PssServerListener.ConfigChangeListener configListener;

    /**
     * Not final, because onConfigChanged replaces it when the global touch-assign settings produce
     * different criteria.
     */
    private TouchAssignChargeCriteria touchAssignChargeCriteria;

    /**
     * Kept for the same reason as configListener, so shutdown can remove the exact instance it
     * registered.
     */
    private final PssServerListener.BasestationListener basestationListener;

    /**
     * Public entry point. It passes null for every optional collaborator, so the other constructor
     * builds each default one.
     */
    public DeviceLogic( Logic logic, PssServerListenerSet listeners, SimpleTracingExecutorService externalAgentExecutor,
                        SimpleTracingExecutorService externalAgentSlowExecutor )
    {
        this(logic, listeners, externalAgentExecutor, externalAgentSlowExecutor, null,
                null, null, null, null, null, null, null, null );
    }

    /**
     * Package-private constructor. Any non-null collaborator argument replaces the default the
     * constructor would otherwise build; a null argument means "build the default".
     */
    DeviceLogic( Logic logic, PssServerListenerSet listeners, SimpleTracingExecutorService externalAgentExecutor,
                 SimpleTracingExecutorService externalAgentSlowExecutor,
                 ExternalAgentDeviceManager externalAgentDeviceManager,
                 ExternalAgentDownloadStreamManager agentDownloadStreamManager,
                 LiveStreamManager liveStreamManager, DeviceLicenceManager deviceLicenceManager,
                 DeviceImageLogic imageLogic, DeviceImageAccessLogic imageAccess,
                 BluetoothPairingDbLogic btPairingDbLogic,
                 ExecutorService devicePersistenceExecutor,
                 TouchAssignChargeCriteria touchAssignChargeCriteria )
    {
        super( logic, listeners );

        InitSettings init = logic.getInitSettings();
        SettingsController settings = logic.getSettings();

        // Called after super, so the logic field that createTouchAssignController reads is already
        // set.
        touchAssignController = createTouchAssignController();

        // An injected executor takes precedence over one sized from site settings.
        this.devicePersistenceExecutor = (devicePersistenceExecutor != null) ?
                                         devicePersistenceExecutor : createPersistenceExecutor();
        this.externalAgentExecutor = externalAgentExecutor;
        this.externalAgentSlowExecutor = externalAgentSlowExecutor;
        this.touchAssignExecutorService = createTouchAssignExecutorService();
        // When createTouchAssignExecutorService returns null, touch-assign work shares the
        // external agent executor under its own reason tag.
        this.touchAssignExecutor = (touchAssignExecutorService != null) ?
                                   touchAssignExecutorService : externalAgentExecutor.withReason( "touch-assign" );

        this.externalAgentDeviceManager = (externalAgentDeviceManager != null) ?
                                          externalAgentDeviceManager :
                                          new ExternalAgentDeviceManager( logic, externalAgentExecutor,
                                                                          externalAgentSlowExecutor );

        this.agentDownloadStreamManager = (agentDownloadStreamManager != null) ?
                                          agentDownloadStreamManager :
                                          new ExternalAgentDownloadStreamManager( "/api-upload/agent/" );

        // Links agent controllers to device controllers. When an agent controller is added, the
        // device controller for its DID is found or created and the agent controller is attached.
        // When one is removed, the agent controller is detached from whatever device controller it
        // reports, if any. Adding can throw Error on a node that is not database-core when the DID
        // is not stored.
        this.externalAgentDeviceManager.addListener( new ExternalAgentDeviceManagerListener()
        {
            @Override
            public void deviceControllerRemoved( ExternalAgentDeviceController controller )
            {
                DeviceController dc = controller.getController();
                if (dc != null) {
                    dc.detachExternalAgentController();
                }
            }

            @Override
            public void deviceControllerAdded( ExternalAgentDeviceController controller )
            {
                DeviceController dc = findOrAddDeviceController( controller.getDid() );
                dc.attachExternalAgentController( controller );
            }
        } );


        // Taken from grid logic rather than created here. requestDeviceStatusControlLock delegates
        // to it.
        this.deviceStatusControlLockManager = logic.gridLogic().getDeviceStatusControlLockManager();

        deviceOperatorOverrides = init.getVideoFileOperatorOverrides();

        blacklistedGridDevices = init.getBlacklistedGridDevices();

        this.liveStreamManager = (liveStreamManager != null) ?
                                 liveStreamManager : new LiveStreamManager( logic, listeners );

        // Only this optional manager depends on a feature check. Each of its repositories is
        // resolved through a database context provider built on logic.
        if( PssOptionalFeature.hasRecordLiveStream() ) {
            liveStreamRecordingManager = new LiveStreamRecordingManager( logic,
                                                                         new EntityRepositoryFactory( new DefaultEntityRepositoryResolver(),
                                                                                                      new PssDatabaseContextProviderImpl( logic ) ) );
        }

        this.deviceLicenceManager = (deviceLicenceManager != null) ?
                                    deviceLicenceManager : new DeviceLicenceManager( logic );

        // Receives this object before the constructor has finished, so at this point fields
        // assigned further down (btPairingDbLogic, touchAssignChargeCriteria and both listeners)
        // are still unset.
        this.imageLogic = (imageLogic != null) ? imageLogic :
                          new DeviceImageLogic( logic, this, listeners, this.externalAgentExecutor );

        this.imageAccess = (imageAccess != null) ? imageAccess :
                          new DeviceImageAccessLogic( logic, listeners );

        mobileReportLogic = new MobileReportLogic( this );

        this.btPairingDbLogic = (btPairingDbLogic != null) ?
                                btPairingDbLogic : new BluetoothPairingDbLogic( logic, listeners );

        // Mock movement, both recurring tasks and scheduled maintenance are set up only on a
        // database-core node. Other nodes run none of them.
        if( logic.gridLogic().isDbCore() ) {
            if( init.getMockDeviceMovement() ) {
                mockDeviceMover = new MockDeviceMover( this::getAllDevices,
                                                       init.getMockDeviceMovementFilter(),
                                                       init.getMockDeviceMovementStreamAvailFilter() );
                mockDeviceMover.start();
            }
            // Checks expired geo fixes, user affinity and missing busy status every
            // CLEANUP_GEO_LOCATION_INTERVAL_SECS seconds.
            startBackgroundProcessingTask( "cleanup-geo-location", this::cleanupExpiredDeviceAttributes,
                                           CLEANUP_GEO_LOCATION_INTERVAL_SECS );
            // Flushes deferred device changes; the interval comes from init settings.
            startBackgroundProcessingTask( "deferred-save-dcs", this::deferredSaveDeviceControllers,
                                           init.getDeferredDeviceSaveMaxTimeSecs() );
            // The instance is not kept in a field. It receives the external agent executor, the
            // enabled flag, the maintenance hour and triggerScheduledDeviceMaintenance as its
            // callback.
            new DeviceMaintenanceManager( externalAgentExecutor,
                                          settings.isDeviceScheduledMaintenanceEnabled(),
                                          settings.getDeviceScheduledMaintenanceHour(),
                                          this::triggerScheduledDeviceMaintenance );
        }

        this.touchAssignChargeCriteria = (touchAssignChargeCriteria != null) ?
                                         touchAssignChargeCriteria : computeTouchAssignChargeCriteria();
        // Both listeners are registered last, after every field they use has been assigned.
        this.configListener = this::onConfigChanged;
        logic.addServerListener( this.configListener );

        this.basestationListener = this::onBasestationChanged;
        logic.addServerListener( basestationListener );
    }

    /**
     * Forwards the end-of-initialisation signal to the external agent manager only.
     */
    public void logicInitComplete( Logic logic )
    {
        externalAgentDeviceManager.logicInitComplete( logic );
    }

    /**
     * Final, so subclasses cannot change which controller the constructor builds.
     */
    protected final TouchAssignController createTouchAssignController() {
        return new TouchAssignController(logic);
    }

    /**
     * Uses the site's device session pool size, falling back to 10 when that size is null or below
     * 1. For example, a configured 0 gives a pool of 10, and a configured 4 gives a pool of 4.
     */
    private ExecutorService createPersistenceExecutor()
    {
        Integer deviceSessionThreadPoolSize = logic.getSite().getDeviceSessionThreadPoolSize();
        if( (deviceSessionThreadPoolSize == null) || (deviceSessionThreadPoolSize < 1) ) {
            deviceSessionThreadPoolSize = 10;
        }
        return PssThreadUtil.newWorkStealingPool(deviceSessionThreadPoolSize, "devPersist");
    }

    /**
     * Any non-zero configured size creates a dedicated work-stealing pool; zero returns null so
     * the constructor falls back to the external agent executor.
     */
    private ExecutorService createTouchAssignExecutorService() {
        if (logic.getInitSettings().getTouchAssignThreadPoolSize() != 0) {
            return PssThreadUtil.newWorkStealingPool(logic.getInitSettings().getTouchAssignThreadPoolSize(), "touchAssign");
        }

        return null;
    }

    /**
     * Order matters: codecs are set up first, then stored devices are loaded into the registry and
     * the vehicle sequence counter is seeded, and only then is the licence manager initialised.
     */
    public void initCodecs( Date lastShutdownTime )
    {
        liveStreamManager.initCodecs();
        loadDbDevices( lastShutdownTime );
        deviceLicenceManager.init();
    }

    /**
     * Listeners are removed first, so config and basestation callbacks stop before the controllers
     * and executors go away. ExecutorService.shutdown only refuses new tasks and does not wait for
     * queued ones, so the "stopped" log lines are written without waiting for pending persistence
     * work.
     */
    public void shutdown()
    {
        LOG.info( "quit: terminating device controllers" );

        logic.removeServerListener( basestationListener );
        logic.removeServerListener( configListener );
        if( mockDeviceMover != null ) {
            mockDeviceMover.stop();
            mockDeviceMover = null;
        }

        liveStreamManager.shutdown();

        if( liveStreamRecordingManager != null ) {
            liveStreamRecordingManager.shutdown();
        }

        if( btPairingDbLogic != null ) {
            btPairingDbLogic.shutdown();
        }

        imageLogic.shutdown();

        // After this, lookups no longer find cached controllers and fall through to
        // doFindOrAddDeviceController's database path, where addDeviceControllerEntry calls
        // throwIfShuttingDown before inserting.
        deviceControllersByDid.clear();

        LOG.info( "quit: terminated device controllers" );

        externalAgentDeviceManager.shutdown();

        // Each agent executor is shut down in its own try block, so a failure stopping the first
        // does not prevent stopping the second or the steps that follow.
        try {
            LOG.info( "shutting down agent executor" );
            externalAgentExecutor.shutdown();
        } catch( Throwable t ) {
            LOG.error( t, "Error shutting down agent executor" );
        }

        try {
            LOG.info( "shutting down agent slow executor" );
            externalAgentSlowExecutor.shutdown();
        } catch( Throwable t ) {
            LOG.error( t, "Error shutting down agent slow executor" );
        }

        if( devicePersistenceExecutor != null ) {
            LOG.info( "quit: stopping devicePersistenceExecutor" );
            devicePersistenceExecutor.shutdown();
            LOG.info( "quit: stopped devicePersistenceExecutor" );
        }
        if( touchAssignExecutorService != null ) {
            LOG.info( "quit: stopping touchAssignExecutor" );
            touchAssignExecutorService.shutdown();
            LOG.info( "quit: stopped touchAssignExecutor" );
        }

        if (imageAccess != null) {
            imageAccess.shutdown();
        }
    }

    public ExternalAgentDeviceManager getExternalAgentDeviceManager() { return externalAgentDeviceManager; }
    public ExternalAgentDownloadStreamManager getAgentDownloadStreamManager() { return agentDownloadStreamManager; }

    public LiveStreamManager getLiveStreamManager() { return liveStreamManager; }
    public LiveStreamRecordingManager getLiveStreamRecordingManager() { return liveStreamRecordingManager; }

    public DeviceLicenceManager getLicenceManager() { return deviceLicenceManager; }

    public DeviceImageLogic images() { return imageLogic; }

    public DeviceImageAccessLogic imageAccess() { return imageAccess; }

    public MobileReportLogic mobileReports() { return mobileReportLogic; }

    public BluetoothPairingDbLogic btPairingDbLogic() { return btPairingDbLogic; }

    public Executor getTouchAssignExecutor() {
        return touchAssignExecutor;
    }

    /**
     * Finds or creates the controller for a source name. A controller that is not yet stored is
     * set up as a source inside a synchronous persist batch, closed by try-with-resources. A
     * stored device of any other type throws Error instead of being converted. Because creation is
     * requested, a node that is not database-core throws Error when the source is not stored.
     */
    public Device getSource( String sourceName )
    {
        // this occurs internally so we can assume a DID
        String did = Device.makeSourceDid( sourceName );
        DeviceController dc = doFindOrAddDeviceController( did, true );
        if( !dc.isInDatabase() ) {
            try( DeviceUpdateBatch batch = dc.startSynchronousPersistUpdateBatch() ) {
                dc.setupSource( sourceName );
            }
        } else if( dc.getAuditDeviceType() != AuditDeviceType.SOURCE ) {
            throw new Error( "Source " + did + " has type " + dc.getAuditDeviceType() );
        }
        return dc.getDevice();
    }

    /**
     * Looks up by long ID without creating anything new. The result is null when the device is
     * neither registered nor stored; a stored device gets a controller added to the registry as a
     * side effect.
     */
    public DeviceController findDeviceController( Device device )
    {
        return doFindOrAddDeviceController( device.getLongId(),/*createIfNotInDb=*/false );
    }

    public DeviceController findDeviceController( String did )
    {
        return doFindOrAddDeviceController( did, /*createIfNotInDb=*/false );
    }

    /**
     * Checks run in order: database-core node, then a free licence for the type, then a valid
     * name. The first check throws Error, the licence check throws DeviceLicenceException, and the
     * name check throws Error. The registry is then checked under its lock: a missing DID gets a
     * new unsaved Device, an invisible controller is reused, and a visible one throws Error.
     */
    private DeviceController addVehicle( String serial, String vehicleName, AuditDeviceType deviceType )
            throws DeviceLicenceException
    {
        if( !logic.gridLogic().isDbCore() ) {
            throw new Error( "Unable to create new vehicle" );
        } else if( !getLicenceManager().canAddDeviceType( deviceType ) ) {
            throw new DeviceLicenceException( String.format( "Using all available %s licences", deviceType ) );
        } else if( !isValidVehicleName( vehicleName ) ) {
            throw new Error( "Invalid vehicle name" );
        }

        synchronized( deviceControllersByDid ) {
            // Lower-casing with Locale.ROOT keeps the DID independent of the server locale. It
            // also means names that differ only in case map to one DID: "Car7" and "CAR7" both
            // give "Vehicle-car7".
            String did = "Vehicle-" + vehicleName.toLowerCase( Locale.ROOT );

            DeviceController dc = deviceControllersByDid.get( did );
            if( dc == null ) {
                Device device = new Device( did, 0 );
                dc = addDeviceControllerEntry( device );
            } else if( !dc.isVisible() ) {
                // we might have pre-created this vehicle when an prior VMS session reported it
                // and we now receive a VMS session that can auth against it properly
            } else {
                throw new Error( "Vehicle name already registered: " + vehicleName );
            }
            // Runs while still holding the registry lock, so no other thread can claim the same
            // DID between the check and the setup.
            dc.setupNewVehicle( serial, vehicleName );
            return dc;
        }
    }

    /**
     * Rejects an empty name and any name that contains an ISO control character. For example,
     * "Unit 4" passes, while a name containing a tab or a newline fails.
     */
    public static boolean isValidVehicleName( String name )
    {
        if( StringUtil.isEmpty( name ) ) {
            return false;
        }
        else if( name.chars().anyMatch( i -> Character.isISOControl( i ) ) ) {
            return false;
        }
        return true;
    }

    /**
     * Matches short IDs case-insensitively against visible controllers only. name must not be null
     * whenever at least one visible controller exists, because equalsIgnoreCase is called on it.
     */
    public boolean hasActiveDeviceWithName( String name ) {
        synchronized (deviceControllersByDid) {
            return deviceControllersByDid.values().stream()
                    .anyMatch(dc -> dc.isVisible() && name.equalsIgnoreCase(dc.getShortId()));
        }
    }

    /**
     * The method to ensure that DeviceControllers are added to deviceControllersByDid is safe for concurrent access.
     * To ensure concurrent access, callers must make their calls within synchronized(deviceControllersByDid).
     */
    private DeviceController addDeviceControllerEntry( Device device )
    {
        assert (Thread.holdsLock( deviceControllersByDid )) :
        "addDeviceControllerEntry must be called within a synchronized( deviceControllersById ) block";
        DeviceController controller = new DeviceController( device, logic, listeners,
                                                            devicePersistenceExecutor, externalAgentExecutor,
                                                            metricsRecorder() );

        throwIfShuttingDown();
        deviceControllersByDid.put( device.getLongId(), controller );
        return controller;
    }

    public DeviceController findOrAddDeviceController( String did )
    {
        return doFindOrAddDeviceController( did, /*createIfNotInDb=*/true );
    }

    public final void unitTest_removeDeviceController( String did )
    {
        synchronized( deviceControllersByDid ) {
            deviceControllersByDid.remove( did );
        }
    }

    /**
     * The database read happens while holding the registry lock. Concurrent lookups of the same
     * unseen DID therefore run one after another, and only the first creates a controller. A
     * missing stored device gives null when createIfNotInDb is false; with creation requested, it
     * throws Error on a node that is not database-core, and otherwise gets a new unsaved Device.
     */
    private DeviceController doFindOrAddDeviceController( String did, boolean createIfNotInDb )
    {
        synchronized( deviceControllersByDid ) {
            DeviceController controller = deviceControllersByDid.get( did );
            if( controller == null ) {
                LOG.info( "Device previously unseen this run: %s", did );
                Device device;
                try( PssHibernateThreadContext ctxt = getReadOnlyContext() ) {
                    device = ctxt.db.devices.find( did );
                    if( (device==null) && createIfNotInDb ) {
                        LOG.info( "Device not in database: %s", did );
                        if( !logic.gridLogic().isDbCore() ) {
                            // device must exist in PSS2 database
                            throw new Error( "Device " + did + " not in database" );
                        }
                        device = new Device( did, 0 );
                    }
                }
                if( device != null ) {
                    controller = addDeviceControllerEntry( device );
                }
            }
            return controller;
        }
    }

    /**
     * For an operator output, the result is a controller whose assigned operator equals the
     * output's operator. findAny means the choice among several such controllers is arbitrary. For
     * a device output, it defers to the Device lookup. An output that is neither returns null.
     */
    public DeviceController findDeviceController( RtspOutput output )
    {
        DeviceController controller = null;
        if( output.isOperatorOutput() ) {
            controller = getAllDevices().stream().filter( c -> output.getOperator().equals( c.getAssignedOperator() ) )
                                        .findAny().orElse( null );
        } else if( output.isDeviceOutput() ) {
            controller = findDeviceController( output.getDevice() );
        }
        return controller;
    }

    /**
     * Runs only once per object. Each stored device has its type corrected and receives a
     * controller unless one is already registered. Only the newly created controllers run
     * cleanupConnectedDeviceState against the last shutdown time, and only on a database-core
     * node. The sequence counter is seeded last, after all vehicles are registered.
     */
    @SuppressWarnings( "resource" )
    private void loadDbDevices( Date lastShutdownTime )
    {
        if( !loadedDbDevices ) {
            ArrayList<DeviceController> newControllers = new ArrayList<>();
            try( PssHibernateThreadContext ctxt = getOuterContext( /*transaction*/false ) ) {
                List<Device> devices = ctxt.db.devices.findAllWithJoins();
                LOG.info( "Creating %s devices", devices.size() );
                for( Device device : devices ) {
                    fixIncorrectDeviceType( device );
                    DeviceController controller = deviceControllersByDid.get( device.getLongId() );
                    if( controller == null ) {
                        controller = new DeviceController( device, logic, listeners, devicePersistenceExecutor,
                                                           externalAgentExecutor, metricsRecorder() );
                        deviceControllersByDid.put( controller.getDid(), controller );
                        newControllers.add( controller );
                    }
                }
               ctxt.commit();
            }
            loadedDbDevices = true;
            if( logic.gridLogic().isDbCore() ) {
                newControllers.forEach( dc -> dc.cleanupConnectedDeviceState( lastShutdownTime ) );
            }

            initVehicleConfigSeqNoGenerator();
        }
    }

    /**
     * Devices stored as UNKNOWN, OTHER or SOURCE keep their type. For any other type, the value
     * derived from the hardware revision replaces the stored one only when that value is specific
     * and different. For example, a stored type that differs from a derived specific type is
     * overwritten, while a derived UNKNOWN leaves it as it is.
     */
    private void fixIncorrectDeviceType( Device d ) {
        // check that the hwRev matches the device type.
        if( (d.getDeviceType() == AuditDeviceType.UNKNOWN) ||
            (d.getDeviceType()==AuditDeviceType.OTHER) ||
            (d.getDeviceType()==AuditDeviceType.SOURCE) )
            {
                return;
            }
        AuditDeviceType adt = AuditDeviceType.fromHwRev(d.getHwRev(), null);
        if( (adt != AuditDeviceType.UNKNOWN) &&
            (adt != AuditDeviceType.OTHER) &&
            (adt != d.getDeviceType()) ) {
            d.safeSetDeviceType( adt );
        }

    }

    /**
     * Copies the values under the lock, so callers can iterate or change the list without holding
     * it. The copy does not reflect controllers added or removed afterwards.
     */
    public List<DeviceController> getAllDevices()
    {
        synchronized( deviceControllersByDid ) {
            return new ArrayList<>( deviceControllersByDid.values() );
        }
    }

    public List<DeviceController> getAllVehicles()
    {
        List<DeviceController> devices = getAllDevices();
        return devices.stream().filter( DeviceController::isVehicle ).collect( Collectors.toList() );
    }

    public List<DeviceController> getAllNonVehicles()
    {
        List<DeviceController> devices = getAllDevices();
        return devices.stream().filter( device -> !device.isVehicle() ).collect( Collectors.toList() );
    }

    /**
     * The three permission flags are passed unchanged to each controller's own availability test.
     */
    public List<DeviceController> getAllDevicesAvailableForTouchAssignNow(
            PssUserOrGroup operator, boolean operatorCanTouchAssignFreeDevices, boolean operatorCanFindAllocatedDevices) {
        return getAllDevices().stream()
                              .filter(dc -> dc.isAvailableForTouchAssign(operator, operatorCanTouchAssignFreeDevices,
                                                                         operatorCanFindAllocatedDevices))
                              .collect(Collectors.toList());
    }

    /**
     * A null maxResults means no limit. Stream.limit throws IllegalArgumentException for a
     * negative value, and 0 gives an empty list. The returned list comes from Stream.toList and is
     * unmodifiable.
     */
    public List<DeviceController> findDevices(DeviceStatusFilter filter, Integer maxResults) {
        return getAllDevices().stream().filter(filter::matches)
                              .limit(maxResults == null ? Integer.MAX_VALUE : maxResults).toList();
    }

    /**
     * The audit entry and forget run in one synchronous batch inside a required transaction. After
     * commit, when streaming is on and RTSP channels are assigned manually, every RTSP output
     * bound to this device is unbound. Settings are saved only when at least one output matched:
     * count() drives peek over each match, and a result above zero triggers the update.
     */
    public void deleteDevice( DeviceController controller, AuditSession auditSession )
    {
        try( PssHibernateThreadContext ctxt = getOuterContext( /*txnRequired=*/true ) ) {

            try( DeviceUpdateBatch batch = controller.startSynchronousPersistUpdateBatch() ) {
                logic.auditLogic().logAudit( AuditEntryBuilder.create( auditSession )
                                                              .withSafeAffectedDevice( controller.getDevice() )
                                                              .withLocation( controller.getLastKnownDeviceLocation() ),
                                             AuditTemplateType.DEVICE_DELETE, controller.getDisplayId() );
                controller.forget();
            }

            ctxt.commit();
        }

        if( PssOptionalFeature.hasStreaming() && !getSettings().isRtspAutoChannelAssignmentEnabled() ) {

            try( SettingsController.SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate() ) {

                Settings settings = lockedSettings.getNew();
                if( settings.getRtspOutputs().stream().filter( OnvifLogic.isDevice( controller.getDevice() ) )

                            .peek( o -> o.setDevice( null ) ).count() > 0 ) {
                    logic.settingsLogic().updateSettings( lockedSettings, AuditSession.SYSTEM );
                }

            }
        }
    }

    /**
     * The audit entry is written before preAssign, inside the same batch and transaction. operator
     * must be non-null because its username goes into the audit arguments.
     */
    public void preAssignDevice( DeviceController controller, PssUserOrGroup operator,
            WifiProfile wifiProfile, DeviceAssignmentMode assignmentMode, AuditSession auditSession )
    {
        try( PssHibernateThreadContext ctxt = getOuterContext( /*txnRequired=*/true ) ) {

            try( DeviceUpdateBatch batch = controller.startSynchronousPersistUpdateBatch() ) {
                logic.auditLogic().logAudit(
                        new AuditEntryBuilder().withAuditSession( auditSession )
                                               .withAffectedDevice( controller.getDevice() )
                                               .withLocation( controller.getLastKnownDeviceLocation() ),
                        AuditTemplateType.DEVICE_PRE_ASSIGN,
                        controller.getDisplayId(),
                        operator.getUsername() );
                controller.preAssign( operator, wifiProfile, assignmentMode );
            }

            ctxt.commit();
        }
    }

    /**
     * Same pattern as preAssignDevice: audit, then change state in one batch, then commit.
     */
    public void cancelPreAssignDevice( DeviceController controller, AuditSession auditSession )
    {
        try( PssHibernateThreadContext ctxt = getOuterContext( /*txnRequired=*/true ) ) {

            try( DeviceUpdateBatch batch = controller.startSynchronousPersistUpdateBatch() ) {
                logic.auditLogic().logAudit(
                        new AuditEntryBuilder().withAuditSession( auditSession )
                                               .withAffectedDevice( controller.getDevice() )
                                               .withLocation( controller.getLastKnownDeviceLocation() ),
                        AuditTemplateType.DEVICE_CANCEL_PRE_ASSIGN, controller.getDisplayId() );
                controller.cancelPreAssign();
            }

            ctxt.commit();
        }
    }

    /**
     * Uses DEVICE_RETURNED as the audit template for the return that precedes assignment when
     * unassigned recording is enabled.
     */
    public void assignDeviceOperator( DeviceController controller, PssUserOrGroup operator,
            DeviceProfile deviceProfile, boolean defaultDeviceProfile, WifiProfile wifiProfile,
            boolean defaultWifiProfile, DeviceAssignmentMode assignmentMode, AuditSession auditSession,
            AssignDeviceIntent assignDeviceIntent, boolean enablePairing,
            TraceSpan span ) {
        assignDeviceOperator(controller, operator, deviceProfile, defaultDeviceProfile, wifiProfile,
                             defaultWifiProfile, assignmentMode, auditSession, assignDeviceIntent, enablePairing,
                             span, AuditTemplateType.DEVICE_RETURNED);
    }

    /**
     * The new state and action are computed inside the runnable, so they reflect the controller's
     * state when the runnable actually runs. With unassigned recording enabled, the runnable is
     * passed to returnDevice as its completion callback and runs only after the return completes.
     * Otherwise it runs immediately. The child span is closed when this method returns, whether or
     * not the callback has run yet.
     */
    public void assignDeviceOperator( DeviceController controller, PssUserOrGroup operator,
                                      DeviceProfile deviceProfile, boolean defaultDeviceProfile, WifiProfile wifiProfile,
                                      boolean defaultWifiProfile, DeviceAssignmentMode assignmentMode, AuditSession auditSession,
                                      AssignDeviceIntent assignDeviceIntent, boolean enablePairing,
                                      TraceSpan span, AuditTemplateType deviceReturnedType)
    {
        try( TraceSpan aSpan = span.newChildSpan( "DeviceLogic.assignDeviceOperator" ) ) {

            Runnable assignAction = () -> {
                DeviceAssignmentState newState = DeviceAssignmentState.computeManualAssignState( assignmentMode );
                DeviceAssignmentAction assignmentAction = controller.getAssignmentState().computeAction( newState );
                doAssignDevice( controller, operator, null, deviceProfile, defaultDeviceProfile, wifiProfile,
                                defaultWifiProfile, newState, auditSession, assignDeviceIntent, assignmentAction,
                                enablePairing, aSpan );
            };

            if( logic.getSettings().get().isUnassignedRecordingEnabled() ) {
                returnDevice( controller, true, auditSession, assignAction, deviceReturnedType);
            } else {
                // no previous recording to store, so just do the assign
                assignAction.run();
            }
        }
    }

    /**
     * Despite its name, it returns the first visible body-worn controller for this operator that
     * does not match the allocated filter, or null when there is none.
     */
    private DeviceController hasDeviceAssigned( PssUserOrGroup operator )
    {
        DeviceStatusFilter filter = new DeviceStatusFilter( logic.getServerBundle(),
                                                            DeviceStatusFilter.DeviceType.BW );
        filter.setOperators( Collections.singletonList( operator ) );
        DeviceStatusFilter filterAllocated = new DeviceStatusFilter( logic.getServerBundle(),
                                                                     DeviceStatusFilter.DeviceType.BW );
        filterAllocated.allocated = true;

        for( DeviceController device : getAllDevices() ) {
            if( filter.matches( device ) && device.isVisible() && !filterAllocated.matches( device ) ) {
                return device;
            }
        }
        return null;
    }

    /**
     * Returns the first visible body-worn controller allocated to this operator, or null when
     * there is none.
     */
    private DeviceController hasDeviceAllocated( PssUserOrGroup operator )
    {
        DeviceStatusFilter filter = new DeviceStatusFilter( logic.getServerBundle(),
                                                            DeviceStatusFilter.DeviceType.BW );
        filter.setOperators( Collections.singletonList( operator ) );
        filter.allocated = true;
        for( DeviceController device : getAllDevices() ) {
            if( filter.matches( device ) && device.isVisible() ) {
                return device;
            }
        }
        return null;
    }


    /**
     * Initiate touch-assign from an RFID tag to a Device controller.
     * This synchronous function finds and lock devices before kicking off an asynchronous completion step.
     * @throws RfidLogic.ScanEventException if it failed to locate a user or available devices.
     */
    public void touchAssign( String rfid, TouchAssignInitiator<DeviceController> touchInitiator, String clientName,
                             TraceSpan span ) throws RfidLogic.ScanEventException
    {
        // Holds each selected device with its licence intent. The finally block closes whatever
        // intents remain in the map. The map is cleared after the assignment loop finishes, so
        // only intents from an aborted run are closed there.
        HashMap<DeviceController, AssignDeviceIntent> licensedAssignments = new HashMap<>();
        PssUserOrGroup deviceOperator;
        AuditUser auditableOperator;
        boolean massAssign = false;
        boolean operatorCanAllocateNewDevices = false;
        long timeToFindUserMs;

        try( TraceSpan taSpan = span.newChildSpan( "DeviceLogic.touchAssign" ) ) {
            try( PssHibernateThreadContext ctxt = getOuterContext( /*txnRequired=*/false ) ) {
                boolean operatorCanTouchAssign = true;
                boolean operatorCanFindAllocatedDevices = false;
                boolean operatorCanTouchAssignMultipleDevices = false;
                ArrayList<UiBundle.MessageFormatArgs> message = new ArrayList<>();
                // A null initiator marks a health-check run. It uses the "Default Operator"
                // account, a TestTouchAssignInitiator, and -1 for the user lookup time. In that
                // path, mass assignment is never enabled and the operator's existing devices are
                // not checked.
                if( touchInitiator == null ) {
                    timeToFindUserMs = -1;
                    // this is for SystemHealthCheck to exercise the touchAssign path.
                    taSpan.addEvent( "findUserByName" );
                    deviceOperator = ctxt.db.pssUsers.findUserByName( "Default Operator", false );
                    if( deviceOperator == null ) {
                        throw new RfidLogic.ScanEventException( UiBundle.Key.RfidScanEventErrorReasonDefaultOperatorMissing.noArgs() );
                    } else if( !deviceOperator.isEnabled() ) {
                        throw new RfidLogic.ScanEventException( UiBundle.Key.RfidScanEventErrorReasonDefaultOperatorNotEnabled.noArgs() );
                    }
                    touchInitiator = new TestTouchAssignInitiator();
                    taSpan.addEvent( "getSubject" );
                    PssSubject operatorSubject = logic.userAndGroupLogic().getSubject( deviceOperator );
                    operatorCanTouchAssign = havePermission( operatorSubject, PssPermission.RECORDER_TOUCH_ASSIGN );
                    operatorCanFindAllocatedDevices = havePermission( operatorSubject,
                                                                      PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATED );
                    // Allocating new devices needs both the permission and the setting that
                    // disables VDS server connection. The same rule is applied in the RFID branch
                    // below.
                    operatorCanAllocateNewDevices = havePermission( operatorSubject,
                                                                    PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATE_NEW_DEVICE ) &&
                                                    !logic.getSettings().getVdsConnectToServer();
                    operatorCanTouchAssignMultipleDevices = havePermission( operatorSubject,
                                                                            PssPermission.RECORDER_TOUCH_ASSIGN_MULTI );
                } else {
                    taSpan.addEvent( "getDeviceOperatorFromRfid" );
                    // The user lookup time is measured from the initiator's start time, so it
                    // includes any delay before this method was called.
                    deviceOperator = getDeviceOperatorFromRfid( rfid );
                    timeToFindUserMs = touchInitiator.getStartTime().until( DateUtil.getInstant(), ChronoUnit.MILLIS );
                    if( deviceOperator == null ) {
                        throw new RfidLogic.ScanEventException( touchInitiator,
                                                                UiBundle.Key.RfidScanEventErrorReasonNoUserMatch.noArgs(),
                                                                rfid );
                    } else if( deviceOperator.getState() == PssUserOrGroup.PssUserState.DISABLED ) {
                        throw new RfidLogic.ScanEventException( touchInitiator,
                                                                UiBundle.Key.RfidScanEventErrorReasonUserDisabled.noArgs(),
                                                                rfid, deviceOperator );
                    }
                    taSpan.addEvent( "getSubject" );
                    PssSubject operatorSubject = logic.userAndGroupLogic().getSubject( deviceOperator );
                    // An operator with the touch-assign-all permission skips every later
                    // permission and existing-device check. In that case operatorCanTouchAssign
                    // stays true and the other three flags stay false.
                    massAssign = havePermission( operatorSubject, PssPermission.RECORDER_TOUCH_ASSIGN_ALL );
                    if( !massAssign ) {
                        // Get permissions for subsequent checks (prior to initiating mass assignment).
                        operatorCanFindAllocatedDevices = havePermission( operatorSubject,
                                                                          PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATED );
                        operatorCanAllocateNewDevices = havePermission( operatorSubject,
                                                                        PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATE_NEW_DEVICE ) &&
                                                        !logic.getSettings().getVdsConnectToServer();
                        operatorCanTouchAssignMultipleDevices = havePermission( operatorSubject,
                                                                                PssPermission.RECORDER_TOUCH_ASSIGN_MULTI );
                        // Holding the multi-device permission also counts as plain touch-assign
                        // permission.
                        operatorCanTouchAssign = havePermission( operatorSubject,
                                                                 PssPermission.RECORDER_TOUCH_ASSIGN ) ||
                                                 operatorCanTouchAssignMultipleDevices;
                        // The operate permission is required first. After that, at least one of
                        // the four touch-assign abilities must be held, or the scan is rejected.
                        if( !havePermission( operatorSubject, PssPermission.RECORDER_OPERATE ) ) {
                            throw new RfidLogic.ScanEventException( touchInitiator,
                                                                    UiBundle.Key.RfidScanEventErrorReasonNoOperatePermission.noArgs(),
                                                                    rfid, deviceOperator );
                        } else if( !operatorCanTouchAssign && !operatorCanFindAllocatedDevices &&
                                   !operatorCanAllocateNewDevices && !operatorCanTouchAssignMultipleDevices ) {
                            throw new RfidLogic.ScanEventException( touchInitiator,
                                                                    UiBundle.Key.RfidScanEventErrorReasonNoTouchAssignPermission.noArgs(),
                                                                    rfid, deviceOperator );
                        }

                        // An operator who already has a device loses the right to allocate a new
                        // one. Without the multi-device permission, they also lose plain
                        // touch-assign, and messages naming the devices are kept for any later "no
                        // devices" error. For example, with assigned device D1 and no multi
                        // permission, operatorCanTouchAssign becomes false and one message names
                        // D1. Finding allocated devices can still succeed.
                        DeviceController assignedDevice = hasDeviceAssigned( deviceOperator );
                        DeviceController allocatedDevice = hasDeviceAllocated( deviceOperator );
                        boolean operatorHasADevice = (assignedDevice != null) || (allocatedDevice != null);

                        if( operatorHasADevice ) {
                            operatorCanAllocateNewDevices = false;
                        }

                        if( !operatorCanTouchAssignMultipleDevices ) {
                            if( operatorHasADevice ) {
                                operatorCanTouchAssign = false;
                            }
                            if( assignedDevice != null ) {
                                message.add( UiBundle.Key.RfidScanEventErrorReasonDeviceIsAssigned.addArgs(
                                        assignedDevice.getDisplayId() ) );
                            }
                            if( allocatedDevice != null ) {
                                message.add( UiBundle.Key.RfidScanEventErrorReasonDeviceIsAllocated.addArgs(
                                        allocatedDevice.getDisplayId() ) );
                            }
                        }
                    }
                    // else, no additional permissions checks are needed as the user can mass assign all devices
                }

                /* Error scenarios raised here include:
                   - Device controller was busy; e.g. being assigned, returned, forgotten or deleted.
                */
                try {
                    List<DeviceController> deviceControllers;
                    // Mass assignment takes every device in the initiator's scope. Singular
                    // assignment asks the controller for at most one device, which
                    // singletonListOrEmpty turns into a list of zero or one.
                    if( massAssign ) {
                        // Mass assignment, all devices matching scope can be assigned.
                        deviceControllers = touchAssignController.getAllDevicesInScope( touchInitiator,
                                                                                        deviceOperator,
                                                                                        operatorCanTouchAssign ||
                                                                                        operatorCanTouchAssignMultipleDevices,
                                                                                        operatorCanFindAllocatedDevices, taSpan );
                    } else {
                        // Singular assignment, only one device can be assigned.
                        deviceControllers = CollectionUtil.singletonListOrEmpty( touchAssignController.getNext( touchInitiator,
                                deviceOperator,
                                operatorCanTouchAssign ||
                                operatorCanTouchAssignMultipleDevices,
                                operatorCanFindAllocatedDevices,
                                operatorCanAllocateNewDevices, taSpan ));
                    }

                    // abort the assignment if health checks currently have system errors.
                    if( logic.systemHealthCheckLogic().hasSystemError() ) {
                        throw new RfidLogic.ScanEventException( UiBundle.Key.RfidScanEventErrorReasonHealthCheckError.noArgs() );
                    }
                    /* Error scenarios raised here include:
                       - Failed to obtain a device licence (only when no other error has already occurred).
                    */
                    taSpan.addEvent( "tryGetLicenceToAssignDevice" );
                    // Devices for which no licence intent can be obtained are silently left out.
                    // Only licensed devices go on to be assigned.
                    for( DeviceController dc : deviceControllers ) {
                        AssignDeviceIntent adi = deviceLicenceManager.tryGetLicenceToAssignDevice( dc );
                        if( adi != null ) {
                            licensedAssignments.put( dc, adi );
                        }
                    }
                    // With nothing licensed, the error carries up to two saved messages, using an
                    // empty string for each missing one. For example, one message gives the
                    // arguments [message, ""], and no messages gives ["", ""].
                    if( licensedAssignments.isEmpty() ) {
                        Object[] args = { !message.isEmpty() ? message.get( 0 ) : "", message.size() > 1 ? message.get( 1 ) : "" };
                        throw new RfidLogic.ScanEventException( touchInitiator,
                                                                UiBundle.Key.RfidScanEventErrorReasonNoDevicesAvailable.addArgs( args ),
                                                                rfid, deviceOperator );
                    }

                    // now phase 2 can complete touch assign, and unlock the devices when it's done
                    taSpan.addEvent( "auditUsers.findOrCreate" );
                    auditableOperator = ctxt.db.auditUsers.findOrCreate( deviceOperator, /*rfid=*/null );
                }
                finally {
                    // Commits in finally, so the context is committed on both the success and the
                    // error paths.
                    ctxt.commit();
                }
            }

            // Mass assignment swaps in an initiator that knows every licensed device, so the
            // synchronous response covers all of them.
            if( massAssign ) {
                // Set synchronous callback object now we know all assigned devices.
                touchInitiator = new MassTouchAssignInitiator( touchInitiator, licensedAssignments.keySet() );
            }

            // Task summary: stop the recordings, will eventually initiate assignment after meta-data persists complete.
            long totalTimeMs = touchInitiator.getStartTime().until( DateUtil.getInstant(), ChronoUnit.MILLIS );
            LOG.info( "touchAssign(%s %s) (%s) success - device %s [%sms, %sms]",
                      touchInitiator.getName(), rfid, deviceOperator, licensedAssignments.keySet().stream()
                                                                                         .map( DeviceController::getDid )
                                                                                         .collect( Collectors.joining(
                                                                                                      "," ) ),
                      timeToFindUserMs, totalTimeMs );

            // Notify the synchronous response that at least one device will be assigned.
            touchInitiator.notifyAssignSuccessful();

            // For each licensed device: an optional background return with a no-op completion, so
            // unlike the manual path the assignment does not wait for the return. Then the
            // touch-assign state and action are computed, the device is assigned with this RFID
            // and its licence intent, and the initiator is notified.
            for( Map.Entry<DeviceController,AssignDeviceIntent> entry : licensedAssignments.entrySet() ) {
                DeviceController device = entry.getKey();

                // if unassigned recording is enabled, stop any recording and upload in the background.
                if( logic.getSettings().get().isUnassignedRecordingEnabled() ) {
                    returnDevice(device, /*wasReturnedManually=*/false, new AuditSession( auditableOperator, clientName ), () -> {} );
                }

                DeviceAssignmentState newState = device.getAssignmentState().computeTouchAssignedState(operatorCanAllocateNewDevices && !logic.getSettings().getVdsConnectToServer(), massAssign);
                DeviceAssignmentAction action = device.getAssignmentState().computeAction( newState );
                doAssignDevice( device, deviceOperator, rfid, /*deviceProfile=*/null, /*defaultDeviceProfile=*/true,
                                /*wifiProfile*/null, /*defaultWifiProfile=*/true, newState,
                                new AuditSession( auditableOperator, clientName ), entry.getValue(), action,
                                /* enablePairing = */true, taSpan );
                device.touchAssignInitiated( touchInitiator );
            }
            // Clearing the map stops the finally block from closing intents that have already been
            // handed to doAssignDevice.
            licensedAssignments.clear();
        }
        finally {
            for( AssignDeviceIntent adi : licensedAssignments.values() ) {
                adi.close();
            }
        }
    }

    /**
     * Assigns one given device straight away. There is no permission check, no licence lookup, no
     * allocation and no mass handling. A fresh intent with a null tvmId is used instead of one
     * from the licence manager.
     */
    public void productionMode_touchAssignDevice( DeviceController dc, PssUserOrGroup deviceOperator,
                                                  TouchAssignInitiator<DeviceController> initiator,
                                                  AuditSession auditSession, TraceSpan span ) {
        try( TraceSpan taSpan = span.newChildSpan( "DeviceLogic.productionMode_touchAssignDevice" ) ) {
            DeviceAssignmentState newState = dc.getAssignmentState().computeTouchAssignedState(false, false);
            DeviceAssignmentAction action = dc.getAssignmentState().computeAction( newState );
            doAssignDevice( dc, deviceOperator, /*operatorRfid=*/null, /*deviceProfile=*/null,
                            /*defaultDeviceProfile=*/true, /*wifiProfile=*/null, /*defaultWifiProfile=*/true,
                            newState, auditSession, new AssignDeviceIntent( /*tvmId=*/null ), action,
                            /*enablePairing=*/true, taSpan );
            dc.touchAssignInitiated( initiator );
        }
    }

    /**
     * True only for devices with VREC capabilities on a site with VREC auto-return enabled.
     */
    public boolean shouldAutoReturn( DeviceController deviceController )
    {
        return Pss2DeviceCapabilities.isVrec( deviceController.getCapabilities() )
               && getSite().isVrecAutoReturn();
    }

    /**
     * Auto-assigns a VREC-capable device to the site's VREC operator when VREC auto-assign is
     * enabled. The site's reassign flag chooses a permanent or a single assignment.
     */
    public void maybeAutoAssign( DeviceController deviceController )
    {
        if( Pss2DeviceCapabilities.isVrec( deviceController.getCapabilities() )
            && getSite().isVrecAutoAssign() )
        {
            autoAssign( deviceController, getSite().getVrecDeviceOperator(), getSite().isVrecAutoReassign() );
        }
    }

    /**
     * Resolution order: the user's default for the family when a user is given, then the family
     * default, then, only if allowed, a new DeviceProfile built from system defaults and never
     * saved. The result is null when no stored profile is found and fallbackToTransientDefault is
     * false.
     */
    public DeviceProfile selectDefaultProfile( PssUserOrGroup user, DeviceProfileFamily family,
                                               boolean fallbackToTransientDefault )
    {
        try( PssHibernateThreadContext ctxt = getReadOnlyContext() ) {

            // resolve a default profile
            DeviceProfile defaultProfile = null;

            if( user != null ) {
                defaultProfile = ctxt.db.deviceProfiles.getDefaultProfileForUser( user, family );
            }
            if( defaultProfile == null ) {
                defaultProfile = ctxt.db.deviceProfiles.getFamilyDefaultProfile( family );

                if( (defaultProfile == null) && fallbackToTransientDefault ) {
                    // If we still do not have a default then just make a transient non-persistent DeviceProfile
                    // using the system defaults.
                    defaultProfile = DeviceProfile.createDefault( "default", family,
                                                                  logic.customFieldsLogic().getEventCategory().getName() );
                }
            }
            return defaultProfile;
        }
    }

    /**
     * The user argument is ignored; every caller gets the system default WiFi profile.
     */
    public WifiProfile selectDefaultWifiProfile( PssUserOrGroup user )
    {
        return logic.getDefaultWifiProfile();
    }

    /**
     * An operator name that is null or unknown falls back to the "Default Operator" account. The
     * lookups use a read-only context that is closed before doAssignDevice opens its own. The
     * licence intent is null, and autoReassign picks both the state and the action: PERMANENT or
     * SINGLE_MANUAL with SINGLE.
     */
    public void autoAssign( DeviceController deviceController, String deviceOperatorName, boolean autoReassign )
    {
        PssUserOrGroup deviceOperator = null;
        AuditUser auditableOperator;
        try( PssHibernateThreadContext ctxt = getReadOnlyContext() ) {

            if( deviceOperatorName != null ) {
                deviceOperator = ctxt.db.pssUsers.findUserByName( deviceOperatorName, /*withDuress=*/false );
            }
            if( deviceOperator == null ) {
                deviceOperator = ctxt.db.pssUsers.findUserByName( "Default Operator", /*withDuress=*/false );
            }

            auditableOperator = ctxt.db.auditUsers.findOrCreate( deviceOperator, /*rfid=*/null );
        }
        doAssignDevice( deviceController, deviceOperator, null,
                        /*deviceProfile=*/null, /*defaultDeviceProfile=*/true,
                        /*wifiProfile*/null, /*defaultWifiProfile=*/true,
                        autoReassign ? DeviceAssignmentState.PERMANENT : DeviceAssignmentState.SINGLE_MANUAL,
                        new AuditSession( auditableOperator, null ),
                        /*assignDeviceIntent=*/null,
                        autoReassign ? DeviceAssignmentAction.PERMANENT : DeviceAssignmentAction.SINGLE,
                        /* enablePairing =*/true,
                        NoopTraceSpan.INSTANCE);
    }

    /**
     * The first check avoids a database context when the controller already has a key. The null
     * check is repeated inside the batch, so a key set between the two checks is reused and not
     * replaced. An existing key whose Hibernate proxy is not initialised is refreshed and
     * initialised before it is returned.
     */
    public ApiKey getCurrentDeviceApiKey(DeviceController controller)
    {
        ApiKey key = controller.getApiKey();

        if( key == null ) {

            try( PssHibernateThreadContext ctxt = getContext() ) {
                Device device = controller.getDevice();
                try( DeviceUpdateBatch dub = controller.startSynchronousPersistUpdateBatch() ) {

                    key = controller.getApiKey();
                    if (key == null) {
                        // does not have an API key; create one
                        key = new ApiKey( "devagent-" + controller.getDid(), ApiKeyRole.CAMERA_AGENT, /*expiryTime*/null,
                                          /*keySize*/null, /*secretSize*/null, /*addAccessKeyAsSharedSecret*/false );
                        ctxt.db.apiKeys.save( key );
                        controller.setApiKey( key );

                        logic.auditLogic().logAudit( AuditEntryBuilder.createWithSystemSession().withAffectedDevice( device ),
                                                     AuditTemplateType.API_KEY_ADD_DEVICE_AUTO_CREATED,
                                                     key.generateKeyAuditMessage() );
                    }
                }
                ctxt.commit();
            }
        } else if (!Hibernate.isInitialized(key)) {
            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                ctxt.db.apiKeys.refresh(key);
                Hibernate.initialize(key);
            }
        }

        return key;
    }

    /**
     * Synchronized, so concurrent first calls create only one key. The key is not saved, so
     * findApiKeyByKey matches it from memory.
     */
    public synchronized ApiKey getAgentConnectionServerDeviceApiKey() {
        if (agentConnectionServerDeviceApiKey == null) {
            ApiKey acsApiKey = new ApiKey("devagent-acs", ApiKeyRole.CAMERA_AGENT, null, null, null, false);
            this.agentConnectionServerDeviceApiKey = acsApiKey;
        }
        return agentConnectionServerDeviceApiKey;
    }

    /**
     * Creates, saves and audits a new TVM agent key on every call. A new SimpleDateFormat is made
     * per call because that class cannot be shared between threads. The name is "tvmagent-"
     * followed by the local time as hour, minute and second, then day, month and year.
     */
    public ApiKey createStreamingServerApiKey() {

        try( PssHibernateThreadContext ctxt = getContext() ) {

            DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
            Date date = new Date();
            ApiKey key = new ApiKey( "tvmagent-" + dateFormat.format(date), ApiKeyRole.TVM_AGENT, /*expiryTime*/null,
                                     /*keySize*/null, /*secretSize*/null, /*addAccessKeyAsSharedSecret*/false );
            ctxt.db.apiKeys.save( key );
            logic.auditLogic().logAudit( AuditEntryBuilder.createWithSystemSession(),
                                         AuditTemplateType.API_KEY_ADD_TVM_AUTO_CREATED,
                                         key.generateKeyAuditMessage() );
            ctxt.commit();
            return key;
        }
    }

    /**
     * The in-memory agent connection server key is checked before the database, so a stored key
     * cannot shadow it. A null key does not match it and falls through to the database lookup.
     */
    public ApiKey findApiKeyByKey( String key )
    {
        ApiKey acsKey = getAgentConnectionServerDeviceApiKey();
        if (acsKey.getKey().equals(key)) {
            return acsKey;
        }
        try( PssHibernateThreadContext ctxt = getReadOnlyContext() ) {
            return ctxt.db.apiKeys.findByKey( key );
        }
    }

    public List<ApiKey> findApiKeyByPrefix(String prefix) {
        try( PssHibernateThreadContext ctxt = getReadOnlyContext() ) {
            return ctxt.db.apiKeys.findByPrefix(prefix);
        }
    }

    /**
     * A timer and a child span cover the whole assignment. Inside one context it resolves missing
     * profiles, loads the Device and audit user, writes the audit entries and commits. Only then
     * does it call controller.assignDevice, so the controller changes state after the audit
     * records exist.
     */
    private void doAssignDevice( DeviceController controller, PssUserOrGroup operator, String operatorRfid,
            DeviceProfile deviceProfile, boolean defaultDeviceProfile, WifiProfile wifiProfile,
            boolean defaultWifiProfile, DeviceAssignmentState newAssignmentState,
            AuditSession auditSession, AssignDeviceIntent assignDeviceIntent,
            DeviceAssignmentAction assignmentAction, boolean enablePairing, TraceSpan span )
    {
        try( TimerRecorder recorder = metricsRecorder().createTimerRecorder( "device.assign" );
             TraceSpan span1 = span.newChildSpan( "DeviceLogic.doAssignDevice" ) ) {
            boolean acquireOperatorPairingMutex = false;
            try( PssHibernateThreadContext ctxt = getContext() ) {

                // resolve the device profile if null
                if( (deviceProfile == null) && (assignmentAction != DeviceAssignmentAction.ALLOCATE) ) {
                    // resolve the default device profile here now that we are inside a dbo context.
                    deviceProfile = selectDefaultProfile( operator, controller.getCapabilities().getFamily(),
                                                          /* fallbackToTransientDefault = */true);
                    defaultDeviceProfile = true;
                }

                // resolve the default wifi profile if null
                if( (wifiProfile == null) && defaultWifiProfile && controller.getCapabilities().hasWifi() ) {
                    wifiProfile = selectDefaultWifiProfile( operator );
                }

                Device device = ctxt.db.devices.find( controller.getDid() );
                AuditUser auditableOperator = ctxt.db.auditUsers.findOrCreate( operator, null );

                // ALLOCATE and ALLOCATE_AND_ASSIGN both write a DEVICE_ALLOCATE entry. For
                // ALLOCATE_AND_ASSIGN, the assignment entry below is written as well.
                if( (assignmentAction == DeviceAssignmentAction.ALLOCATE) ||
                    (assignmentAction == DeviceAssignmentAction.ALLOCATE_AND_ASSIGN) ) {
                    logic.auditLogic().logAudit( new AuditEntryBuilder().withAuditSession( auditSession )
                                                                        .withAffectedDevice( device )
                                                                        .withAffectedUserOrGroup( auditableOperator )
                                                                        .withLocation( controller.getAuditLocation() ),
                                                 AuditTemplateType.DEVICE_ALLOCATE );
                }

                // Every action other than ALLOCATE reads deviceProfile here, so it must be
                // non-null by this point.
                if( assignmentAction != DeviceAssignmentAction.ALLOCATE ) {

                    // log audit event
                    DeviceProfileConfiguration parsedConfiguration = deviceProfile.getParsedConfiguration();

                    DeviceController bleMacBlocker = null;
                    // The pairing mutex applies only when pairing is enabled, the profile requires
                    // it and the device supports BLE pairing. If another visible device of the
                    // same operator already holds it, that device is recorded as the blocker.
                    // Otherwise this assignment acquires the mutex, and the flag is passed on to
                    // controller.assignDevice.
                    if( enablePairing && parsedConfiguration.requiresOperatorPairingMutex() &&
                        controller.getCapabilities().supportBlePairing() ) {

                        // another visible device of this operator may already hold the pairing mutex
                        bleMacBlocker = findDeviceWithOperatorPairingMutex( operator.getId(), controller );

                        // will need to acquire new pairing mutex
                        acquireOperatorPairingMutex = (bleMacBlocker == null);
                    }

                    logic.auditLogic().log( new AuditEntryBuilder().withAuditSession( auditSession )
                                                                   .withAffectedDevice( device )
                                                                   .withAffectedUserOrGroup( auditableOperator )
                                                                   .withLocation( controller.getAuditLocation() ),
                                            getAssignmentAudit( newAssignmentState, deviceProfile.getName(),
                                                                parsedConfiguration, wifiProfile,
                                                                acquireOperatorPairingMutex, bleMacBlocker,
                                                                operatorRfid ) );
                }

                ctxt.commit();
            }

            // make assignment state changes, if necessary.
            controller.assignDevice( operator, newAssignmentState, deviceProfile, defaultDeviceProfile,
                    acquireOperatorPairingMutex,
                    wifiProfile, defaultWifiProfile, assignDeviceIntent, assignmentAction );
        }
    }

    /**
     * Argument order: state, then the RFID if present, then profile name, frame rate and
     * resolution, then the WiFi profile name if present. For example, with both RFID and WiFi
     * there are six arguments; with neither there are four. List.of rejects null elements, so the
     * state, profile name, frame rate and resolution must all be non-null.
     */
    private AuditTemplateTypeWithArgs getAssignmentAudit( DeviceAssignmentState newAssignmentState,
                                                          String deviceProfileName,
                                                          DeviceProfileConfiguration parsedConfiguration,
                                                          WifiProfile wifiProfile,
                                                          boolean acquireOperatorPairingMutex,
                                                          DeviceController bleMacBlocker,
                                                          String operatorRfid )
    {
        boolean hasWifi = wifiProfile != null;
        boolean hasRfid = operatorRfid != null;
        java.util.ArrayList<Object> args;

        if( hasRfid ) {
            args = new java.util.ArrayList<>(
                    List.of( newAssignmentState, operatorRfid, deviceProfileName, parsedConfiguration.getFrameRate(),
                             parsedConfiguration.getVideoResolution() ) );
        }
        else {
            args = new java.util.ArrayList<>(
                    List.of( newAssignmentState, deviceProfileName, parsedConfiguration.getFrameRate(),
                             parsedConfiguration.getVideoResolution() ) );
        }

        if(hasWifi) {
            args.add(wifiProfile.getName());
        }

        AuditTemplateType template = getAppropriateAuditTemplate(hasWifi, hasRfid, acquireOperatorPairingMutex, bleMacBlocker);
        return new AuditTemplateTypeWithArgs(template, args);
    }

    /**
     * Twelve templates in total. Acquiring the mutex is tested before an existing blocker, so a
     * blocker only matters when no mutex is being acquired. WiFi and RFID then choose among four
     * variants within each of the three groups.
     */
    private AuditTemplateType getAppropriateAuditTemplate(boolean hasWifi, boolean hasRfid, boolean acquireOperatorPairingMutex, DeviceController bleMacBlocker) {
        if( acquireOperatorPairingMutex ) {
            if( hasWifi ) {
                return hasRfid ? AuditTemplateType.DEVICE_ASSIGN_RFID_WITH_WIFI_AND_PAIRING : AuditTemplateType.DEVICE_ASSIGN_WITH_WIFI_AND_PAIRING;
            }
            else {
                return hasRfid ? AuditTemplateType.DEVICE_ASSIGN_RFID_WITH_PAIRING : AuditTemplateType.DEVICE_ASSIGN_WITH_PAIRING;
            }
        }
        else if( bleMacBlocker != null ){
            if( hasWifi ) {
                return hasRfid ? AuditTemplateType.DEVICE_ASSIGN_RFID_WITH_WIFI_ALREADY_PAIRED : AuditTemplateType.DEVICE_ASSIGN_WITH_WIFI_ALREADY_PAIRED;
            }
            else {
                return hasRfid ? AuditTemplateType.DEVICE_ASSIGN_RFID_WITH_ALREADY_PAIRED : AuditTemplateType.DEVICE_ASSIGN_WITH_ALREADY_PAIRED;
            }
        }
        else {
            if( hasWifi ) {
                return hasRfid ? AuditTemplateType.DEVICE_ASSIGN_RFID_WITH_WIFI : AuditTemplateType.DEVICE_ASSIGN_WITH_WIFI;
            }
            else {
                return hasRfid ? AuditTemplateType.DEVICE_ASSIGN_RFID : AuditTemplateType.DEVICE_ASSIGN;
            }
        }
    }

    /**
     * Uses DEVICE_RETURNED as the audit template.
     */
    public void returnDevice( DeviceController controller, boolean wasReturnedManually, AuditSession auditSession,
                              Runnable onComplete )
    {
        returnDevice( controller, wasReturnedManually, auditSession, onComplete,
                      AuditTemplateType.DEVICE_RETURNED );
    }

    /**
     * A manual return of an allocated device is audited as a deallocation. Every other return uses
     * the given template. The return to base is forced, always turns WiFi off, and calls
     * onComplete when the controller finishes.
     */
    public void returnDevice( DeviceController controller, boolean wasReturnedManually, AuditSession auditSession,
            Runnable onComplete, AuditTemplateType deviceReturnedType )
    {
        if( wasReturnedManually && controller.isAllocated() ) {
            logic.auditLogic().logAudit( AuditEntryBuilder.create( auditSession )
                            .withSafeAffectedDevice( controller.getDevice() )
                            .withLocation( controller.getAuditLocation() ),
                    AuditTemplateType.DEVICE_DEALLOCATE );
        } else {
            logic.auditLogic().logAudit( AuditEntryBuilder.create( auditSession )
                                                          .withSafeAffectedDevice( controller.getDevice() )
                                                          .withLocation( controller.getAuditLocation() ),
                                         deviceReturnedType );

        }

        controller.requestReturnToBase( /*keepWifiEnabled=*/false, /*forceEnabled=*/true, wasReturnedManually,
                                        onComplete );
    }

    /**
     * Retries downloads only on controllers whose session status is BrokenFileSpace.
     */
    public void retryBrokenFileSpaceDownloads() {
        for( DeviceController deviceController : deviceControllers() ) {
            DeviceStatus.Session sessionStatus = deviceController.getSessionStatus();
            if( (sessionStatus != null) && (sessionStatus == DeviceStatus.Session.BrokenFileSpace) ) {
                deviceController.retryDownloads( /*erroredFile=*/null );
            } // else don't care as the device is not affected.
        }
    }

    /**
     * Retries downloads on every registered controller, iterating a snapshot so the registry lock
     * is not held during the retries.
     */
    public void retryDownloads() {
        for( DeviceController controller : deviceControllers() ) {
            controller.retryDownloads( /*erroredFile=*/null );
        }
    }

    /**
     * Only controllers whose device type needs maintenance are flagged.
     */
    private void triggerScheduledDeviceMaintenance() {
        getAllDevices().stream()
                       .filter(DeviceController::deviceTypeRequiresMaintenance)
                       .forEach(DeviceController::flagForScheduledMaintenance);
    }

    /**
     * Looks up the user or group by RFID in a read-only context; null means no match.
     */
    private PssUserOrGroup getDeviceOperatorFromRfid( String rfid )
    {
        try( PssHibernateThreadContext ctxt = getReadOnlyContext() ) {
            return ctxt.db.pssUsers.find( null, null, rfid, false, true );
        }
    }

    // returns a copy of the controllers map; may be used when iterating over controllers and modification is needed
    private Iterable<DeviceController> deviceControllers() {
        synchronized( deviceControllersByDid ) {
            return new ArrayList<>( deviceControllersByDid.values() );
        }
    }

    /**
     * Pushes the updated group to every registered controller's cached copy.
     */
    public void refreshDeviceGroupOnCachedControllers( DeviceGroup updatedGroup ) {
        deviceControllers().forEach(dc -> dc.updateCachedDeviceGroup( updatedGroup ));
    }

    public DeviceStatusControlLock requestDeviceStatusControlLock(String did, String agentId, String description, boolean interruptExisting)
    {
        return deviceStatusControlLockManager.requestLock(did, agentId, description, interruptExisting);
    }

    /**
     * Every controller advertising the deleted key's fingerprint is told about the deletion; there
     * can be more than one.
     */
    public void shareableKeyDeleted(Key key) {
        for( DeviceController dc : deviceControllers() ) {
            if( ObjectUtil.areEqual( key.getFingerprint(), dc.getAdvertisedShareableKeyFingerprint() ) )
            {
                dc.shareableKeyDeleted();
            }
        }
    }

    /**
     * Returns null when no override is configured for the device's short ID or when the named user
     * is not found. The lookup includes duress accounts.
     */
    public PssUserOrGroup getOperatorOverride( Device device )
    {
        PssUserOrGroup operator = null;
        String override = deviceOperatorOverrides.get( device.getShortId() );
        if( !StringUtil.isEmpty( override ) ) {
            try( PssHibernateThreadContext ctxt = getReadOnlyContext() ) {
                operator = ctxt.db.pssUsers.findUserByName( override, /*withDuress=*/true );
            }
        }
        return operator;
    }

    /**
     * Returns the list read from init settings itself, not a copy.
     */
    public List<String> getBlacklistedGridDeviceNames()
    {
        return blacklistedGridDevices;
    }

    /**
     * Returns null only when the device is neither registered nor stored; a stored device gets a
     * registry entry as a side effect.
     */
    public AuditLocation getAuditLocation( Device device )
    {
        DeviceController controller = findDeviceController( device );
        if( controller != null ) {
            return controller.getAuditLocation();
        } else {
            return null;
        }
    }

    /**
     * Converts minutes to seconds for the expiry, so 30 minutes gives 1800 seconds. It uses size 8
     * for both key and secret and keeps earlier keys for the same serial.
     */
    public ApiKey createBootstrapApiKey(String serial, AuditSession auditSession) {
        return createBootstrapApiKey(serial, auditSession, ApiKeyRole.CAMERA_AGENT,
                                     getInitSettings().getBootstrapKeyExpiryTimeMins() * 60, 8, 8, false, "device");
    }

    /**
     * The key name is the prefix followed by the current epoch milliseconds. An expiry of zero or
     * less leaves the key without expiry. For example, now=1000 with 1800 seconds gives an expiry
     * at 1000+1,800,000 ms. With clearPreviousKeys, every key sharing the prefix is deleted and
     * audited as replaced before the new key is saved. The creation audit is written after commit.
     */
    public ApiKey createBootstrapApiKey(
            String serialOrDid, AuditSession auditSession, ApiKeyRole apiKeyRole,
            int expiryTimeSeconds, Integer keySize, Integer secretSize, boolean clearPreviousKeys, String message)
    {
        long now = DateUtil.getNow().toInstant().toEpochMilli();
        String keyPrefix = getBootstrapPrefix(serialOrDid);
        ApiKey bootstrapKey = new ApiKey( keyPrefix + now, apiKeyRole, null, keySize, secretSize );
        if (expiryTimeSeconds > 0) {
            bootstrapKey.setExpiryTimeStamp(new Date(now + TimeUnit.SECONDS.toMillis(expiryTimeSeconds)));
        }

        if (clearPreviousKeys) {
            final List<ApiKey> keys;
            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                keys = new ArrayList<>(ctxt.db.apiKeys.findByPrefix(keyPrefix));
            }
            if (!keys.isEmpty()) {
                deleteApiKeys(keys, auditSession, AuditTemplateType.API_KEY_DELETE_REPLACED,
                              AuditTemplateType.API_KEY_DELETE_REPLACED_WITH_EXPIRY, Collections.emptyList());
            }
        }

        try ( PssHibernateThreadContext ctxt = getContext() ) {
            ctxt.db.apiKeys.save( bootstrapKey );
            ctxt.commit();
        }
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.API_KEY_ADD_BOOTSTRAP_CREATED,
                                    message, bootstrapKey.generateKeyAuditMessage());
        return bootstrapKey;
    }

    /**
     * The trailing dash makes prefix lookups exact per serial. Keys for "AB" use "bootstrap-AB-",
     * which does not match keys of "ABC" that start "bootstrap-ABC-".
     */
    public String getBootstrapPrefix(String serialOrDid) {
        return "bootstrap-" + serialOrDid + "-";
    }

    /**
     * Import just the DeviceMetadata (create the device) in a separate batch.
     */
    public Device doImportDeviceMetadata( DeviceMetadata deviceMetadata, MetadataImportCache importCache )
    {
        if( deviceMetadata == null )
            return null;
        Device device = importCache.deviceMap.get( deviceMetadata );
        if( device == null ) {
            // recreate the device if needed before we can import the recording as all subsequent code assumes the existence of the device record below.
            String did = deviceMetadata.getLongId();
            DeviceController dc = findOrAddDeviceController( did );

            if( !dc.isInDatabase() ) {
                LOG.info( "Does not exist device with LongId '%s', create it", did );
                try(DeviceUpdateBatch batch = dc.startSynchronousPersistUpdateBatch()) {
                    if( deviceMetadata.isSource() ) {
                        dc.setDeviceAsSource();
                    }
                    dc.setShortIdInDatabase( deviceMetadata.getShortId() );
                    dc.setElsewhere();
                }
             }

            device = dc.getDevice();

            //-- save the newly created device in the temp cache
            importCache.deviceMap.put( deviceMetadata, device );
        }

        return device;
    }

    public void handleSiteDeviceStateMetadata( List<DeviceStateMetadata> devices, VdsClientSession session,
            MetadataImportCache importCache )
    {
        for( DeviceStateMetadata dsm : devices ) {
            // Device can be null for dr replication
            DeviceMetadata dm = dsm.device;
            if( (dm != null) && !StringUtil.isEmpty( dm.getLongId() ) ) {
                // Each entry with a device may create a new controller, because find-or-add is
                // used.
                DeviceController dc = findOrAddDeviceController( dm.getLongId() );
                dc.handleSiteDeviceStateMetadata( dsm, session, importCache );
            }
            // else is replicated estate info which we don't want
        }
    }

    /**
     * Asks every registered controller to drop replicated estate data when its site is offline.
     */
    public void expireReplicatedEstateInfoForOfflineSites()
    {
        for( DeviceController dc : getAllDevices() ) {
            dc.expireReplicatedEstateInfoIfSiteOffline();
        }
    }

    public TouchAssignController getTouchAssignController() {
        return touchAssignController;
    }


    /*
     * Find all device controllers assigned to this operator ID
     */
    public List<DeviceController> findControllersForOperator( long operatorId ) {
        synchronized( deviceControllersByDid ) {
            List<DeviceController> dcs = new ArrayList<>();
            for( DeviceController dc : deviceControllersByDid.values() ) {
                PssUserOrGroup operator = dc.getAssignedOperator();
                if( (operator != null) && (operator.getId() == operatorId) && dc.isVisible() ) {
                    dcs.add( dc );
                }
            }
            return dcs;
        }
    }

    /**
     * A null or empty serial returns an empty list without taking the lock. Otherwise every
     * controller with an exactly equal serial is included, whether visible or not.
     */
    public List<DeviceController> findControllersForSerial( String serialNumber ) {
        if( StringUtil.isEmpty( serialNumber ) ) {
            return new ArrayList<>();
        }
        synchronized( deviceControllersByDid ) {
            List<DeviceController> dcs = new ArrayList<>();
            for( DeviceController dc : deviceControllersByDid.values() ) {
                if (serialNumber.equals(dc.getSerialNumber())) {
                    dcs.add(dc);
                }
            }
            return dcs;
        }
    }

    /*
     * Is any visible device assigned to the given operator holding the operator pairing mutex.
     * Returns the first device if found, null otherwise. Ignore a single device
     * (presumably the device we're checking for access as it's assigned).
     */
    public DeviceController findDeviceWithOperatorPairingMutex( long operatorId, DeviceController ignoreDevice ) {
        synchronized( deviceControllersByDid ) {
            for( DeviceController dc : deviceControllersByDid.values() ) {
                PssUserOrGroup operator = dc.getAssignedOperator();
                if( (operator != null) && (operator.getId() == operatorId) && dc.isVisible() ) {
                    if( (dc != ignoreDevice) && dc.getHasOperatorPairingMutex()) {
                            return dc;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Schedules a single delayed run on the external agent executor, which then hands the task to
     * the persistence executor. The finally block schedules the next run even when the task
     * throws, so one failure does not end the chain. The interval counts from the end of a run: a
     * 5-second run with a 60-second delay starts again about 65 seconds after the previous start.
     */
    private void startBackgroundProcessingTask( String reason, Runnable task, int frequencySeconds ) {
        externalAgentExecutor.schedule( reason, () -> {
            devicePersistenceExecutor.execute( () -> {
                try {
                    task.run();
                } catch( Throwable t ) {
                    LOG.error( t, "Error in background device processing" );
                } finally {
                    // reschedule task
                    startBackgroundProcessingTask( reason, task, frequencySeconds );
                }
            } );
        }, frequencySeconds, TimeUnit.SECONDS );
    }

    /**
     * Works out three cutoffs once and applies them to every controller. The geo cutoff is now
     * minus the expiry time in milliseconds, for example now minus 300,000 for a 300-second
     * expiry. The shift start goes back by the maximum shift length only when long field trips are
     * enabled; otherwise it is now. The busy cutoff is now minus the busy expiry seconds.
     */
    @SuppressWarnings( "resource" )
    void cleanupExpiredDeviceAttributes() {
        long expiryTime = DateUtil.currentTimeMillis() -
                          getInitSettings().getDeviceGeoLocationExpiryTimeSecs() * 1000;
        Instant earliestShiftStart = getSettings().isShiftLongFieldTrips() ?
                                     DateUtil.getInstant().minus( getSettings().getMaxShiftTimeMinutes(),
                                                                  ChronoUnit.MINUTES ) :
                                     DateUtil.getInstant();
        Instant busyStatusExpiry =
                DateUtil.getInstantMs().minus( logic.getInitSettings().getDeviceBusyExpiryTimeSecs(),
                                                ChronoUnit.SECONDS );
        for( DeviceController dc : deviceControllers() ) {
            dc.cleanupExpiredGeoFix( expiryTime );
            dc.checkForExpiredUserAffinity( earliestShiftStart, mostRecentUserAffinity );
            dc.checkBusyMissing( busyStatusExpiry );
        }
    }

    /**
     * Each controller persists its own deferred changes; controllers with none do nothing.
     */
    private void deferredSaveDeviceControllers() {
        deviceControllers().forEach( dc -> dc.persistDeferredDeviceChangesIfAny() );
    }

    // allow for synchronization on this one class to protect against race conditions
    public synchronized GlobalDeviceProfile getGlobalProfile( DeviceController dc ) {
        return getGlobalProfile( dc.getCapabilities().getFamily() );
    }

    /**
     * VB, VB_400/V500 and V200 each have their own cached profile, built from the settings current
     * at first use and kept until clearCachedGlobalProfiles. VB_400 and V500 share one instance.
     * For the other two cached branches, the first argument is the restart time only when
     * connectivity on the charger is expected, for example Integer 30, and null otherwise. Every
     * other family gets a new, uncached profile on each call with every option off.
     */
    public synchronized GlobalDeviceProfile getGlobalProfile( DeviceProfileFamily family ) {
        return switch( family ) {
            case VB                        -> {
                if( pss2GlobalProfile == null )
                    pss2GlobalProfile =
                            new GlobalDeviceProfile( /*ignoreChargeTimeout*/null, getSettings().getPartialCharge(),
                                                     getSettings().getShutdownWhenCharged(),
                                                     /*includeAllButtonPressesInAuditLog*/false );
                yield pss2GlobalProfile;
            }
            case VB_400, V500              -> {
                if( pssxGlobalProfile == null ) {
                    Settings s = getSettings().get();
                    pssxGlobalProfile =
                            new GlobalDeviceProfile( s.isDeviceExpectConnectivityOnCharger() ?
                                                     Integer.valueOf( s.getDeviceConnectionLossRestartTime() ) :
                                                     null,
                                                     s.getPartialChargeBattery(), s.isShutdownWhenCharged(),
                                                     s.isIncludeAllButtonPressesInAuditLog() );
                }
                yield pssxGlobalProfile;
            }
            case V200                      -> {
                if( v200GlobalProfile == null ) {
                    Settings s = getSettings().get();
                    v200GlobalProfile =
                            new GlobalDeviceProfile( s.isDeviceExpectConnectivityOnCharger() ?
                                                     Integer.valueOf( s.getDeviceConnectionLossRestartTime() ) :
                                                     null,
                                                     s.getPartialChargeBattery(),
                                                     s.isShutdownWhenCharged(), false );
                }
                yield v200GlobalProfile;
            }
            default -> new GlobalDeviceProfile( /*ignoreChargeTimeout*/null,
                                                            false, false, false );
        };
    }

    /**
     * The next getGlobalProfile call for each family rebuilds its profile from current settings.
     */
    public synchronized void clearCachedGlobalProfiles() {
        pss2GlobalProfile = null;
        pssxGlobalProfile = null;
        v200GlobalProfile = null;
    }

    /**
     * Returns the hash field of the resolved profile, so a cached profile keeps its hash until the
     * caches are cleared.
     */
    public Integer getGlobalProfileHash( DeviceController dc ) {
        return getGlobalProfile( dc ).hash;
    }

    public Integer getGlobalProfileHash( DeviceProfileFamily family ) {
        GlobalDeviceProfile gdp = getGlobalProfile( family );
        return (gdp == null) ? null : gdp.hash;
    }

    /**
     * Asks each controller to clear its user affinity, passing the reason string used in its logs.
     */
    public void clearAllAffinity() {
        for( DeviceController dc : getLogic().deviceLogic().getAllDevices() ) {
            dc.clearUserAffinity( "clearing all affinity in system" );
        }
    }

    /**
     * Controllers with no user affinity are skipped before the ID is compared.
     */
    public List<DeviceController> getDevicesWithAffinityToUser(long userId) {
        return getAllDevices().stream()
                              .filter( dc -> (dc.getUserAffinity() != null) &&
                                             (dc.getUserAffinity().getId() == userId) )
                              .collect( Collectors.toList() );
    }

    /**
     * put replaces any earlier value, so the last call wins even if its time is older than the
     * stored one.
     */
    public void updatedAffinity( long userId, Instant time ) {
        LOG.info( "updating affinity %s %s", userId, time );
        mostRecentUserAffinity.put( userId, time );
    }

    public TouchAssignChargeCriteria getGlobalTouchAssignChargeCriteria() {
        return touchAssignChargeCriteria;
    }

    /**
     * Changed touch-assign settings are recomputed and compared with equals. Only a real change
     * replaces the criteria and re-checks each controller's charge status, on the persistence
     * executor. Any non-null list of updated device, vehicle network or WiFi profiles makes every
     * controller re-check its assigned profiles. A VMA security update re-sends status for
     * connected controllers only.
     */
    private void onConfigChanged( ConfigChangeInfo cci ) {
        // the touch assign criteria might have changed
        if( cci.globalTouchAssignSettingsChanged ) {
            TouchAssignChargeCriteria newTouchAssignChargeCriteria = computeTouchAssignChargeCriteria();
            if( !newTouchAssignChargeCriteria.equals( touchAssignChargeCriteria ) ) {
                touchAssignChargeCriteria = newTouchAssignChargeCriteria;
                // re-eval everyone that is read for touch assign
                devicePersistenceExecutor.execute(() ->
                        getAllDevices().forEach(dc -> dc.getChargeStatus().chargeCriteriaChanged())
                );
            }
        }

        // check if any devices need device profile changes.
        // could check for changed DPs and only check for those DPs if this is much of a problem...
        if( (cci.updatedDeviceProfiles != null) ||
            (cci.updatedVehicleNetworkProfiles != null) ||
            (cci.updatedWifiProfiles != null) ){
            deviceControllers().forEach( dc -> dc.checkForAssignedProfileChanges( cci ) );
        }

        if( cci.vmaSecurityUpdated ) {
            getAllDevices().stream().filter( DeviceController::isConnected )
                           .forEach( DeviceController::deviceStatusChanged );
        }
    }

    /**
     * Local basestations are skipped. For each controller, the current location is used, or the
     * last known one when there is none. A location on the updated basestation gets the new
     * display name copied onto its in-memory basestation object.
     */
    private void onBasestationChanged( BasestationController basestationController )
    {
        Basestation updatedBasestation = basestationController.getBasestation();
        // local basestations are not updated here
        if (updatedBasestation.isLocal()) {
            return;
        }

        for( DeviceController deviceController : deviceControllers() )
        {
            AuditLocation location = deviceController.getCurrentDeviceLocation();
            if( location == null ) {
                location = deviceController.getLastKnownDeviceLocation();
            }
            if( location != null && location.getBasestation().getId().equals( updatedBasestation.getId()) ){
                location.getBasestation().setDisplayName( updatedBasestation.getDisplayName() );
            }
        }
    }

    /**
     * Builds the criteria from two settings: whether a full battery is required and the minimum
     * charge time in minutes.
     */
    private TouchAssignChargeCriteria computeTouchAssignChargeCriteria() {
        Settings s = getSettings().get();
        return new TouchAssignChargeCriteria( s.isTouchAssignFullBatteryRequired(),
                                              s.getTouchAssignMinChargeTimeMinutes() );
    }

    /**
     * addVehicle runs the database-core, licence, name and duplicate checks first and can throw.
     * The new vehicle is marked New while disconnected. Hardware info and the initial vehicle
     * assignment are then written in one synchronous batch.
     */
    public DeviceController initialiseM500( String deviceName, String serialNumber, DeviceProfile deviceProfile,
                                            VehicleNetworkProfile vehicleNetworkProfile,
                                            PssUserOrGroup operator, PssUserOrGroup defaultOwner,
                                            AuditSession auditSession )
            throws DeviceLicenceException
    {
        DeviceController device = addVehicle(serialNumber, deviceName, AuditDeviceType.M500);
        device.getStatus().setDisconnectedStatus(DeviceStatus.Disconnected.New);

        try( DeviceUpdateBatch batch = device.startSynchronousPersistUpdateBatch() ) {
            // Initialize defaults, these must be set or the vehicle CAN'T be connected.
            device.setHardwareInfo("WG-FourK360", AgentDeviceType.m500, null, null, null, null, null, null);

            device.setVehicleAssignment(deviceProfile, vehicleNetworkProfile, operator, defaultOwner,
                                        DeviceController.VehicleAssignmentUpdateAction.CREATE, auditSession, null);
        }

        return device;
    }

    /**
     * Same steps as initialiseM500, using the M500E device type and its own hardware values.
     */
    public DeviceController initialiseM500E( String deviceName, String serialNumber, DeviceProfile deviceProfile,
                                             VehicleNetworkProfile vehicleNetworkProfile,
                                             PssUserOrGroup operator, PssUserOrGroup defaultOwner,
                                             AuditSession auditSession )
            throws DeviceLicenceException
    {
        DeviceController device = addVehicle(serialNumber, deviceName, AuditDeviceType.M500E);
        device.getStatus().setDisconnectedStatus(DeviceStatus.Disconnected.New);

        try( DeviceUpdateBatch batch = device.startSynchronousPersistUpdateBatch() ) {
            // Initialize defaults, these must be set or the vehicle CAN'T be connected.
            device.setHardwareInfo("WG-M200", AgentDeviceType.m500e, null, null, null, null, null, null);

            device.setVehicleAssignment( deviceProfile, vehicleNetworkProfile, operator, defaultOwner,
                                         DeviceController.VehicleAssignmentUpdateAction.CREATE, auditSession,
                                         null );
        }

        return device;
    }

    /**
     * An unknown key is ignored. Known keys are deleted with the generic delete templates and no
     * extra audit arguments.
     */
    public void deleteApiKey( String key, AuditSession auditSession )
    {
        final ApiKey apiKey;
        try( PssHibernateThreadContext ctxt = logic.getReadOnlyContext() ) {
            apiKey = ctxt.db.apiKeys.findByKey( key );
        }
        if( apiKey != null ) {
            deleteApiKeys( List.of( apiKey ), auditSession, null, null, Collections.emptyList() );
        }
    }

    /**
     * Both templates or neither must be given, otherwise IllegalArgumentException is thrown. An
     * empty list does nothing: no audit entries and no config event. For each deleted key, the
     * audit arguments are the caller's arguments, then the key name, then its role, then its
     * expiry if it has one. For example, with no caller arguments, an expiring key gives [name,
     * role, expiry] and the expired template.
     */
    public void deleteApiKeys( List<ApiKey> keys, AuditSession auditSession,
                               AuditTemplateType normalTemplate, AuditTemplateType expiredTemplate,
                               List<Object> auditMessageArgs )
    {
        if( (normalTemplate != null) != (expiredTemplate != null) ) {
            throw new IllegalArgumentException("Must either provide both normal and expired template types or " +
                                               "neither");
        }

        if( !keys.isEmpty() ) {

            try( PssHibernateThreadContext ctxt = logic.getContext() ) {

                ctxt.db.apiKeys.delete(keys, key -> {
                    boolean hasExpiry = key.getExpiryTimeStamp() != null;
                    AuditTemplateType template = getAuditTemplateTypeForDeleteApiKeys(
                            normalTemplate, expiredTemplate, hasExpiry);
                    ArrayList<Object> args = new ArrayList<>(auditMessageArgs);
                    args.add(key.getName());
                    args.add(key.getKeyRole() != ApiKeyRole.USES_SYSTEM_ROLE ? key.getKeyRole() : key.getRole().getName());
                    if (hasExpiry) {
                        args.add(key.getExpiryTimeStamp());
                    }

                    logic.auditLogic().logAudit( new AuditEntryBuilder().withAuditSession( auditSession ),
                                                template, args.toArray() );
                } );

                ConfigChangeInfo changes = new ConfigChangeInfo();
                changes.apiKeyDeleted = true;
                changes.deletedApiKeys = new ArrayList<>( keys );

                // Flush the new settings out to any listeners.
                ctxt.onCommit( () -> getLogic().fireConfigurationChanged( changes ) );
                ctxt.commit();
            }
        }
    }

    /**
     * Without caller templates, the generic delete templates are used. For example, a key with an
     * expiry and no caller templates gives API_KEY_DELETE_WITH_EXPIRY.
     */
    private AuditTemplateType getAuditTemplateTypeForDeleteApiKeys(AuditTemplateType normalTemplate,
                                                                   AuditTemplateType expiredTemplate,
                                                                   boolean hasExpiry) {
        if (normalTemplate != null) {
            return hasExpiry ? expiredTemplate : normalTemplate;
        }

        return hasExpiry ? AuditTemplateType.API_KEY_DELETE_WITH_EXPIRY : AuditTemplateType.API_KEY_DELETE;
    }

    /**
     * Holds the profile name lists for vehicle setup; both lists are filled by
     * getVehicleProfileOptions.
     */
    public static class VehicleProfileOptions
    {
        public List<DeviceProfileNameAdto> deviceProfiles;
        public List<VehicleNetworkProfileNameAdto> vehicleNetworkProfiles;
    }

    /**
     * Device profiles are limited to the capabilities' family; every vehicle network profile is
     * included. Both lists are unmodifiable.
     */
    @SuppressWarnings( "resource" )
    public VehicleProfileOptions getVehicleProfileOptions( DeviceCapabilities capabilities )
    {
        VehicleProfileOptions options = new VehicleProfileOptions();
        try( PssHibernateThreadContext ctxt = logic.getReadOnlyContext() ) {

            options.deviceProfiles = ctxt.db.deviceProfiles.getProfilesByFamily( capabilities.getFamily() )
                                                           .stream()
                                                           .map( DeviceProfileNameAdto::new )
                                                           .collect( Collectors.toUnmodifiableList() );
            options.vehicleNetworkProfiles = ctxt.db.vehicleNetworkProfiles.getProfiles()
                                                                           .stream()
                                                                           .map( VehicleNetworkProfileNameAdto::new )
                                                                           .collect( Collectors.toUnmodifiableList() );
        }
        return options;
    }

    /**
     * Forgotten vehicles are skipped. An exact serial match wins at once. A vehicle with the same
     * short ID and no serial is only a candidate, which a later serial match overrides. For
     * example, with A ("car1", no serial) seen before B (serial "S1"), the input ("S1", "car1")
     * picks B. The match is given the serial, made visible and stored if needed, and its DID is
     * returned.
     */
    public String reconcileVehicleToDid( String serialNumber, String vehicleName ) {
        DeviceController match = null;
        for( DeviceController dc : getAllVehicles() ) {
            if( dc.isForgotten() ) {
                // treat these like they're not there
                continue;
            }
            String dcSerial = dc.getSerialNumber();
            if( StringUtil.areEqual( dcSerial, serialNumber ) ) {
                match = dc;
                break;
            }
            if( StringUtil.areEqual( dc.getShortId(), vehicleName )
                && StringUtil.isEmpty( dcSerial ) ) {
                match = dc;
            }
        }
        if( match != null ) {
            match.setSerialNumber( serialNumber );
            match.makeVisible();
            if( !match.isInDatabase() ) {
                match.forceDbDeviceRecordCreation();
            }
            return match.getDid();
        }
        // An unmatched vehicle is created only when unknown vehicles are allowed, the configured
        // operator group exists and that group has the VEHICLE_OPERATE permission. Every failure,
        // including a licence shortage, logs and returns null.
        if( getInitSettings().getAllowUnknownVehicles() ) {
            try {
                String defaultOperatorName = getInitSettings().getUnknownVehicleOperator();
                PssUserOrGroup defaultOperator = logic.userAndGroupLogic().findPssGroup( defaultOperatorName,
                                                                                         /*withDuress=*/false );
                if( defaultOperator == null ) {
                    LOG.error(
                            "Unable to create record for new connecting M500 %s [%s], operator group \"%s\" does not exist",
                            vehicleName, serialNumber, defaultOperatorName );
                    return null;
                }
                PssSubject operatorSubject = logic.userAndGroupLogic().getSubject( defaultOperator );
                if( !logic.roleLogic().havePermission( operatorSubject, PssPermission.VEHICLE_OPERATE ) ) {
                    LOG.error(
                            "Unable to create record for new connecting M500 %s [%s], operator group \"%s\" does not have permission to operate vehicles",
                            vehicleName, serialNumber, defaultOperatorName );
                    return null;
                }
                LOG.info( "Creating record for discovered M500 not seen in database: %s [%s]", vehicleName,
                          serialNumber );
                DeviceController dc = initialiseUnknownVehicle( serialNumber, vehicleName, defaultOperator );
                // unilaterally flag it for DB record creation.
                dc.forceDbDeviceRecordCreation();
                return dc.getDid();
            }
            catch( DeviceLicenceException e ) {
                LOG.warn( "Not enough licenses to add connecting M500, ignoring connection" );
                return null;
            }
        }
        LOG.warn( "Ignoring connection from unknown M500: %s [%s]", vehicleName, serialNumber );
        return null;
    }

    /**
     * The default M500 profile is looked up without the transient fallback, so it may be null. The
     * vehicle is created under the system audit session with no default owner.
     */
    private DeviceController initialiseUnknownVehicle( String serialNumber, String vehicleName,
                                              PssUserOrGroup defaultOperator )
            throws DeviceLicenceException
    {
        DeviceProfile defaultDeviceProfile = logic.deviceLogic()
                                                  .selectDefaultProfile( null, DeviceProfileFamily.M500, false );
        VehicleNetworkProfile defaultVehicleNetworkProfile = logic.getDefaultVehicleNetworkProfile();

        return initialiseM500( vehicleName, serialNumber, defaultDeviceProfile, defaultVehicleNetworkProfile, defaultOperator, /*defaultOwner*/null, AuditSession.SYSTEM );
    }

    /**
     * Every ID passed in must resolve, or the method logs and returns null. The vehicle path
     * unboxes vehicleNetworkProfileId, so it must be non-null when vehicle is true. defaultOwnerId
     * and wifiProfileId are optional, and null leaves that field empty.
     */
    public DeviceAssignmentInfo populateAssignmentInfo( boolean vehicle, long assignedOperatorId,
                                                        long deviceProfileId, Long defaultOwnerId,
                                                        Long wifiProfileId, Long vehicleNetworkProfileId )
    {
        try( PssHibernateThreadContext ctxt = logic.getReadOnlyContext() ) {

            PssUserOrGroup assignedOperator = ctxt.db.pssUsersAndGroups.getById( assignedOperatorId,
                                                                                 /*withDuress=*/false );
            if( assignedOperator == null ) {
                LOG.error( "Assigned operator ID %s not recognised, could not populate assignment info",
                           assignedOperatorId );
                return null;
            }
            DeviceProfile deviceProfile = ctxt.db.deviceProfiles.get( deviceProfileId );
            if( deviceProfile == null ) {
                LOG.error( "Device Profile ID %s not recognised, could not populate assignment info",
                           deviceProfileId );
                return null;
            }
            if( vehicle ) {
                VehicleNetworkProfile vehicleNetworkProfile = ctxt.db.vehicleNetworkProfiles.get(
                        vehicleNetworkProfileId.longValue() );
                if( vehicleNetworkProfile == null ) {
                    LOG.error(
                            "Vehicle Network Profile ID %s not recognised, could not populate assignment info",
                            vehicleNetworkProfileId );
                    return null;
                }
                PssUserOrGroup defaultOwner = null;
                if( defaultOwnerId != null ) {
                    defaultOwner = ctxt.db.pssUsersAndGroups.getById( defaultOwnerId, /*withDuress=*/false );
                    if( defaultOwner == null ) {
                        LOG.error( "Default Owner ID %s not recognised, could not populate assignment info",
                                   defaultOwnerId );
                        return null;
                    }
                }
                return DeviceAssignmentInfo.forVehicle( assignedOperator, defaultOwner, deviceProfile,
                                                        vehicleNetworkProfile );
            } else {
                WifiProfile wifiProfile = null;
                if( wifiProfileId != null ) {
                    wifiProfile = ctxt.db.wifiProfiles.get( wifiProfileId.longValue() );
                    if( wifiProfile == null ) {
                        LOG.error( "Wifi Profile ID %s not recognised, could not populate assignment info",
                                   wifiProfileId );
                        return null;
                    }
                }
                return DeviceAssignmentInfo.forBwc( assignedOperator, deviceProfile, wifiProfile );
            }
        }
    }

    /**
     * Each configured value reuses the device's current entity when its identifier matches,
     * avoiding a query. A value that cannot be resolved becomes null and is logged.
     * resolveUserOrGroup opens its own read-only context inside this one.
     */
    public DeviceAssignmentInfo resolveVehicleConfigMetadata( Device device, VehicleConfigMetadata config ) {
        try( PssHibernateThreadContext ctxt = logic.getReadOnlyContext() ) {
            PssUserOrGroup assignedOperator = resolveUserOrGroup( device, "assigned operator",
                                                                  device.getAssignedOperator(), config.operator );
            PssUserOrGroup defaultOwner = resolveUserOrGroup( device, "default owner",
                                                              device.getAssignedDefaultOwner(), config.defaultOwner );
            DeviceProfile deviceProfile = null;
            if( config.profile != null ) {
                if( (device.getAssignedDeviceProfile() != null)
                    && device.getAssignedDeviceProfile().getUuid().equals( config.profile ) ) {
                    // don't need to re-query if it's the same
                    deviceProfile = device.getAssignedDeviceProfile();
                }
                else {
                    deviceProfile = ctxt.db.deviceProfiles.findByUuid( config.profile );
                    if( deviceProfile == null ) {
                        LOG.info( "Could not find device profile %s configured for device %s", config.profile, device );
                    }
                }
            }
            VehicleNetworkProfile vnp = null;
            if( config.vnProfile != null ) {
                if( (device.getAssignedVehicleNetworkProfile() != null) && device.getAssignedVehicleNetworkProfile()
                                                                                  .getUuid()
                                                                                  .equals( config.vnProfile ) ) {
                    vnp = device.getAssignedVehicleNetworkProfile();
                }
                else {
                    vnp = ctxt.db.vehicleNetworkProfiles.findByUuid( config.vnProfile );
                    if( vnp == null ) {
                        LOG.info( "Could not find vn profile %s configured for device %s", config.vnProfile, device );
                    }
                }
            }

            return DeviceAssignmentInfo.forVehicle( assignedOperator, defaultOwner, deviceProfile, vnp );
        }
    }

    /**
     * An empty name gives null. The existing user or group is reused when the names match after
     * lower-casing; otherwise the name is looked up, duress accounts included, and null is logged.
     */
    private PssUserOrGroup resolveUserOrGroup( Device device, String reason, PssUserOrGroup existing, String username )
    {
        if( StringUtil.isEmpty( username ) ) {
            return null;
        }
        String lowerName = PssUserOrGroup.getLowerUserName( username );
        if( (existing != null) && lowerName.equals( PssUserOrGroup.getLowerUserName( existing ) ) ) {
            return existing;
        }
        try( PssHibernateThreadContext ctxt = logic.getReadOnlyContext() ) {
            PssUserOrGroup user = ctxt.db.pssUsersAndGroups.findByName( username, /*domain=*/null, /*withDuress=*/true );
            if( user == null ) {
                LOG.info( "Could not find %s %s configured for device %s", reason, username, device );
            }
            return user;
        }
    }

    /**
     * Returns true if the serial can be safely set on replicatedDc either because there is no conflict or because we
     * discovered a dc with a conflicting serial that can be updated (by this method).
     * USE THE RETURNED VALUE.
     */
    public boolean tryResolveSerialNumberClashesForReplicatedVehicle( DeviceController replicatedDc,
                                                                      DeviceStateMetadata dsm )
    {
        for( DeviceController dc : getAllVehicles() ) {
            if(    StringUtil.areEqual( dsm.vehicleConfig.serial, dc.getSerialNumber() )
                && (dc != replicatedDc) && !dc.getDevice().getDeleted().isForgotten() )
            {
                // another vehicle claims the same serial number; clear it there unless it has the better claim
                if( doesClashingVehicleHaveBetterClaimToSerialNumber( dc.getDevice(), dsm ) ) {
                    return false;
                }
                LOG.info( "Clearing serial number for %s (%s), since %s config is more recent",
                          dc.getDid(), dsm.serialNumber, replicatedDc.getDid() );
                dc.setSerialNumber( "" );
            }
        }
        return true;
    }

    /**
     * Tie-breaks are checked in order. A locally connected vehicle wins. An incoming config with
     * no change time loses, and then a clashing vehicle with no change time loses. Different
     * change times pick the later one. On equal times, a connected incoming vehicle wins, then a
     * clashing vehicle that was never seen loses, then an incoming vehicle with no last-seen time
     * loses. Otherwise the clashing vehicle wins when its last-seen time is the same or later.
     */
    private boolean doesClashingVehicleHaveBetterClaimToSerialNumber( Device clashingVehicle,
                                                                      DeviceStateMetadata dsm )
    {
        assert dsm.vehicleConfig != null;

        if( clashingVehicle.getConnectedState().isLocallyConnected() ) {
            // a vehicle connected to this site takes precedence
            return true;
        }

        if( dsm.vehicleConfig.changeTime == null ) {
            // the incoming record never changed from the default
            return true;
        }
        if( clashingVehicle.getVehicleConfigChangedTime() == null ) {
            // the clashing vehicle record never changed from the default. others configs take precedence.
            return false;
        }
        int c = clashingVehicle.getVehicleConfigChangedTime().compareTo( dsm.vehicleConfig.changeTime );
        if( c != 0 ) {
            return c > 0;
        }
        // same config change time: fall back to connection state and last seen time
        if( dsm.connected ) {
            return false;
        }
        if( clashingVehicle.getLastSeenTime() == null ) {
            // clashing never been connected. can't have claim to last seen time
            return false;
        }
        if( dsm.lastSeen == null ) {
            // incoming vehicle doesn't have a last seen time anyway
            return true;
        }
        c = DateUtil.compare( clashingVehicle.getLastSeenTime(), dsm.lastSeen );
        return c >= 0;
    }

    /**
     * Seeds the counter from the largest stored sequence number plus 20, or 1 when there are no
     * vehicles. For example, stored sequence numbers 5 and 12 give a start of 32.
     */
    private void initVehicleConfigSeqNoGenerator() {
        vehicleConfigSeqNoGenerator.set(
                getAllVehicles().stream()
                               .mapToInt( v -> v.getVehicleConfigChangeSequenceNumber() + 20 )
                               .max()
                               .orElse( 1 ) );
    }

    /**
     * getAndIncrement returns the current value and then advances it atomically, so concurrent
     * callers never get the same number. With a seed of 32, the first call returns 32 and the next
     * returns 33.
     */
    public int assignNextVehicleConfigChangeSeqNo()
    {
        return vehicleConfigSeqNoGenerator.getAndIncrement();
    }

    /**
     * Checks run in order: a non-empty list of at most 10 IDs, a public boundary service URI, at
     * least one matching visible M500E vehicle, exactly one assigned profile across them, and a
     * DNS server in that profile. IDs that match no such vehicle are dropped silently while at
     * least one matches. The audit and the JSON list use short IDs.
     */
    public String generateM500EConfigurationQRCode(List<String> deviceIds, AuditSession auditSession)
            throws M500EConfigGenerationException
    {
        if( deviceIds.isEmpty() ) {
            LOG.error("Empty device list given");
            throw new M500EConfigGenerationException( M500EConfigGenerationException.M500EConfigGenerationExceptionReason.NO_DEVICE_ID );
        }

        if( deviceIds.size() > 10 ) {
            LOG.error("Too many devices given");
            throw new M500EConfigGenerationException( M500EConfigGenerationException.M500EConfigGenerationExceptionReason.TOO_MANY_DEVICES );
        }

        M500EBootstrapConfig configData = new M500EBootstrapConfig();

        configData.agencyId = getSettings().getAgencyId();

        // Set the M500E check in boundary service url and port number
        URI boundaryServicePublicUri = BoundaryService.getPublicUri(logic.getSettings().get().getWebServerConfig());
        if( boundaryServicePublicUri == null ) {
            LOG.error("No public boundary service address defined");
            throw new M500EConfigGenerationException( M500EConfigGenerationException.M500EConfigGenerationExceptionReason.NO_BOUNDARY_SERVICE_URL );
        }
        configData.backendServerDomainName = boundaryServicePublicUri.getHost();
        // URI.getPort returns -1 when the URI has no explicit port, and that value is written as
        // the string "-1".
        configData.backendServerPort = String.valueOf(boundaryServicePublicUri.getPort());

        List<DeviceController> deviceControllers =  getAllVehicles().stream()
                                                                    .filter(dc -> deviceIds.contains(dc.getDid()))
                                                                    .filter(dc -> dc.isVisible()
                                                                                  && dc.getAuditDeviceType() == AuditDeviceType.M500E)
                                                                    .toList();
        if( deviceControllers.isEmpty() ) {
            LOG.error("No devices found for the given deviceId list");
            throw new M500EConfigGenerationException( M500EConfigGenerationException.M500EConfigGenerationExceptionReason.INVALID_DEVICE_ID );
        }

        int assignedDeviceProfilesSize = deviceControllers.stream()
                                                          .map(DeviceController::getAssignedDeviceProfile)
                                                          .collect(Collectors.toSet())
                                                          .size();

        if (assignedDeviceProfilesSize != 1) {
            LOG.error("Multiple device profiles assigned to the devices");
            throw new M500EConfigGenerationException( M500EConfigGenerationException.M500EConfigGenerationExceptionReason.MULTIPLE_DEVICE_PROFILES );
        }

        List<String> deviceShortIdList = deviceControllers.stream()
                                                          .map(DeviceController::getShortId)
                                                          .toList();

        configData.deviceIdList = deviceShortIdList;
        DeviceProfile deviceProfile = deviceControllers.get(0).getAssignedDeviceProfile();
        configData.dnsServer1 = deviceProfile.getParsedConfiguration().m500e.dnsServer;

        if( configData.dnsServer1 == null || configData.dnsServer1.isEmpty() ) {
            LOG.error("No DNS server defined for device profile");
            throw new M500EConfigGenerationException( M500EConfigGenerationException.M500EConfigGenerationExceptionReason.NO_DNS );
        }

        logic.auditLogic().logAudit(
                AuditEntryBuilder.create(auditSession),
                AuditTemplateType.VEHICLE_CONFIG_QR_CODE_GENERATED,
                String.join(",", configData.deviceIdList));

        // Convert generated data into a JSON string and return it
        Gson gson = MetadataGsonBuilder.createSimpleGsonWithUppercase();
        return gson.toJson(configData);
    }

    /**
     * Uses the device's database ID rather than its short ID. It writes no audit entry, unlike the
     * QR code path. It fails when there is no database ID, no public boundary URI or no DNS server
     * in the assigned M500 profile.
     */
    public String generateM500MinimalConfiguration(DeviceController dc, AuditSession auditSession) throws M500MinConfigGenerationException {
        Long deviceId = dc.getId();
        if (deviceId == null) {
            LOG.error( "Device ID not provided" );
            throw new M500MinConfigGenerationException( M500MinConfigGenerationException.M500MinConfigGenerationExceptionReason.NO_DEVICE_ID );
        }

        // Set the M500 check in boundary service url and port number
        URI boundaryServicePublicUri = BoundaryService.getPublicUri( logic.getSettings().get().getWebServerConfig() );
        if( boundaryServicePublicUri == null ) {
            LOG.error( "No public boundary service address defined" );
            throw new M500MinConfigGenerationException( M500MinConfigGenerationException.M500MinConfigGenerationExceptionReason.NO_BOUNDARY_SERVICE_URL );
        }

        M500BootstrapMinimalConfig configData = new M500BootstrapMinimalConfig();

        configData.agencyId = getSettings().getAgencyId();
        configData.backendServerDomainName = boundaryServicePublicUri.getHost();
        configData.backendServerPort = String.valueOf( boundaryServicePublicUri.getPort() );
        configData.deviceId = deviceId.toString();

        configData.dnsServer1 = dc.getAssignedDeviceProfile()
                                                     .getParsedConfiguration().m500.dnsServer;

        if( configData.dnsServer1 == null || configData.dnsServer1.isEmpty() ) {
            LOG.error("No DNS server defined for device profile");
            throw new M500MinConfigGenerationException( M500MinConfigGenerationException.M500MinConfigGenerationExceptionReason.NO_DNS );
        }

        Gson gson = MetadataGsonBuilder.createSimpleGsonWithUppercase();
        return gson.toJson(configData);
    }

    /**
     * Field names become the JSON keys through the uppercase Gson builder, so renaming a field
     * changes the generated document.
     */
    private static class M500BootstrapMinimalConfig
    {
        public UUID agencyId;
        public String backendServerDomainName;
        public String backendServerPort;
        public String dnsServer1;
        public String deviceId;
    }

    /**
     * Field names become the JSON keys through the uppercase Gson builder, as for the minimal M500
     * config.
     */
    private static class M500EBootstrapConfig
    {
        public UUID agencyId;
        public String backendServerDomainName;
        public String backendServerPort;
        public String dnsServer1;
        public List<String> deviceIdList;
    }

    /**
     * Recomputes the flag for every stored profile in one context and updates each one. Profiles
     * in unsupported families are still updated, but their flag is left as it was.
     */
    public void markFipsCompliantDeviceProfiles() {
        try (PssHibernateThreadContext context = getContext()) {
            context.db.deviceProfiles.findAll().forEach(dp -> {

                // Computes and set the fips compliant value on DeviceProfile
                updateDeviceProfileFipsCompliance(dp);

                // Updates the DeviceProfile in the database
                context.db.deviceProfiles.update(dp);
            });

            context.commit();
        }
    }

    /**
     * Returns early for unsupported families without touching the flag. Otherwise the flag becomes
     * true only when the checker reports full compliance.
     */
    public static void updateDeviceProfileFipsCompliance(DeviceProfile dp) {
        if (!supportsFipsCompliance(dp.getFamily())) {
            return;
        }

        DeviceProfileComplianceChecker checker = getComplianceChecker(dp.getFamily());
        PasswordComplianceResult result = checker.checkPasswordCompliance(dp.getConfiguration());

        // Sets the compliance status on the DeviceProfile object
        dp.setFipsCompliant(result.isFullyCompliant());
    }

    /**
     * An unsupported family gives a result with all three fields null, and no checker is created.
     */
    public static PasswordComplianceResult checkPasswordCompliance(final DeviceProfileFamily family, final String configuration) {
        if (!supportsFipsCompliance(family)) {
            return new PasswordComplianceResult(null, null, null);
        }

        DeviceProfileComplianceChecker checker = getComplianceChecker(family);

        return checker.checkPasswordCompliance(configuration);
    }

    public static boolean supportsFipsCompliance(final DeviceProfileFamily family) {
        return FIPS_SUPPORTED_FAMILIES.contains(family);
    }

    /**
     * A new checker is built on each call. V700 and SVX share one checker type.
     */
    private static DeviceProfileComplianceChecker getComplianceChecker(final DeviceProfileFamily family) {
        return switch (family) {
            case V700, SVX -> new WGBwcDeviceProfileComplianceChecker();
            case M500 -> new WGM500DeviceProfileComplianceChecker();
            case M500E -> new WGM500EDeviceProfileComplianceChecker();
            default -> throw new IllegalStateException("Unsupported device profile family: " + family);
        };
    }

    /**
     * Only families of devices that match the filter and support FIPS are considered. Profiles
     * whose flag is not TRUE, including null, are grouped by family name. For example, V700 "A"
     * (true), V700 "B" (null) and M500 "C" (false) give {"V700": ["B"], "M500": ["C"]}. A family
     * with profiles but no matching device does not appear.
     */
    public HashMap<String, ArrayList<String>> getNonCompliantDeviceProfiles(DeviceStatusFilter userDeviceFilter) {
        Set<DeviceProfileFamily> userDeviceFamilies = getUserAccessibleDeviceFamilies(userDeviceFilter);

        // Filter to only FIPS compliant device families that the user has access to
        List<DeviceProfileFamily> userFipsCompliantFamilies = userDeviceFamilies.stream()
                .filter(DeviceLogic::supportsFipsCompliance).toList();
        
        if (userFipsCompliantFamilies.isEmpty()) {
            return new HashMap<>();
        }

        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            List<DeviceProfile> nonCompliantProfiles = ctxt.db.deviceProfiles
                    .getProfilesByFamilyList(new ArrayList<>(userFipsCompliantFamilies))
                    .stream()
                    .filter(profile -> !Boolean.TRUE.equals(profile.isFipsCompliant()))
                    .toList();

            return nonCompliantProfiles.stream()
                    .collect(Collectors.groupingBy(
                            profile -> profile.getFamily().name(),
                            HashMap::new,
                            Collectors.mapping(DeviceProfile::getName, Collectors.toCollection(ArrayList::new))
                    ));
        }
    }

    // Returns DeviceProfileFamily of devices that are available to a set of users matching the filter
    private Set<DeviceProfileFamily> getUserAccessibleDeviceFamilies(final DeviceStatusFilter filter) {
        // No result limit is applied. Collecting into a Set lists each family once, however many
        // devices share it.
        List<DeviceController> devices = findDevices(filter, null);

        // Extract profile families from all devices
        return devices.stream()
                .map(device -> device.getCapabilities().getFamily())
                .collect(Collectors.toSet());
    }

}
