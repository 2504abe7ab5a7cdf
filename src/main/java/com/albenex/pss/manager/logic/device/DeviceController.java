/*
 * Holds one Device database record together with runtime-only state (location, capabilities,
 * geofix, charge, streaming, auto-upgrade status), and the rest of the server reads and changes
 * that device through it. Most setters are synchronized, compare the new value with the current
 * one and, only on a change, call deviceUpdated. That method flags a pending listener event and
 * passes a PERSISTENT, PERSISTENT_DEFERRED or TRANSIENT change to the DeviceControllerPersister.
 * Commands that need the live device go to the attached ExternalAgentDeviceController and are
 * logged or skipped without one. Site metadata is merged field by field in
 * handleSiteDeviceStateMetadata, which can push local state back to the site.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.licence.PssDeviceLicenceGroup;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.AuditTemplateTypeWithArgs;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.DeviceUpgradeAllowedStatus;
import com.albenex.pss.manager.clientserver.DeviceUpgradeError;
import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.json.BoardOptions;
import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.device.security.DeviceSecurityStatusEvaluation;
import com.albenex.pss.manager.logic.device.security.ExternalAgentSecurityEvaluator;
import com.albenex.pss.manager.logic.devicegroup.DeviceGroupController;
import com.albenex.pss.manager.logic.devicegroup.DeviceGroupLogic;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.download.DownloadBandwidthManager;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.vds.EstateReplicationUtil;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.logic.vma.VmaConfigurationAdaptor;
import com.albenex.pss.manager.metadata.AuditLocationMetadata;
import com.albenex.pss.manager.metadata.DeviceStateMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.VehicleConfigMetadata;
import com.albenex.pss.manager.metadata.VehicleConfigMetadataAndSeqNo;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLocationType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAssignmentAction;
import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceConnectedState;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.DeviceGroup;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceSelfDiagnosedErrors;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.DeviceStatusFilter;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.StaticIpAddressConfig;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.monitor.DeviceDownloadFailWarning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.rfid.device.Controller;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.manager.webserver.api.dto.AdditionalFirmwareAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceGpioAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.AgentDeviceType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.EsimInfoAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGsmStatusAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentSimAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCameraAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMicrophoneAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.LteLocationAdto;
import com.albenex.pss.micrometer.MetricsRecorder;
import com.albenex.pss.micrometer.TimerRecorder;
import com.albenex.pss.micrometer.TraceSpan;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.TracingExecutor;

import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.io.PrintWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Registered as the DeviceStatus listener, so status changes come back through
 * deviceStatusChanged. Equality, hashing and ordering all use only getDid, so two controllers for
 * the same long device ID are treated as the same device in sets, maps and sorted collections.
 */
public class DeviceController
       implements DeviceStatus.Listener, Comparable<DeviceController>, Controller
    {
    /**
     * Shared class-level logger; the per-instance log built from it in the constructor adds the
     * device's log ID to each message.
     */
    private final static Logger CLASS_LOGGER = Log.makeClassLogger();
    
    /** Placeholder DID used by bootstrapping devices */
    public final static String BOOTSTRAP_DID = "BOOTSTRAP";
    
    /**
     * Static and shared by every controller. The first constructor that finds a log folder sets
     * it. If no log folder exists it stays null, and setStorageInfo then neither records SD cards
     * nor updates storage info.
     */
    private static File sdCardCsvFile;

    /** Storage information reported by a device */
    public interface StorageInfo
        {
        /**
         * Read by getStorageDescription; setStorageInfo keeps only the first reported entry, and
         * only SdCardId entries are written to the CSV file.
         */
        String getShortDescription();
        }
    
    /** Reason for a device restart request */
    public static enum DeviceRestartReason
        {
        /** Restart requested interactively from UI */
        API,
        /** Restart requested by system maintenance task */
        MAINTENANCE
        }
    
    /**
     * Per-device log whose messages carry the device log ID taken at construction time.
     */
    private final Log log;
    /**
     * Hibernate entity holding the persisted state; the setters change it under this controller's
     * monitor and then report the change through deviceUpdated so that it gets saved.
     */
    private final Device device;
    /**
     * Receives every change notification from deviceUpdated, owns update batches, and does the
     * actual database writes for this device.
     */
    private final DeviceControllerPersister persister;
    private final Logic logic;
    /**
     * Taken once from the device logic at construction; isUpgradeInProgress asks it by DID in
     * addition to asking the attached agent.
     */
    private final ExternalAgentDeviceUpgradeManager eaUpgradeManager;
    /**
     * Used to fire the device-updated event and the escalation start and stop events.
     */
    private final PssServerListenerSet listenerSet;
    
    // Runtime-only device information (not persisted)
    private String hwIds;
    /**
     * Extra hardware revisions combined with the stored hwRev in getDeviceImageHwRequirements to
     * select the default image. Every setHardwareInfo call replaces it, even with null, and
     * copying site device info clears it.
     */
    private List<String> upgradeExtraHwRevs;
    /**
     * Runtime-only battery identifier; null reports from setHardwareInfo are ignored, so it keeps
     * the last non-null value.
     */
    private String batteryId;
    /**
     * Runtime-only image UUID. When non-null, evaluateAutoUpgradeStatus matches the target by
     * image ID rather than by firmware version string.
     */
    private String imgUuid;
    /**
     * Runtime-only additional firmware list. Any non-null value makes isSiteDeviceInfoIdentical
     * report a difference, and copying site info clears it.
     */
    private List<AdditionalFirmwareAdto> additionalFirmware;
    /**
     * First entry of the most recent non-empty storage report; it is not cleared by an empty
     * report.
     */
    private StorageInfo storageInfo;
    /**
     * Board options reported by the device; getChassisType prefers their chassis type when it is
     * configurable.
     */
    private BoardOptions boardOptions;
    /** what PSS believes the chassis type is */
    private String chassisType;
    /**
     * Never null: when no live capabilities are known it holds a DisconnectedDeviceCapabilities
     * for the current device type, and several checks (wifi, BLE pairing, self-upgrade) read it
     * directly.
     */
    private DeviceCapabilities capabilities;
    /**
     * Runtime-only ID set by setExternalId; nulls are ignored there, so only clearExternalId
     * removes it.
     */
    private String externalId;

    /**
     * Mutable status object that reports its changes back to this controller through
     * deviceStatusChanged.
     */
    private final DeviceStatus status;
    /** Whether the status reports the device as present. */
    private boolean statusIsConnected;
    /**
     * Tracks battery and charging state and calls deviceStatusChanged when that state changes.
     */
    private final ChargeStatusController chargeStatus;
    
    /**
     * Non-null exactly while the device is treated as connected: isConnected and
     * isConnectedOverWifi test it, and remote site data sets it only for connected devices.
     */
    private AuditLocation currentLocation;
    /**
     * Dock the device is currently in, if any; getBandwidthManager returns it when the device is
     * not connected over WiFi.
     */
    private DockControllerController dockController;
    /**
     * Chosen again from the device's group (or the default group) on every location change;
     * getBandwidthManager returns it for WiFi-connected devices.
     */
    private DeviceGroupController deviceGroupController;
    private GeoFixEntryAdto currentGeoFix;
    /**
     * Never null, since setAlertLevel maps null to NONE.
     */
    private DeviceAlertLevel alertLevel = DeviceAlertLevel.NONE;
    private List<DeviceGpioAdto> gpioStates;
    /**
     * Runtime docked flag, set by local location updates or copied from replicated site data.
     */
    private boolean docked;
    private boolean streaming;
    /**
     * Set the first time getStreamAvailability sees an available stream and reset to null when it
     * sees none, so it tracks the start of the current run of availability.
     */
    private Instant streamingSince;
    /**
     * Set by deviceUpdated and cleared by fireDeviceUpdatedIfRequired, so several changes between
     * two fire calls produce one listener event.
     */
    private boolean pendingStatusChange;
    /**
     * Plain value kept for maintenance tasks; this class only stores and returns it.
     */
    private long lastMaintenanceTime;               // used for device maintenance tasks
    /**
     * Set by flagForScheduledMaintenance and kept while the device is disconnected until
     * clearScheduledMaintenanceFlag is called.
     */
    private boolean scheduledMaintenanceRequired;
    /**
     * At most one warning is registered with the logic at a time; later add calls only update its
     * metadata-only flag.
     */
    private DeviceDownloadFailWarning cannotDownloadWarning = null; 
    
    /** Note that this is used to indicate (via null) whether or not we are *currently* connected. So it will
     * remain (very briefly) set after a device disconnects. So don't check it from threads processing
     * device frames after we see a disconnect */
    private ExternalAgentDeviceController eaController;
    
    /**
     * Initiator of the pending touch assign. touchAssignComplete notifies it once and then clears
     * it.
     */
    private TouchAssignInitiator<DeviceController> touchAssignInitiator;
    /** The task that will return a device to base if a badge is not collected within the given timeout period */
    private TimerTask touchAssignTimerTask;
    /** The time of the most recent RFID user rejection of this device */
    private Long lastRfidUserRejectionTime;
    /**
     * Profile summary last set for non-Watchguard devices; getProfiles recomputes the summary for
     * Watchguards and ignores this value.
     */
    private DeviceProfileSummary profiles; 
    /**
     * Non-null while this device's state is replicated from a site session. Local auto-upgrade
     * evaluation is skipped and status presence does not update statusIsConnected while it is set.
     */
    private VdsClientSession acceptedDeviceInfoFrom;
    /**
     * Null until the first evaluation; getAutoUpgradeStatus evaluates lazily when it is still
     * null.
     */
    private DeviceStatus.AutoUpgradeStatus autoUpgradeStatus;
    /**
     * Set by a failed auto-upgrade and cleared by a one-hour timer, by disconnection, by hiding
     * the device, or by accepting site status; while set the evaluation yields UpgradeFailed.
     */
    private boolean autoUpgradeFailedRecently;
    /** True if device is currently recording and live-streaming */ 
    private boolean isRecordingLive;
    /**
     * Package-visible licence group for this device; this class itself never reads it.
     */
    PssDeviceLicenceGroup licenceGroup;
    /**
     * Counts assignments in progress so that getRequiresLicence stays true before an operator is
     * actually recorded.
     */
    final AtomicInteger pendingAssignmentCount = new AtomicInteger();
    /**
     * Starts from the init settings and is switched off for good by the first real (non-fake)
     * geofix.
     */
    private boolean mockMovementEnabled;
    /**
     * When non-null, getStreamAvailability returns it and skips all agent checks.
     */
    private DeviceStreamAvailability mockStreamAvailability;
    /**
     * Transient ordering value kept for the download round-robin; this class only stores it.
     */
    private Long downloadRoundRobinOrder;
    /**
     * Runtime-only eSIM state last reported in setGsmStatus.
     */
    private EsimInfoAdto.EsimState deviceEsimState;
    /**
     * Runtime-only SIM status; setGsmStatus replaces it on every call, including with null.
     */
    private ExternalAgentDeviceController.SimStatus deviceSimStatus;

    /**
     * Used to time each assignDevice call under the "device.assign" timer.
     */
    private MetricsRecorder metricsRecorder;
    
    /**
     * Builds a controller for an existing or transient Device record. The persister, charge status
     * and DeviceStatus all receive this controller before the constructor finishes, so they must
     * not depend on fields that are set later, such as capabilities and metricsRecorder.
     */
    public DeviceController(
            Device device,
            Logic logic,
            PssServerListenerSet listenerSet,
            ExecutorService devicePersistenceExecutor,
            TracingExecutor scheduler,
            MetricsRecorder metricsRecorder
            )
        {
        // Each message from this log is prefixed with the device log ID taken at construction
        // time.
        this.log = Log.makeLog(
                CLASS_LOGGER, 
                device.getLogId());
        
        this.device = device;
        this.logic = logic;
        // The persister is handed this half-built controller and the same log, so every
        // persistence message names the device.
        this.persister = new DeviceControllerPersister(logic, devicePersistenceExecutor, device, this, log);
        this.eaUpgradeManager = logic.deviceLogic().getExternalAgentDeviceManager().getUpgradeManager();
        this.listenerSet = listenerSet;
        
        // The touch-assign charge criteria are passed as a method reference so the current global
        // settings are read on every check; charge changes report back through
        // deviceStatusChanged.
        this.chargeStatus = new ChargeStatusController(
                logic.deviceLogic()::getGlobalTouchAssignChargeCriteria,
                this::deviceStatusChanged,
                scheduler);
    
        // The initial disconnected status is derived from the stored record, e.g. Deleted for a
        // record that is not visible, or InUse for one with an assigned operator.
        this.status = new DeviceStatus(this, this);
        status.setDisconnectedStatus(getNotPresentDisconnectedState());
        
        // A new transient device with no short ID gets its serial number as its short ID.
        if (device.getShortId() == null && device.isTransient())
            device.setShortId(device.getSerialNumber());
        
        // The shared CSV path is fixed the first time any controller finds a log folder; later
        // controllers reuse it.
        if (sdCardCsvFile == null)
            {
            File d = Log.getLogFolder();
            if (d != null)
                sdCardCsvFile = new File(d, "sd-cards.csv");
            }
        
        // Mock movement starts from the init setting and is disabled once a real geofix arrives in
        // setCurrentGeoFix.
        mockMovementEnabled = logic.getInitSettings().getMockDeviceMovement();
        // Capabilities start as disconnected ones for the stored type until live capabilities are
        // set.
        this.capabilities = new DisconnectedDeviceCapabilities(device.getDeviceType());
        
        // Watchguard devices get a summary built from their assigned profiles; getProfiles
        // rebuilds it on every call.
        if (isWatchguard())
            profiles = DeviceProfileSummary.forWatchguard(device.getDeviceType(), device.getAssignedDeviceProfile(), device.getAssignedVehicleNetworkProfile(), device.getAssignedWifiProfile());

        // Set last, so it is still null during the earlier constructor calls.
        this.metricsRecorder = metricsRecorder;
        }
    
    public Logic getLogic() { return logic; }
    public PssServerListenerSet getListenerSet() { return listenerSet; }

    /** Runs the tasks of the device sessions (pss2 devices); one daemon pool shared by all controllers. */
    private static final ExecutorService SESSION_EXECUTOR = Executors.newCachedThreadPool(
            new ThreadUtil.NamedThreadFactory(new ThreadUtil.FixedThreadNamer("device-session", true), true, 0));

    /**
     * Returns the same static cached pool for every controller; its threads are named
     * "device-session".
     */
    public ExecutorService getSessionExecutor() { return SESSION_EXECUTOR; }
    /**
     * Null when no agent is attached; callers should read it once into a local, as the methods
     * here do.
     */
    public ExternalAgentDeviceController getExternalAgentController() { return eaController; }
    
    /** Returns the permanent db record ID for this device. Will initially return null, until the
     * database entity is created - see {@link #forceDbDeviceRecordCreation() } */
   public Long getId() { return device.getId(); }
 
   /*  ---------------------------------------------------------
    *      Device ID
    *  ---------------------------------------------------------*/
   
    /** Returns the long device identifier */
    public String getDid() { return device.getLongId(); }
    
    /*  ---------------------------------------------------------
     *      Status
     *  ---------------------------------------------------------*/
 
    /** Returns the current device status. Note that the status is mutable so this getter
     * should *NOT* be made synchronized. 
     */
    public DeviceStatus getStatus() { return status; } 
    
    /*  ---------------------------------------------------------
     *      User-controlled status options (alerts and GPIO states)
     *  ---------------------------------------------------------*/ 
    
    public synchronized void forget()
        {
        if (device.getDeleted() == DeviceDeleted.VISIBLE)
            {
            forceUnassignOperator();
            setServiceRequired(false, AuditSession.SYSTEM);
            Date forgetTime = DateUtil.getNow();
            device.setDeleted(DeviceDeleted.FORGOTTEN);
            device.setDeletedTime(forgetTime);
            getStatus().updateDisconnectedStatus(getNotPresentDisconnectedState(), true, false, false);
            getStatus().restoreDisconnectedStatus(true);
            clearVehicleConfiguration();
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            pushDeviceStateToDataSourceSite(null, false, null, null, forgetTime, null, null, null);
            cleanupUpgradeStateForHiddenDevice();
            }
        }
    
    private synchronized void clearVehicleConfiguration() 
        {
        if (!isVehicle())
            return;
        
        device.setAssignedVehicleNetworkProfile(null);
        device.setAssignedDeviceProfile(null);
        device.vehicleConfigUpdated(null, logic.deviceLogic().assignNextVehicleConfigChangeSeqNo());
        }
    
    /** Unignore a forgotten device */
    public synchronized void makeVisible()
        {
        // Persists only when doMakeVisible actually changed the record.
        if (doMakeVisible())
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
        }

    /** Changes the DB state to visible, if this isn't already the case. */
    synchronized boolean doMakeVisible()
        {
        // Un-forgets the device and clears its deletion time. Callers such as preAssign and
        // setupNewVehicle rely on their own later deviceUpdated call to persist the change, and
        // this method returns true only when it changed something.
        if (!isVisible())
            {
            device.setDeleted(DeviceDeleted.VISIBLE);
            device.setDeletedTime(null);
            // Only a Deleted disconnected status is recomputed; any other disconnected status is
            // left as it is.
            if (status.getDisconnectedStatus() == DeviceStatus.Disconnected.Deleted) 
                getStatus().updateDisconnectedStatus(getNotPresentDisconnectedState(), false, true, false);
            
            // Visibility is one of the auto-upgrade gates, so the status is recomputed once the
            // device is visible again.
            evaluateAutoUpgradeStatus(false);
            return true;
            }
        return false;
        }
        
    /** Clears up any connected device state */
    public synchronized void cleanupConnectedDeviceState(Date lastShutdownTime)
        {
        // Only a record still marked connected is changed. Its last-seen time moves forward to
        // lastShutdownTime when that is later or no time is recorded. For example, last seen 10:00
        // with shutdown 10:05 gives 10:05, while last seen 10:10 is kept. The record is then
        // marked NOT_CONNECTED.
        if (device.getConnectedState() != DeviceConnectedState.NOT_CONNECTED)
            {
            if (lastShutdownTime != null)
                {
                if (device.getLastSeenTime() == null ||
                        DateUtil.isAfter(lastShutdownTime, device.getLastSeenTime()))
                    {
                    device.setLastSeenTime(lastShutdownTime);
                    }
                }
            device.setConnectedState(DeviceConnectedState.NOT_CONNECTED);
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }
    
    /**
     * Test hook: a non-null value overrides getStreamAvailability and a null value removes the
     * override.
     */
    public synchronized void setMockStreamAvailability(DeviceStreamAvailability avail)
        {
        // Identity comparison suffices because the availability values are enum constants.
        if (avail != mockStreamAvailability)
            {
            mockStreamAvailability = avail;
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
            }
        }
    
    /**
     * Setting a fix equal to the current one does nothing. A real fix permanently disables mock
     * movement.
     */
    public synchronized void setCurrentGeoFix(GeoFixEntryAdto fix, boolean fake)
        {
        if (!ObjectUtil.areEqual(fix, currentGeoFix))
            {
            currentGeoFix = fix;
            if (fix != null && !fake)
                mockMovementEnabled = false;
            
            // A non-null fix is also stored on the record; a null fix clears only the runtime fix,
            // so getMostRecentGeoFix still returns the last stored one.
            if (fix != null)
                device.setGeoFix(fix);
            
            // A new fix is persisted through the deferred path, while clearing it is a transient
            // change only.
            deviceUpdated(fix != null ? DeviceControllerPersister.DeviceChangeType.PERSISTENT_DEFERRED : DeviceControllerPersister.DeviceChangeType.TRANSIENT);
            }
        }
    
    /** Clears the device's current geofix if it is older than the given expiry time */
    void cleanupExpiredGeoFix(long expiryTime)
        {
        // The fix is read without the lock first, then compared by identity inside the lock, so a
        // newer fix set concurrently is not cleared. With expiryTime set to now minus five
        // minutes, a fix timestamped six minutes ago is cleared. The stored record fix is left
        // untouched.
        GeoFixEntryAdto fix = this.currentGeoFix;
        if (fix != null && fix.timeStamp.getTime() < expiryTime)
            {
            synchronized(this)
                {
                if (currentGeoFix == fix)
                    {
                    currentGeoFix = null;
                    deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
                    }
                }
            }
        }
    
    /**
     * Null when no fix has been received or the last one expired or was cleared.
     */
    public GeoFixEntryAdto getCurrentGeoFix() { return currentGeoFix; }
    
    /** Returns the most recent geofix for this device, which may be an expired one if the device is not online. */
    public GeoFixEntryAdto getMostRecentGeoFix() { return device.getGeoFix(); }
    
    /**
     * Alert level is runtime-only, so a change is a transient update.
     */
    public synchronized void setAlertLevel(DeviceAlertLevel l)
        {
        // Null is treated as NONE, so getAlertLevel never returns null.
        if (l == null)
            l = DeviceAlertLevel.NONE;
        if (l != this.alertLevel)
            {
            this.alertLevel = l;
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
            }
        }
    
    /**
     * Never null; see setAlertLevel.
     */
    public DeviceAlertLevel getAlertLevel() { return alertLevel; }
     
    /**
     * The lists are compared with ObjectUtil.areEqual, and an equal list produces no update.
     */
    public synchronized void setGpioStates(List<DeviceGpioAdto> newStates)
        {
        if (!ObjectUtil.areEqual(gpioStates, newStates))
            {
            gpioStates = newStates;
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
            }
        }
    
    /**
     * The list last set by setGpioStates, or null if none has been set.
     */
    public List<DeviceGpioAdto> getGpioStates() { return gpioStates; }

    /** Returns true if this controller will make API calls for mock movements */
    public boolean allowMockMovement() { return mockMovementEnabled; }
    
    /**
     * A difference in any of operator, WiFi profile or mode rewrites all three. The pre-assign
     * time is set to now for a non-null operator and cleared for null. A non-null operator also
     * makes a forgotten device visible and tells a connected agent about the pre-assignment.
     */
    public synchronized void preAssign(
            PssUserOrGroup operator,
            WifiProfile wifiProfile,
            DeviceAssignmentMode assignmentMode)
        {
        if (   !ObjectUtil.areEqual(operator, device.getPreAssignOperator()) 
            || !ObjectUtil.areEqual(wifiProfile, device.getPreAssignWifiProfile())
            || !ObjectUtil.areEqual(assignmentMode, device.getPreAssignAssignmentMode())
            )
            {
            device.setPreAssignOperator(operator);
            device.setPreAssignWifiProfile(wifiProfile);
            device.setPreAssignAssignmentMode(assignmentMode);
            device.setPreAssignTime(operator == null ? null : new Date());
            if (operator != null)
                {
                // The record change made by doMakeVisible is saved by the deviceUpdated call at
                // the end of this method.
                doMakeVisible();
                
                ExternalAgentDeviceController ea = eaController;
                if (ea != null)
                    ea.preAssigned();
                }
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }
    
    /**
     * Clears all three pre-assign fields through preAssign, so nothing happens if there is no
     * pre-assignment.
     */
    public synchronized void cancelPreAssign()
        {
        // Null operator clears the pre-assign time and skips the visibility and agent steps.
        preAssign(null, null, null);
        }
    
    /**
     * Reads the record flag only.
     */
    public boolean isPreAssigned()
        {
        return device.isPreAssigned();
        }
    
    /**
     * Returns null when the device is not pre-assigned or no licence can be obtained. Otherwise it
     * builds the assignment that the pre-assignment implies: the operator's default profile for
     * the device family, the stored WiFi profile and mode, and BLE pairing when allowed.
     */
    public synchronized PendingOperatorAssignment getPendingOperatorPreAssignment()
        {
        if (device.isPreAssigned())
            {
            // A null intent means no licence is available, so no pending assignment is offered.
            AssignDeviceIntent adi = logic.deviceLogic().getLicenceManager().tryGetLicenceToAssignDevice(this);
            if (adi == null)
                {
                return null;
                }
            // Default profile chosen for the pre-assigned operator and this device's family; its
            // parsed configuration decides whether BLE pairing is involved.
            DeviceProfile defaultProfile = 
                logic.deviceLogic().selectDefaultProfile(device.getPreAssignOperator(), device.getDeviceType().getDeviceFamily(), true);
            
            // Pairing stays off unless every check below passes.
            boolean blePairing = false;
            
            // The stored WiFi profile entity may belong to an older session; it is replaced below.
            WifiProfile preAssignedWifiProfile = device.getPreAssignWifiProfile(); 
            // Opens a read-only context just long enough to reload the WiFi profile by ID from the
            // current database state.
            try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
                {
                if (preAssignedWifiProfile != null)
                    {
                    // Reload the pre-assigned entity in the current context
                    preAssignedWifiProfile = ctxt.db.wifiProfiles.get(preAssignedWifiProfile.getId());
                    }
                }
            
            // BLE pairing is requested only when the profile needs the operator pairing mutex, the
            // device supports BLE pairing, and no other device already holds that operator's
            // mutex.
            if (defaultProfile.getParsedConfiguration().requiresOperatorPairingMutex())
                {
                // Only one device per operator may hold the BLE pairing mutex
                if (capabilities.supportBlePairing())
                    {
                    blePairing = true;
                    
                    // This controller is passed in, presumably so that it is not found as its own
                    // mutex owner.
                    DeviceController bleOwner = logic.deviceLogic().findDeviceWithOperatorPairingMutex(
                            device.getPreAssignOperator().getId(), this);
                    if (bleOwner != null)
                        {
                        log.info("%s: ble pairing disabled when applying pre-assign; BLE MAC assigned to device %s", this, bleOwner);
                        blePairing = false;
                        }
                    }
                }
            
            // A SINGLE pre-assign mode maps to a SINGLE action; any other mode, including null,
            // maps to PERMANENT. The default-WiFi flag is true only when the reloaded profile
            // equals the server default WiFi profile.
            return new PendingOperatorAssignment(device.getPreAssignOperator(),
                    defaultProfile,
                    true,
                    blePairing,
                    preAssignedWifiProfile,
                    preAssignedWifiProfile != null && ObjectUtil.areEqual(logic.getDefaultWifiProfile(), preAssignedWifiProfile),
                    DeviceAssignmentState.computeManualAssignState(device.getPreAssignAssignmentMode()),
                    true,
                    adi, device.getPreAssignAssignmentMode() == DeviceAssignmentMode.SINGLE ? DeviceAssignmentAction.SINGLE : DeviceAssignmentAction.PERMANENT);
            }
        return null;
        }
    
    /**
     * Pre-assigned operator stored on the record, or null.
     */
    public PssUserOrGroup getPreAssignedOperator()
        {
        return device.getPreAssignOperator();
        }
    
    
    /*  ---------------------------------------------------------
     *      Operator management
     *  ---------------------------------------------------------*/
    
    
    public synchronized void setElsewhere()
        {
        // Marks the device as present at another site; the deletion time is cleared because
        // ELSEWHERE is not a forgotten state.
        if (device.getDeleted() != DeviceDeleted.ELSEWHERE)
            {
            device.setDeleted(DeviceDeleted.ELSEWHERE);
            device.setDeletedTime(null);
            // The disconnected status is recomputed because the record is no longer VISIBLE.
            getStatus().updateDisconnectedStatus(getNotPresentDisconnectedState(), true, false, false);
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }
    
    /** True if the device should be visible to operators (e.g. login screen)
     */
    public boolean isVisible() { return device.getDeleted() == DeviceDeleted.VISIBLE; }
    
    /** Returns the operator that is most relevant for this device. For an assigned or pre-assigned
     * device that will be the effective operator. For an unassigned device that requires service,
     * will be the last assigned operator.
     */
    public PssUserOrGroup resolveOperator()
        {
        // For example, an unassigned device flagged as service-required returns the operator
        // recorded when the flag was set, and an unflagged unassigned device returns null.
        PssUserOrGroup operator = getEffectiveOperator();
        if (operator == null && this.isServiceRequired())
            operator = device.getLastAssignedOperator();
        return operator;
        }
    
    /** Gets the effective assigned user/group (taking into account any pre-assignment). */
    public PssUserOrGroup getEffectiveOperator()
        {
        // A pre-assignment takes priority over the actual assignment.
        return isPreAssigned() ? getPreAssignedOperator() : getAssignedOperator();
        }
    
    public boolean isElsewhere()
        {
        // Delegates to the deletion state on the record, which may treat several values as
        // elsewhere.
        return device.getDeleted().isElsewhere();
        }
    
    public boolean isForgotten()
        {
        // Delegates to the deletion state on the record, which may treat several values as
        // forgotten.
        return device.getDeleted().isForgotten();
        }

    /** normally this can be interpreted as: isInUse 
     *  but can also be "Temp Assigned" for remote devices at the VD */
    public PssUserOrGroup getAssignedOperator()  { return device.getAssignedOperator(); }
    /**
     * Default owner stored on the record; for vehicles it comes from the vehicle assignment or the
     * replicated config.
     */
    public PssUserOrGroup getAssignedDefaultOwner()  { return device.getAssignedDefaultOwner(); }
    /**
     * Always persists, even when the owner is unchanged.
     */
    public synchronized void setAssignedDefaultOwner(PssUserOrGroup owner)
        {
        device.setAssignedDefaultOwner(owner);
        deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
        }

    /**
     * WiFi profile stored on the record.
     */
    public WifiProfile getAssignedWifiProfile() { return device.getAssignedWifiProfile(); }
    
    /**
     * Always persists, even when the profile is unchanged; updateAssignmentConfiguration relies on
     * its batch to merge this with the other writes.
     */
    public synchronized void setAssignedWifiProfile(WifiProfile wifiProfile)
        {
        device.setAssignedWifiProfile(wifiProfile);
        deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
        }
    
    /**
     * Applies up to four record changes and persists once. It changes the operator, releases the
     * operator pairing mutex when unassigning or allocating, sets the assignment state, and clears
     * any force-unassign time. That time is what handleSiteDeviceStateMetadata compares against
     * when deciding whether to accept an older site assignment.
     */
    public synchronized void setAssignedOperator(PssUserOrGroup operator, DeviceAssignmentState assignmentState)
        {
        boolean updated = false;
        if (!ObjectUtil.areEqual(device.getAssignedOperator(), operator))
            {
            device.setAssignedOperator(operator);
            // Only a change to no operator refreshes the disconnected status, because InUse no
            // longer applies.
            if (operator == null)
                getStatus().updateDisconnectedStatus(getNotPresentDisconnectedState(), true, false, false);
            updated = true;
            }
        // For example, moving a paired device to ALLOCATED for the same operator still drops its
        // pairing mutex.
        if (device.getHasOperatorPairingMutex() &&
                (operator == null || DeviceAssignmentState.ALLOCATED == assignmentState))
            {
            device.setHasOperatorPairingMutex(false);
            updated = true;
            }
        if (assignmentState != device.getAssignmentState())
            {
            device.setAssignmentState(assignmentState);
            updated = true;
            }
        if (device.getForceUnassignTime() != null)
            {
            device.setForceUnassignTime(null);
            updated = true;
            }
        if (updated)
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
        }
    
    /**
     * Read from the record; at most one device per operator is expected to hold it, as enforced
     * through findDeviceWithOperatorPairingMutex.
     */
    public boolean getHasOperatorPairingMutex()
        {
        return device.getHasOperatorPairingMutex();
        }
    
    /**
     * Persists only on a real change.
     */
    public synchronized void setHasOperatorPairingMutex(boolean hasOperatorPairingMutex)
        {
        if (device.getHasOperatorPairingMutex() != hasOperatorPairingMutex)
            {
            device.setHasOperatorPairingMutex(hasOperatorPairingMutex);
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }
    
    /**
     * Acts only when an operator is assigned. It clears the operator, state, pre-assignment,
     * profile summary and pairing mutex, and stamps the force-unassign time. The same timestamp is
     * pushed to the replicating site so that the site can unassign too. The nested calls also call
     * deviceUpdated; the monitor is re-entrant.
     */
    public synchronized void forceUnassignOperator()
        {
        if (device.getAssignedOperator() != null)
            {
            final Date forceUnassignTime = new Date();

            device.setAssignedOperator(null);
            device.setAssignmentState(DeviceAssignmentState.UNASSIGNED);
            cancelPreAssign();
            setProfileInfo(null);
            device.setHasOperatorPairingMutex(false);
            device.setForceUnassignTime(forceUnassignTime);
            // Only an InUse disconnected status needs recomputing; any other status is still valid
            // without an operator.
            if (status.getDisconnectedStatus() == DeviceStatus.Disconnected.InUse)
                getStatus().updateDisconnectedStatus(getNotPresentDisconnectedState(), true, false, false); 
            
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            pushDeviceStateToDataSourceSite(null, false, null, null, null, forceUnassignTime, null, null);
            }
        }
    
    /**
     * Vehicles need a licence once their serial number is set. Other devices need one while
     * assigned, pre-assigned, or while pendingAssignmentCount is above zero, e.g. during an
     * assignment that has not yet recorded its operator.
     */
    public boolean getRequiresLicence()
        {
        if (isVehicle())
            return !StringUtil.isEmpty(getSerialNumber());  // Return true if vehicle serial number has been set
        return getAssignedOperator() != null 
                || getPreAssignedOperator() != null
                || pendingAssignmentCount.get() > 0;
        }

   /*  ---------------------------------------------------------
    *      API Key
    *  ---------------------------------------------------------*/


    public ApiKey getApiKey() { return device.getApiKey(); }
    
    /**
     * Persists only when the key differs from the stored one.
     */
    public synchronized void setApiKey(ApiKey key)
        {
        if (!ObjectUtil.areEqual(device.getApiKey(), key))
            {
            device.setApiKey(key);
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }
    
    /**
     * Display identifier taken from the record.
     */
    public String getDisplayId() { return device.getDisplayId(); }
    
    /**
     * The group controller is replaced only when the group itself changes, so a call with the same
     * group and a different controller is ignored.
     */
    public synchronized void setDeviceGroup(DeviceGroup deviceGroup, DeviceGroupController deviceGroupController)
        {
        if (!ObjectUtil.areEqual(device.getDeviceGroup(), deviceGroup))
            {
            device.setDeviceGroup(deviceGroup);
            this.deviceGroupController = deviceGroupController;
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }
    
    /** Updates the cached device group in the device controller if the provided device group has the same id as the
     * device group currently cached in the device controller.
     * @param deviceGroup Device group to update cached group with if it matches the equivalently identified group in
     *                    the device controller 
     */
    public void updateCachedDeviceGroup(DeviceGroup deviceGroup)
        {
        // Replaces the stored group entity with a fresher copy only when the IDs match; a group
        // change is never made here. deviceGroup must not be null, because its ID is read.
        synchronized(this)
            {
            if (device.getDeviceGroup() != null && deviceGroup.getId().equals(device.getDeviceGroup().getId()))
                {
                device.setDeviceGroup(deviceGroup);
                deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
                }
            }
        }
    
   /*  ---------------------------------------------------------
    *      Audit Information
    *  ---------------------------------------------------------*/
    
    /** Returns the device type, or UNKNOWN if the device type is not known. */
    public AuditDeviceType getAuditDeviceType() { return device.getDeviceType(); }
    
    /** Whether the device is a source device. */
    public boolean isSource() { return device.isSource(); }
    
    /** Returns the location that should currently be noted against a user 
     *  This location is used for ALL users of the device! 
     */
    public AuditLocation getAuditLocation() { return currentLocation; }
    
    /** Returns the device's current location, which will be null if the device is disconnected (or if it
     * doesn't support location) */
    public AuditLocation getCurrentDeviceLocation() { return currentLocation; }
    
    /** Returns the device's last known location. This can be the current location or, if disconnected,
     * the most recent connected location. If the device has never been connected, this will be
     * null. */
    public AuditLocation getLastKnownDeviceLocation() { return device.getLocation(); }

    /**
     * Prefers the live location and falls back to the last stored location; both are formatted
     * with the given UI resources.
     */
    public String getMostRecentKnownLocation(UiBundle.Accessor uiResources)
        {
        if (getCurrentDeviceLocation() != null)
            return AuditLocation.toString(uiResources, getCurrentDeviceLocation());
        
        return AuditLocation.toString(uiResources, getLastKnownDeviceLocation());
        }
    
    /** Determines the connected state that should be recorded for the device */
    DeviceConnectedState computeDeviceConnectedState()
        {
        // The order of these checks sets precedence. Absent means NOT_CONNECTED, then
        // site-replicated means CONNECTED_REMOTE even when docked, then DOCKED, otherwise
        // CONNECTED_IN_USE.
        if (!statusIsConnected)
            return DeviceConnectedState.NOT_CONNECTED;
        if (acceptedDeviceInfoFrom != null)
            return DeviceConnectedState.CONNECTED_REMOTE;
        if (docked)
            return DeviceConnectedState.DOCKED;
        return DeviceConnectedState.CONNECTED_IN_USE;
        }
    
    
    /** Disconnected devices have no failed auto-upgrades to evaluate so clear status on disconnection */
    void clearAutoUpdateFailureForDisconnectedDevice() 
        {
        // Only a set failure flag triggers a re-evaluation, so repeated disconnects cost nothing.
        if (autoUpgradeFailedRecently) 
            {
            autoUpgradeFailedRecently = false;
            evaluateAutoUpgradeStatus(false);
            }
        }
    
   /*  ---------------------------------------------------------
    *      Device type info (not in db)
    *  ---------------------------------------------------------*/
    
    /** This is a transient field that isn't persisted */
    public synchronized void setCurrentDeviceLocation(AuditLocation al, DockControllerController dockController, boolean docked)
        {
        // A change to the location, the identity of the dock controller, or the docked flag
        // updates all three. It also re-selects the group controller and informs charge tracking.
        // For a device whose info was accepted from a site, a local location marks it elsewhere at
        // that site, which ends the replication, and then re-evaluates auto-upgrade locally.
        if (   !ObjectUtil.areEqual(al, this.currentLocation) 
            || dockController != this.dockController 
            || docked != this.docked)
            {
            this.currentLocation = al;
            this.docked = docked;
            this.dockController = dockController;
            // Falls back to the default group when the device has none.
            var deviceGroup = getDeviceGroupOrDefaultGroup();
            this.deviceGroupController = deviceGroupLogic().getDeviceGroupController(deviceGroup.getId());
            this.chargeStatus.setLocation(docked, dockController, al != null);
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
            
            // The elsewhere push sets acceptedDeviceInfoFrom to null, so the following evaluation
            // is no longer skipped as remote and may re-queue an upgrade.
            if (al != null && acceptedDeviceInfoFrom != null)
                {
                pushDeviceStateToDataSourceSite(null, true, null, null, null, null, null, null);
                evaluateAutoUpgradeStatus(true);
                }
            }
        }

    /**
     * Serial number from the record; vehicles may have an empty one until configured.
     */
    public String getSerialNumber() { return device.getSerialNumber(); }
    
    public String getAdvertisedShareableKeyFingerprint() { return device.getAccessControlKeyFingerprint(); }
    public String getAdvertisedShareableKeyDescription() { return device.getAccessControlKeyDescription(); }
    
    /**
     * Description and fingerprint are compared as a pair; either one differing saves both.
     */
    public synchronized void setAdvertisedShareableKey(
            String advertisedSharebleKeyDescription,
            String advertisedSharebleKeyFingerprint)
        {
        if (   !StringUtil.areEqual(advertisedSharebleKeyDescription, device.getAccessControlKeyDescription())
            || !StringUtil.areEqual(advertisedSharebleKeyFingerprint, device.getAccessControlKeyFingerprint()))
            {
            device.setAccessControlKeyDescription(advertisedSharebleKeyDescription);
            device.setAccessControlKeyFingerprint(advertisedSharebleKeyFingerprint);
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }
    
    /** Called to notify a controller that its shareable key has been deleted. */
    void shareableKeyDeleted()
        {
        // Reads the field once so a concurrent detach cannot null it between the check and the
        // call.
        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null)
            eaController.shareableKeyDeleted();
        }
     
    /*  ---------------------------------------------------------
    *      Battery status / charge tracking
    *  ---------------------------------------------------------*/

    public ChargeStatusController getChargeStatus() { return chargeStatus; }

    /*  ---------------------------------------------------------
    *      Capabilities (not in db)
    *  ---------------------------------------------------------*/

    public DeviceCapabilities getCapabilities() { return capabilities; }

    /**
     * Null resets to disconnected capabilities only once. A non-null value always replaces the
     * current one and notifies, even if it is equal.
     */
    public synchronized void setCapabilities(DeviceCapabilities caps)
        {
        if (caps == null)
            {
            // Important: ensure that once state has been cleared and we are using 
            // "disconnected" capabilities, we don't recreate that object (e.g. for 
            // multiple calls to device disconnect.
            if (!(this.capabilities instanceof DisconnectedDeviceCapabilities))
                {
                // The new disconnected capabilities use the current device type from the record.
                this.capabilities = new DisconnectedDeviceCapabilities(device.getDeviceType());
                deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
                }
            }
        else
            {
            // No equality check, so every non-null call produces a transient update.
            this.capabilities = caps;
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
            }
        }
    
    /**
     * Reads cameraRatf from the profile configuration section that matches the device type. A
     * missing profile, a missing section, or any other device type gives false. For example, an
     * M500E whose profile has no m500e section returns false.
     */
    public boolean isRatfEnabled()
        {
        DeviceProfile dp = getAssignedDeviceProfile();
        if (dp == null)
            return false;
        
        // Only these four device types have a section with this setting.
        switch(getAuditDeviceType())
            {
            case M500:
                {
                var m500Config = dp.getParsedConfiguration().m500;
                return m500Config != null && m500Config.cameraRatf;
                }
            case M500E:
                {
                var m500eConfig = dp.getParsedConfiguration().m500e;
                return m500eConfig != null && m500eConfig.cameraRatf;
                }
            case V700:
                {
                var v700Config = dp.getParsedConfiguration().v700;
                return v700Config != null && v700Config.cameraRatf;
                }
            case SVX:
                {
                var svxConfig = dp.getParsedConfiguration().svx;
                return svxConfig != null && svxConfig.cameraRatf;
                }
            default:
                return false;
            }
        }

    /**
     * Gets the locale to use on the device associated with this controller.
     * @return  The locale from the assigned device profile; null indicates the device should
     *          use its default locale.
     */
    public String getAssignedLocale()
        {
        // Like isRatfEnabled, but reads the locale from the section matching the device type,
        // returning null when the profile, the section or the type support is missing.
        DeviceProfile dp = getAssignedDeviceProfile();
        if (dp == null)
            return null;
        switch (getAuditDeviceType())
            {
            case M500:
                {
                var m500Config = dp.getParsedConfiguration().m500;
                return m500Config != null ? m500Config.locale : null;
                }
            case M500E:
                {
                var m500eConfig = dp.getParsedConfiguration().m500e;
                return m500eConfig != null ? m500eConfig.locale : null;
                }
            case V700:
                {
                var v700Config = dp.getParsedConfiguration().v700;
                return v700Config != null ? v700Config.locale : null;
                }
            case SVX:
                {
                var svxConfig = dp.getParsedConfiguration().svx;
                return svxConfig != null ? svxConfig.locale : null;
                }
        default:
            return null;
            }
        }

    /** Returns true if the device is enabled for touch assign */
    public boolean getTouchAssignEnabled()
        {
        // Read from the record; isAvailableForTouchAssign requires it.
        return device.getTouchAssignEnabled();
        }

    /** Enables or disables touch assign for the device */
    public synchronized void setTouchAssignEnabled(boolean enabled)
        {
        // Persists only on a change.
        if (enabled != device.getTouchAssignEnabled())
            {
            device.setTouchAssignEnabled(enabled);
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }

    /** Returns true is this device should be automatically upgraded to the target image. */
    public boolean isFirmwareAutoUpgradeEnabled() { return device.isFirmwareAutoUpgradeEnabled(); }

    /**
     * Target image stored on the record for per-device auto-upgrade.
     */
    public DeviceImage getFirmwareAutoUpgradeTarget() { return device.getFirmwareAutoUpgradeTarget(); }

    /** Sets the auto-upgrade information for the device */
    public synchronized void updateFirmwareAutoUpgrade(boolean enabled, DeviceImage target)
        {
        // The record reports whether anything changed. The status is re-evaluated before
        // persisting, so the new settings apply at once.
        if (device.updateFirmwareAutoUpgrade(enabled, target))
            {
            evaluateAutoUpgradeStatus(false);
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }
    
    /** True if the connected external agent reports auto-reassignment */
    private boolean isAutoReassigned()
        {
        // Only a connected agent can report auto-reassign; a disconnected device gives false.
        ExternalAgentDeviceController eaController = this.eaController;
        return eaController != null && eaController.getAgentAutoReassign();
        }
    
    /** Returns true if the device is in a state in which it may be auto-upgraded. */
    private boolean isAutoUpgradeableState()
        {
        // Unassigned and Allocated devices can always be upgraded; a Ready device only when its
        // agent reports auto-reassignment.
        var status = getStatus().getSimpleWebStatus();
        return status == DeviceStatus.SimpleWebStatus.Unassigned 
                || status ==  DeviceStatus.SimpleWebStatus.Allocated
                || (status == DeviceStatus.SimpleWebStatus.Ready && isAutoReassigned());
        }
    
    /** May be called by system tasks whenever this might be required */
    public DeviceStatus.AutoUpgradeStatus getAutoUpgradeStatus()
        {
        // Evaluates lazily on first use. A remote device skips evaluation, so without status from
        // its site this can still return null.
        if (autoUpgradeStatus == null)
            evaluateAutoUpgradeStatus(false);
        
        return autoUpgradeStatus;
        }
    
    /**
     * Returns whether the status changed, which evaluateAutoUpgradeStatus uses to decide whether
     * to start a fetch or queue the device.
     */
    private synchronized boolean setAutoUpgradeStatus(DeviceStatus.AutoUpgradeStatus status)
        {
        if (status != this.autoUpgradeStatus)
            {
            this.autoUpgradeStatus = status;
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
            return true;
            }
        return false;
        }

    
    /**
     * Reads the global setting on every call.
     */
    public boolean getDownloadOldestFilesFirst()
        {
        return logic.getSettings().getDownloadOldestFilesFirst();
        }

    /** May be called by system tasks whenever this might be required */
    public void evaluateAutoUpgradeStatus(boolean reinitiateUpgradeIfReady)
        {
        // Remote devices are not auto-upgraded from here
        if (acceptedDeviceInfoFrom != null)
            return;
        
        // The first matching rule wins, in this order: global disable, device disabled or hidden,
        // upgrade in progress, no firmware version, no default image, incompatible image, recent
        // failure, newer than target without downgrade, already on target, not in an upgradeable
        // state, image not downloaded, self-upgrading device. Anything else is ReadyForUpgrade.
        // For example, firmware 2.1 with target 2.0 and downgrades off gives NotDowngrading. A
        // Recovery session skips the in-progress, already-on-target and state checks.
        DeviceStatus.AutoUpgradeStatus status = null;
        // The target depends on the hardware revision plus the extra revisions, so changes to
        // either can change the result.
        DeviceImage currentTarget = logic.deviceLogic().images().getDefaultDeviceImage(getDeviceImageHwRequirements()); 
        boolean recovery = getStatus().getSessionStatus() == DeviceStatus.Session.Recovery;
        boolean allowDowngrade = getLogic().getInitSettings().getAllowAutoDowngrade();

        // Each branch assigns status, so the variable is never null when setAutoUpgradeStatus is
        // called below.
        if (!logic.getSettings().isFirmwareAutoUpgradeEnabled()) 
            status = DeviceStatus.AutoUpgradeStatus.DisabledGlobally;
        else if (!isFirmwareAutoUpgradeEnabled() || !isVisible())
            status = DeviceStatus.AutoUpgradeStatus.Disabled;
        // Must be "enabled" from this point forward....
        else if (!recovery && isUpgradeInProgress()) 
            status = DeviceStatus.AutoUpgradeStatus.Upgrading;
        // exclude anything that doesn't provide a valid (non-blank) id
        else if (StringUtil.isEmpty(getFirmwareVersion())) 
            status = DeviceStatus.AutoUpgradeStatus.Unknown;
        else if (currentTarget == null) 
            status = DeviceStatus.AutoUpgradeStatus.NotEligible;    
        else if (DeviceImageLogic.isAllowedUpgrade(
                device.getDeviceType(), 
                device.getFirmwareVersion(),
                currentTarget.getBareSoftwareVersion(),
                Set.of(device.getCapabilities()),
                Set.of(device.getRequiredCapabilities()),
                Set.of(currentTarget.getCapabilities()),
                Set.of(currentTarget.getRequiredCapabilities()),
                logic.getInitSettings().getFirmwareUpgradeCompatibilityCheckEnabled()) != DeviceUpgradeAllowedStatus.ALLOWED)
                status = DeviceStatus.AutoUpgradeStatus.IncompatibleImage;
        else if (autoUpgradeFailedRecently) 
            status = DeviceStatus.AutoUpgradeStatus.UpgradeFailed;
        else if (!allowDowngrade && DeviceImageLogic.isNewerFirmwareVersion(this.getFirmwareVersion(), currentTarget.getBareSoftwareVersion()))
            status = DeviceStatus.AutoUpgradeStatus.NotDowngrading;
        // Check the image first try for an exact image ID match...
        else if (!recovery && (imgUuid != null ? StringUtil.areEqual(currentTarget.getImageId(), imgUuid)
            // ...otherwise fall back to the version check
            : StringUtil.areEqual(currentTarget.getBareSoftwareVersion(), getFirmwareVersion())))
            status = DeviceStatus.AutoUpgradeStatus.Upgraded;
        // Check that the device is in a state in which we can auto upgrade
        else if (!recovery && !isAutoUpgradeableState()) 
            status = DeviceStatus.AutoUpgradeStatus.AwaitingUpgrade;
        // Is the target image available?
        else if (currentTarget.getImageFile() == null) 
            status = DeviceStatus.AutoUpgradeStatus.AwaitingImage;
        else if (capabilities.willSelfUpgrade())    
            status = DeviceStatus.AutoUpgradeStatus.ReadyForSelfUpgrade;
        else 
            status = DeviceStatus.AutoUpgradeStatus.ReadyForUpgrade;

        // Actions run only when the status changed or the caller asks to reinitiate, so repeated
        // evaluations do not repeat fetches or queue entries. AwaitingImage starts a fetch from
        // the cloud server and ReadyForUpgrade queues the device; other statuses, including
        // ReadyForSelfUpgrade, take no action here.
        boolean statusChanged = setAutoUpgradeStatus(status);
        if (statusChanged || reinitiateUpgradeIfReady) 
            {
            // Start a fetch of the target image
            if (status == DeviceStatus.AutoUpgradeStatus.AwaitingImage)
                logic.deviceLogic().images().initiateFetchFromCvm(currentTarget);
            // Queue the device for auto-upgrade
            else if (status == DeviceStatus.AutoUpgradeStatus.ReadyForUpgrade)
                logic.deviceLogic().getExternalAgentDeviceManager().getAutoUpgradeManager().addDeviceForAutoUpgrade(this);
            }
        }

    /** Fired when an auto-upgrade has completed */  
    public void autoUpgradeCompleted(ExternalAgentDeviceAutoUpgradeManager.UpgradeResult result)
        {
        // Handles every upgrade result, and always finishes by re-evaluating with reinitiate, so
        // settings changed during the upgrade take effect.
        log.info("auto-upgrade complete: %s %s", result, getDid());
        // Only the first failure schedules the one-hour reset; later failures within that hour add
        // no more timers. The timer clears the flag and re-evaluates, so the device becomes
        // eligible again.
        if (result == ExternalAgentDeviceAutoUpgradeManager.UpgradeResult.FAILED && !autoUpgradeFailedRecently)
            {
            autoUpgradeFailedRecently = true;
            
            // Allow a retry after 1 hour
            logic.scheduleLongTask(() ->
                {
                autoUpgradeFailedRecently = false;
                evaluateAutoUpgradeStatus(false);
                }, 1L, TimeUnit.HOURS);
            }
        
        // To catch up on any changes since device started upgrading
        evaluateAutoUpgradeStatus(true);
        }
    
    /** Invoked when a device becomes hidden, to clean up any pending
     * upgrade state and return the auto-upgrade status to its fresh state.
     */
    private void cleanupUpgradeStateForHiddenDevice()
        {
        // Tells the upgrade manager the upgrade was abandoned, then clears the failure flag so a
        // later makeVisible starts from a clean evaluation.
        logic.deviceLogic().getExternalAgentDeviceManager().getUpgradeManager().
            upgradeDone(getDid(), ExternalAgentDeviceAutoUpgradeManager.UpgradeResult.ABANDONED);
        autoUpgradeFailedRecently = false;
        evaluateAutoUpgradeStatus(false);
        }


    /** Returns true if the device is already running the default device image.
     * Note: returns false if there is no default image. */
    public boolean isRunningDefaultImage()
        {
        // Compares bare software versions only; unlike evaluateAutoUpgradeStatus it never uses the
        // image UUID.
        DeviceImage image = logic.deviceLogic().images().getDefaultDeviceImage(getDeviceImageHwRequirements());
        return   image != null 
              && StringUtil.areEqual(image.getBareSoftwareVersion(), getFirmwareVersion());
        }

    /*  ---------------------------------------------------------
     *      Client server status (not in db)
     *  ---------------------------------------------------------*/

    public synchronized void setBatteryStatus(BatteryStatus status)
        {
        // Acts only when charge tracking reports a change. The else binds to the inner if, so a
        // fully charged battery with an affinity clears the affinity, which persists, while any
        // other change is a transient update.
        if (chargeStatus.setBatteryStatus(status))
            // A fully charged battery clears any user affinity
            if (status != null && status.isCharged() && device.getUserAffinity() != null)
                clearUserAffinity("battery is fully charged");
            else
                deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
        }
 
    /**
     * Epoch milliseconds of the last RFID rejection or touch-assign auto-return, or null.
     */
    public Long getLastRfidUserRejectionTime()
        {
        return lastRfidUserRejectionTime;
        }
    
    /**
     * Plain field write, not synchronized and not reported as a device change.
     */
    public void setLastRfidUserRejectionTime(Long dt)
        {
        lastRfidUserRejectionTime = dt;
        }

    /**
     * Not synchronized; notifies only when the summary differs. forceUnassignOperator passes null
     * to clear it.
     */
    public void setProfileInfo(DeviceProfileSummary profiles) 
        {
        if (!ObjectUtil.areEqual(profiles, this.profiles))
            {
            this.profiles = profiles;
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
            }
        }

    /** For Watchguards, derived from the assigned profiles; otherwise the last set profile summary */
    public DeviceProfileSummary getProfiles()
        {
        // Watchguard summaries are rebuilt from the current assigned profiles on each call, so
        // they follow profile changes without setProfileInfo.
        return isWatchguard() ? DeviceProfileSummary.forWatchguard(
                    getAuditDeviceType(), 
                    getAssignedDeviceProfile(),
                    getAssignedVehicleNetworkProfile(),
                    getAssignedWifiProfile())
                : profiles;
        }
  
    /**
     * Delegates to the status object.
     */
    public DeviceStatus.Session getSessionStatus() { return status.getSessionStatus(); }
    
    /** @return the disconnected state implied by the device's current status
     * (the status for NOT PRESENT)  */
    public DeviceStatus.Disconnected getNotPresentDisconnectedState()
        {
        // Precedence: not visible gives Deleted; a vehicle with a blank serial gives New; an
        // assigned operator gives InUse; eSIM provisioning gives EsimProvisioning. Otherwise the
        // result is null. For example, a visible vehicle with an operator but a blank serial is
        // New, not InUse.
        if (!device.isVisible())
            return DeviceStatus.Disconnected.Deleted;
        // for vehicle - check the serial number
        if (isVehicle() && device.getSerialNumber().isBlank())
            return DeviceStatus.Disconnected.New;
        // can be both "in use" and "temp assigned" (for a remote device at the VD)
        if (device.getAssignedOperator() != null)
            return DeviceStatus.Disconnected.InUse;
        if (device.getAssignmentState() == DeviceAssignmentState.ESIM_PROVISIONING)
            return DeviceStatus.Disconnected.EsimProvisioning;
        return null;    
        }
    
    /** Returns the hardware revision, which may be null if not yet known. */
    public String getHardwareRevision() { return device.getHwRev(); }
    
    /**
     * Builds a new requirements object on each call from the stored hardware revision and the
     * runtime extra revisions.
     */
    public DeviceImageHwRequirements getDeviceImageHwRequirements()
        {
        return new DeviceImageHwRequirements(device.getHwRev(), upgradeExtraHwRevs);
        }
    
    /**
     * Runtime-only hardware IDs; they are not replicated from sites.
     */
    public String getHwIds() { return hwIds; }
    
    /**
     * Last non-null battery ID reported in setHardwareInfo.
     */
    public String getBatteryId() { return batteryId; }
    
    /** Returns a version string for display in user interfaces, including a final "(upgrading)"
     * string if an upgrade is in progress. 
     */
    public String getDisplayVersion()
        {
        // For example, "2.3" becomes "2.3 (upgrading)" while isUpgradeInProgress is true.
        String version = device.getFirmwareVersion();
        if (isUpgradeInProgress())
            version += " (upgrading)";
        return version;
        }
    
    /**
     * Firmware version string from the record; evaluateAutoUpgradeStatus treats an empty one as
     * Unknown.
     */
    public String getFirmwareVersion() { return device.getFirmwareVersion(); }

    /** Returns true if the controller is aware of any active upgrades 
     */
    public boolean isUpgradeInProgress() 
        {
        // Either the upgrade manager, which tracks the device by DID, or the attached agent can
        // report an upgrade; both are checked.
        ExternalAgentDeviceController c = this.eaController;
        return eaUpgradeManager.isUpgradeInProgress(getDid()) 
                || (c != null && c.isUpgradeInProgress());
        }

    /** This is <b>not</b> thread-safe. */
    public StorageInfo getStorageInfo() { return storageInfo; }
    
    /**
     * Synchronized so the description comes from the same entry that was read.
     */
    public synchronized String getStorageDescription()
        {
        return storageInfo == null 
                ? null 
                : storageInfo.getShortDescription();
        }
    
    /**
     * Synchronized read of the current options.
     */
    public synchronized BoardOptions getBoardOptions() { return boardOptions; }
    
    /** Returns the name of the chassis type, or null if unknown. If the board
     * options include a configurable chassis type, then that will be returned. */
    public synchronized String getChassisType()
        {
        // Configurable board options take precedence. For example, options reporting chassis "B"
        // beat a stored "A"; if those options give null, "A" is returned.
        String chassisType = null;
        if (boardOptions != null && boardOptions.isChassisTypeConfigurable())
            chassisType = boardOptions.getChassisType();
        if (chassisType == null)
            chassisType = this.chassisType;
        return chassisType;
        }
    
    /**
     * Synchronized read of the runtime external ID.
     */
    public synchronized String getExternalId()
        {
        return externalId;
        }

    /**
     * A null ID is ignored rather than clearing the field; clearExternalId clears it without
     * notifying.
     */
    public synchronized void setExternalId(String externalId)
        {
        if (externalId != null && !StringUtil.areEqual(externalId, this.externalId))
            {
            this.externalId = externalId;
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
            }
        }
    
    /** Updates the hardware information of the device. Null chassis type, battery id, board
     * options and wifi MAC address are ignored (not cleared).
     * @param agentDeviceType if passed, will set the device type when the hwRev is not resolved to a PSS device
     */
    /** As the full form, for devices that report no Wi-Fi MAC address (PSS2 discovery). */
    public void setHardwareInfo(String hardwareRevision, AgentDeviceType agentDeviceType, String hwIds, String chassisType,
            String batteryId, BoardOptions boardOptions, List<String> upgradeExtraHwRevs)
        {
        // Passes a null MAC, which the full form ignores, so the stored MAC is left unchanged.
        setHardwareInfo(hardwareRevision, agentDeviceType, hwIds, chassisType, batteryId, boardOptions, upgradeExtraHwRevs, null);
        }

    /**
     * The hardware revision, the device type and the WiFi MAC are stored on the record and trigger
     * a persistent update. The IDs, chassis, battery and board options are runtime-only and
     * trigger a transient one. Null chassis, battery, options and MAC are ignored, but null hwIds
     * does clear the stored IDs.
     */
    public synchronized void setHardwareInfo(
            String hardwareRevision,
            AgentDeviceType agentDeviceType,
            String hwIds,
            String chassisType,
            String batteryId,
            BoardOptions boardOptions,
            List<String> upgradeExtraHwRevs,
            String wifiMacAddress)
        {
        // The type is derived from the hardware revision, with the agent's type as fallback, on
        // every call, so a revision change can change the device type.
        final AuditDeviceType deviceType = AuditDeviceType.fromHwRev(hardwareRevision, agentDeviceType);

        boolean change = false;
        boolean persistentChange = false;
        if (!StringUtil.areEqual(device.getHwRev(), hardwareRevision))
            {
            device.setHwRev(hardwareRevision);
            persistentChange = true;
            change = true;
            }
        if (device.getDeviceType() != deviceType)
            {
            device.safeSetDeviceType(deviceType);
            // Disconnected capabilities follow the new type; live capabilities from the agent are
            // left alone.
            if (this.capabilities instanceof DisconnectedDeviceCapabilities)
                ((DisconnectedDeviceCapabilities)this.capabilities).setDeviceType(deviceType);
            persistentChange = true;
            change = true;
            }
        if (!StringUtil.areEqual(hwIds, this.hwIds))
            {
            this.hwIds = hwIds;
            change = true;
            }
        if (chassisType != null && !StringUtil.areEqual(chassisType, this.chassisType))
            {
            this.chassisType = chassisType;
            change = true;
            }
        if (batteryId != null && !StringUtil.areEqual(batteryId, this.batteryId))
            {
            this.batteryId = batteryId;
            // Charge tracking is told about the new battery so its state matches that battery.
            chargeStatus.setBatteryId(batteryId);
            change = true;
            }
        if (boardOptions != null && !BoardOptions.areEqual(boardOptions, this.boardOptions))
            {
            this.boardOptions = boardOptions;
            change = true;
            }
        if (wifiMacAddress != null && !StringUtil.areEqual(device.getWifiMacAddress(), wifiMacAddress))
            {
            device.setWifiMacAddress(wifiMacAddress);
            persistentChange = true;
            change = true;
            }
        
        // Not a change trigger: always replaced
        this.upgradeExtraHwRevs = upgradeExtraHwRevs;
            
        // A call that only replaces upgradeExtraHwRevs produces no update event.
        if (change)
            deviceUpdated(persistentChange ? DeviceControllerPersister.DeviceChangeType.PERSISTENT : DeviceControllerPersister.DeviceChangeType.TRANSIENT);
        }
    
    public String getIccid() { return device.getIccid(); }
    
    public String getImei1() { return device.getImei1(); }
    
    public String getImei2() { return device.getImei2(); }
    
    public String getESimEid() { return device.getESimEid(); }
    
    /**
     * ICCID and IMEIs are replaced even by null. eSIM info is applied only when given, and a null
     * EID leaves the stored one. SIM status is always replaced. Any change, including the
     * runtime-only eSIM state and SIM status, is reported as persistent.
     */
    public synchronized void setGsmStatus(String iccid, String imei1, String imei2, EsimInfoAdto eSimInfo, ExternalAgentDeviceController.SimStatus simStatus)
        {
        boolean changed = false;
        if (!StringUtil.areEqual(device.getIccid(), iccid))
            {
            device.setIccid(iccid);
            changed = true;
            }
        if (!StringUtil.areEqual(device.getImei1(), imei1))
            {
            device.setImei1(imei1);
            changed = true;
            }
        if (!StringUtil.areEqual(device.getImei2(), imei2))
            {
            device.setImei2(imei2);
            changed = true;
            }
        if (eSimInfo != null)
            {
            if (deviceEsimState != eSimInfo.state)
                {
                deviceEsimState = eSimInfo.state;
                changed = true;
                }
            if (eSimInfo.eid != null && !StringUtil.areEqual(device.getESimEid(), eSimInfo.eid))
                {
                device.setESimEid(eSimInfo.eid);
                changed = true;
                }
            }
        if (deviceSimStatus != simStatus)
            {
            deviceSimStatus = simStatus;
            changed = true;
            }

        if (changed)
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
        }

    /**
     * Clears the runtime external ID without a device update event.
     */
    public synchronized void clearExternalId()
        {
        externalId = null;
        }
    
    /** Updates the firmware information of the device */
    /** As the full form, for devices that report no upgrade software capabilities (PSS2 discovery). */
    public void setFirmwareInfo(String svnUrlTail, String imgUuid, List<AdditionalFirmwareAdto> additionalFirmware)
        {
        // Null capability sets become empty arrays in the full form, so this overload also clears
        // any stored firmware capabilities.
        setFirmwareInfo(svnUrlTail, imgUuid, additionalFirmware, null, null);
        }

    public synchronized void setFirmwareInfo(
            String svnUrlTail,
            String imgUuid,
            List<AdditionalFirmwareAdto> additionalFirmware,
            Set<String> upgradeSwCaps,
            Set<String> upgradeRequiredSwCaps)
        {
        // Three flags decide the outcome. change triggers an update event, persistentChange makes
        // it persistent, and changeAutoUp re-evaluates auto-upgrade. For example, a new image UUID
        // alone re-evaluates without any update event, and new additional firmware alone gives a
        // transient update.
        boolean change = false, persistentChange = false, changeAutoUp = false;
        if (!StringUtil.areEqual(device.getFirmwareVersion(), svnUrlTail))
            {
            device.setFirmwareVersion(svnUrlTail);
            changeAutoUp = true;
            persistentChange = true;
            change = true;
            }
        
        // A null set becomes an empty array, and the arrays are compared element by element in
        // order.
        String[] firmwareCaps = upgradeSwCaps == null ? new String[0] : upgradeSwCaps.toArray(new String[0]);
        if (!Arrays.equals(device.getCapabilities(), firmwareCaps))
            {
            device.setCapabilities(firmwareCaps);
            changeAutoUp = true;
            persistentChange = true;
            change = true;
            }

        String[] upgradeFirmwareCaps = upgradeRequiredSwCaps == null ? new String[0] : upgradeRequiredSwCaps.toArray(new String[0]);
        if (!Arrays.equals(device.getRequiredCapabilities(), upgradeFirmwareCaps))
            {
            device.setRequiredCapabilities(upgradeFirmwareCaps);
            changeAutoUp = true;
            persistentChange = true;
            change = true;
            }

        if (!StringUtil.areEqual(this.imgUuid, imgUuid))
            {
            this.imgUuid = imgUuid;
            changeAutoUp = true;
            // Runtime-only, so this doesn't force persistentChange
            }
        if (!ObjectUtil.areEqual(additionalFirmware, this.additionalFirmware))
            {
            this.additionalFirmware = additionalFirmware;
            change = true;
            }
        
        if (change)
            deviceUpdated(persistentChange ? DeviceControllerPersister.DeviceChangeType.PERSISTENT : DeviceControllerPersister.DeviceChangeType.TRANSIENT);

        // Runs after the update event, so the new firmware data is already recorded when the
        // status is computed.
        if (changeAutoUp)
            evaluateAutoUpgradeStatus(false);
        }
    
    public List<AdditionalFirmwareAdto> getAdditionalFirmware() { return additionalFirmware; }
     
    /**
     * Options are compared by identity. Clearing them copies the old options' chassis type into
     * chassisType, so getChassisType keeps returning it.
     */
    public synchronized void setBoardOptions(BoardOptions boardOptions)
        {
        if (this.boardOptions != boardOptions)
            {
            // Keep the chassis type from the previous options when they are cleared
            if (boardOptions == null && this.boardOptions != null)
                chassisType = this.boardOptions.getChassisType();
            this.boardOptions = boardOptions;
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
            }
        }
    
    /**
     * Keeps the first entry as the storage info and appends one CSV line, keyed by serial number,
     * for each SdCardId. A null or empty list, or no CSV file, changes nothing. A write failure is
     * logged and the update still fires. getDevice here may create the database record for a
     * transient device.
     */
    public void setStorageInfo(List<? extends StorageInfo> info)
        {
        if (info != null && !info.isEmpty() && sdCardCsvFile != null)
            {
            this.storageInfo = info.get(0);
            
            // Serialise appends to the shared SD card CSV file
            synchronized(getClass())
                {
                try(PrintWriter writer = IoUtil.utf8PrintWriter(sdCardCsvFile, true))
                    {
                    for (StorageInfo id : info)
                        {
                        if (id instanceof SdCardId)
                            writer.println(((SdCardId)id).toCsv(getDevice().getSerialNumber()));
                        }
                    }
                catch(Throwable t)
                    {
                    log.error(t, "Failed to record SD card IDS ");
                    }
                }
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
            }
        }
    
    /*  ---------------------------------------------------------
    *      System lifecycle
    *  ---------------------------------------------------------*/

    public boolean isInDatabase() { return !device.isTransient(); }
    
    /** Returns the database device, forcing creation of the db record if the device is still transient.
     * <p>
     * Thread-safety: the Device object is a normal Hibernate mapping object - and so
     * should only be used one hibernate session at a time without additional guarding.
     */
    public Device getDevice()
        {
        // Any caller of this getter forces the database record to exist; isInDatabase checks this
        // without creating it.
        if (device.isTransient())
            forceDbDeviceRecordCreation();
        return device;
        }

    /**
     * Notes stored on the record.
     */
    public String getNotes() { return device.getNotes(); }

    /**
     * Stamps the change time and pushes the notes to the replicating site. Null notes are sent as
     * "" because a null notes argument means "leave unchanged" to the push, and
     * handleCvmPushedStateUpdate maps "" back to null.
     */
    public synchronized void setNotes(String notes)
        {
        if (!StringUtil.areEqual(notes, device.getNotes()))
            {
            device.setNotes(notes);
            device.setNotesChangedTime(new Date());
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            pushDeviceStateToDataSourceSite(
                    null,
                    false,
                    notes == null ? "" : getNotes(),
                    device.getNotesChangedTime(),
                    null,
                    null,
                    null,
                    null);
            }
        }
    
    public boolean isMaintenanceRequired()
        {
        // The record decides using the error codes that the init settings list as requiring
        // maintenance.
        return device.isMaintenanceRequired(logic.getInitSettings().getDeviceSelfTestMaintenanceRequiredErrorCodes());
        }
    
    /**
     * Reads the record flag.
     */
    public boolean isServiceRequired()
        {
        return device.isServiceRequired();
        }
    
    /**
     * Acts only on a change. It audits when a session is given, then in one batch records the flag
     * and time, remembers the effective operator when setting (and clears it when clearing),
     * clears user affinity and tells the agent. The new state is pushed to the site after the
     * batch closes.
     */
    public synchronized void setServiceRequired(boolean serviceRequired, AuditSession auditSession)
        {
        if (serviceRequired != device.isServiceRequired())
            {
            if (auditSession != null)
                {
                final AuditTemplateType templateType = 
                    serviceRequired 
                    ? AuditTemplateType.DEVICE_SERVICE_REQUIRED_SET 
                    : AuditTemplateType.DEVICE_SERVICE_REQUIRED_CLEARED;
                logic.auditLogic().logAudit(
                        new AuditEntryBuilder()
                            .withAuditSession(auditSession)
                            .withSafeAffectedDevice(getDevice())
                            .withLocation(currentLocation),
                        templateType
                        );
                }
            
            // The batch groups the record write and the nested setters' updates into one persist
            // when it closes.
            try (DeviceUpdateBatch batch = startUpdateBatch())
                {
                device.setServiceRequired(serviceRequired);
                device.setServiceRequiredStatusChangedTime(DateUtil.getNow());
                // Lets resolveOperator still name the operator of an unassigned device that needs
                // service.
                setLastAssignedOperator(serviceRequired ? getEffectiveOperator() : null);
                // clears user affinity so device can be picked up immediately
                clearUserAffinity("service required");
                requestSetServiceRequired();
                deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
                }
            
            // The timestamp sent is the one just stored, so the site can compare it with its own
            // in handleSiteDeviceStateMetadata.
            pushDeviceStateToDataSourceSite(
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    isServiceRequired(),
                    device.getServiceRequiredStatusChangedTime());
            }
        }

    /**
     * Static IP configuration stored on the record.
     */
    public StaticIpAddressConfig getStaticIpAddressConfig()
        {
        return device.getStaticIpAddressConfig();
        }
    
    /**
     * Persists only when the configuration differs.
     */
    public synchronized void setStaticIpAddressConfig(StaticIpAddressConfig config)
        {
        if (!ObjectUtil.areEqual(config, device.getStaticIpAddressConfig()))
            {
            device.setStaticIpAddressConfig(config);
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }

    /**
     * True only when the status maps to Unassigned.
     */
    public boolean isAssignableAtSite()
        {
        DeviceStatus deviceStatus = getStatus();
        if (deviceStatus != null)
            {
            DeviceStatus.SimpleWebStatus simpleWebStatus = deviceStatus.getSimpleWebStatus();
            return simpleWebStatus == DeviceStatus.SimpleWebStatus.Unassigned;
            }

        return false;
        }

    /**
     * Needs a connected agent; unlike isAssignable, an allocated device can still qualify.
     */
    public boolean isAssignableIgnoringAllocation(PssUserOrGroup forOperator) {
        //if device has no controller it is not connected
        ExternalAgentDeviceController agentController = this.eaController;
        if(agentController != null ) {
            return agentController.isAssignable(forOperator);
        }
        return false;
    }

    /**
     * Same agent check as isAssignableIgnoringAllocation, but any allocated state gives false.
     */
    public boolean isAssignable(PssUserOrGroup forOperator) {
        //if device has no controller it is not connected
        ExternalAgentDeviceController agentController = this.eaController;
        boolean assignable = agentController != null && agentController.isAssignable(forOperator);
        return assignable && !isAllocated();
    }

    /**
     * Vehicles are never returnable, and a disconnected device is not either.
     */
    public boolean isReturnable()
        {
        ExternalAgentDeviceController agentController = this.eaController;
        return !isVehicle() && agentController != null && agentController.isReturnable();
        }
    
    /**
     * Based on the location, which is set by both local connections and connected site data.
     */
    public boolean isConnected() { return currentLocation != null; }
    public boolean isDocked() { return docked; }
    /**
     * Reads the field once so the null check and the type check see the same location.
     */
    public boolean isConnectedOverWifi()
        {
        AuditLocation currentLocationCopy = currentLocation;
        return currentLocationCopy != null 
                && currentLocationCopy.getType() == AuditLocationType.WiFi;
        }
    
    /**
     * True for the placeholder DID used by bootstrapping devices.
     */
    public boolean isBootstrapDevice() { return BOOTSTRAP_DID.equals(getDid()); }
    
    /** Returns true if the device's current status allows it to be deleted (and it isn't pre-assigned). */
    public boolean isDeletable()
        {
        // Only New, InUse, Unknown and EsimProvisioning statuses can be deleted, and only when not
        // pre-assigned; every other status blocks deletion.
        switch(status.getSimpleWebStatus())
            {
            case New:
            case InUse:
            case Unknown:
            case EsimProvisioning:
                return !isPreAssigned();
            default:    // all other values are "not deletable"
                return false;
            }
        }
    
    /** This retrieves the status from the agent controller. */
    public boolean isRecording()
        {
        // A disconnected agent, or one reporting null, counts as not recording.
        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null) 
            {
            Boolean recording = eaController.isRecording();
            if (recording != null)
                return recording;
            }
        return false;
        }
    
    /**
     * Not synchronized, and not reported as a device update; only the attached agent is told when
     * the flag flips.
     */
    public void setStreaming(boolean streaming)
        {
        if (this.streaming != streaming)
            {
            this.streaming = streaming;
            if (eaController != null)
                eaController.streamingStateChanged();
            }
        }
    
    /** True if the device is currently streaming its camera feed to a viewer. */
    public boolean isStreaming() { return streaming; }
    
    /**
     * Any availability other than NONE counts, including a mock value.
     */
    public boolean hasStreamAvailable()
        {
        return getStreamAvailability() != DeviceStreamAvailability.NONE;
        }

    /**
     * Only WebSocket availability allows live streaming here.
     */
    public boolean canLiveStream()
        {
        return getStreamAvailability() == DeviceStreamAvailability.WS;
        }

    /** The time since which a stream has been available, or null if none is available. */
    public Instant getStreamingSince() { return streamingSince; }

    /** Determines the way(s) in which a video stream can currently be requested from the device.
     * Also tracks the time since which a stream has been available.
     */ 
    public DeviceStreamAvailability getStreamAvailability()
        {
        // A mock value short-circuits everything. No agent or a locked agent gives NONE and resets
        // streamingSince. When both transports are available, WebRTC is chosen if CC Aware is
        // licensed and enabled or VMEX streaming is not allowed, otherwise WebSocket. For example,
        // both available, CC Aware off and VMEX allowed gives WS.
        if (mockStreamAvailability != null)
            return mockStreamAvailability;
        
        ExternalAgentDeviceController eaController = this.eaController;
        if (   eaController == null 
            || eaController.isLocked() )
            {
            streamingSince = null;
            return DeviceStreamAvailability.NONE; 
            }
        boolean wsStreamAvailability = eaController.isWsStreamAvailability();
        boolean webRtcStreamAvailability = eaController.isWebRtcStreamAvailability();
        if (wsStreamAvailability || webRtcStreamAvailability)
            {
            // Only the start of a run of availability is recorded; later calls keep the first
            // time.
            if (streamingSince == null)
                streamingSince = Instant.now();
            // When both are available, WebSockets is only used for VMEX streaming without CC Aware
            if (wsStreamAvailability)
                {
               if(webRtcStreamAvailability) 
                   {
                   boolean awareReady = PssOptionalFeature.hasCCAware() && CCAwareConfig.isEnabled(logic.getSettings().getCcAwareConfig());
                   boolean vmexReady = logic.getInitSettings().getAllowM500StreamingToVmex();
                   return awareReady || !vmexReady ? DeviceStreamAvailability.WEBRTC : DeviceStreamAvailability.WS;
                   } 
               else 
                   {
                    return DeviceStreamAvailability.WS;
                   }
                }
            else
                {
               return DeviceStreamAvailability.WEBRTC;
                }    
            }   
        else
            {
            streamingSince = null;
            return DeviceStreamAvailability.NONE;    
            }
        }
    
    /**
     * Returns the agent itself, or null when none is attached.
     */
    public AlbenexStreamInitiator getAlbenexStreamInitiator()
        {
        return eaController;
        }
    
    /**
     * Null unless an agent is attached and reports WebRTC availability.
     */
    public WebRtcStreamInitiator getWebRtcStreamInitiator()
        {
        ExternalAgentDeviceController controller = eaController;
        if (controller != null && controller.isWebRtcStreamAvailability())
            return controller.getWebRtcStreamInitiator();
        return null;
        } 

    /** Returns the current escalation state reported by the connected agent. */
    public boolean isEscalated()
        {
        // False when disconnected.
        ExternalAgentDeviceController ec = this.eaController;
        return ec != null && ec.isEscalated();
        }
    
    /**
     * Depends entirely on the attached agent; false when disconnected.
     */
    public boolean isFactoryResettable()
        {
        ExternalAgentDeviceController eaController = this.eaController;
        return eaController != null && eaController.isFactoryResettable();
        }
    
    public boolean isUpgradable()
        {
        ExternalAgentDeviceController eaController = this.eaController;
        return eaController != null && eaController.isUpgradable();
        }
    
    public boolean isRestartable()
        {
        ExternalAgentDeviceController eaController = this.eaController;
        return eaController != null && eaController.isRestartable();
        }
    
    /**
     * Silently ignored for a disconnected device.
     */
    public void prioritiseDownload(DownloadImpl download)
        {
        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null)
            eaController.prioritiseDownload(download);
        }
    
    /**
     * Silently ignored for a disconnected device.
     */
    public void cancelDownload(DownloadImpl download, AuditSession auditSession)
        {
        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null)
            eaController.cancelDownload(download, auditSession);
        }

    public void retryDownloads(AuditSession auditSession)
        {
        // The audit entry is written even if the device is disconnected and the retry request is
        // dropped.
        if (auditSession != null)
            {
            logic.auditLogic().logAudit(
                    new AuditEntryBuilder()
                        .withAuditSession(auditSession)
                        .withAffectedDevice(getDevice())
                        .withLocation(currentLocation),
                    AuditTemplateType.DEVICE_RETRY_DOWNLOADS);
            }

        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null)
            eaController.retryDownloads();
        }
    
    /**
     * The audit is written first, then the request goes to the agent if one is attached.
     */
    public void abandonFailedDownloads(AuditSession audit)
        {
        if (audit != null)
            {
            logic.auditLogic().logAudit(
                    AuditEntryBuilder.create(audit)
                        .withSafeAffectedDevice(getDevice())
                        .withLocation(currentLocation), 
                    AuditTemplateType.DEVICE_ABANDON_DOWNLOADS
                    );
            }

        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null)
            eaController.abandonFailedDownloads();
        }
        
    /**
     * Passes the audit session to the agent, which handles any auditing; nothing happens when
     * disconnected.
     */
    public void cancelDownloads(AuditSession audit)
        {
        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null)
            eaController.cancelDownloads(audit);
        }
    
    /**
     * Disconnected devices only get a log line; the key is not queued.
     */
    public void requestSetShareableKey(Key key)
        {
        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null)
            eaController.requestSetShareableKey(key);
        else
            log.info("requestSetShareableKey ignored for disconnected device");
        }

    /** Requests that the device returns to base. Ignored unless the device is connected and docked. */
    public void requestReturnToBase(boolean touchAssignAutoReturn, boolean unassign, boolean unallocate, Runnable onComplete)
        {
        // Any pending touch assign is first completed as a failure, which cancels its timer and
        // clears user affinity. An auto-return records the rejection time. Devices that fetch
        // their config are reset to unassigned locally even if the request never reaches the
        // device. The request itself is sent only to a docked agent.
        touchAssignComplete(false);
        if (touchAssignAutoReturn)
            setLastRfidUserRejectionTime(System.currentTimeMillis());
        if (capabilities.willFetchConfig())
            {
            updateAssignmentConfiguration(DeviceAssignmentState.UNASSIGNED, null, null, null);
            }
        
        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null && eaController.isDocked())
            eaController.requestReturnToBase(touchAssignAutoReturn, unassign, unallocate, onComplete);
        else
            log.info("requestReturnToBase ignored for disconnected device or device connected, but not docked");
        }
    
    /** Should be called when the service required state of the device has changed */
    private void requestSetServiceRequired()
        {
        // Only a connected agent is told; a disconnected device picks up the flag later from the
        // record.
        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null)
            eaController.serviceRequiredChanged();
        }
    
    /** Starts a touch assign, returning the device to base if the badge is not collected in time */
    public synchronized void touchAssignInitiated(TouchAssignInitiator<DeviceController> touchAssignInitiator)
        {
        // Any earlier timer is cancelled so only one auto-return is pending. When the badge
        // timeout passes, the device is returned to base and unassigned. If the device is not
        // connected, the touch assign fails at once, which cancels the new timer.
        if (touchAssignTimerTask != null)
            touchAssignTimerTask.cancel();
        touchAssignTimerTask = new TimerTask()
            {
            @Override
            public void run()
                {
                DeviceController.this.requestReturnToBase(true, true, false, () -> {});
                }
            };
        this.touchAssignInitiator = touchAssignInitiator;
        logic.getSystemEventTimer().schedule(touchAssignTimerTask, touchAssignInitiator.getCollectBadgeTimeoutMs());
        if (!isConnected())
            touchAssignComplete(false);
        }
    
    /** Restarts the badge collection timeout of a pending touch assign */
    public synchronized void extendTouchAssignTime()
        {
        // Restarts the full timeout from now, e.g. 30 seconds more for a 30-second timeout.
        // Nothing happens when no touch assign is pending.
        if (touchAssignTimerTask != null && touchAssignInitiator != null)
            {
            touchAssignTimerTask.cancel();
            touchAssignTimerTask = new TimerTask()
                {
                @Override
                public void run()
                    {
                    DeviceController.this.requestReturnToBase(true, true, false, () -> {});
                    }
                };
            logic.getSystemEventTimer().schedule(touchAssignTimerTask, touchAssignInitiator.getCollectBadgeTimeoutMs());
            }
        }
    
    public void auditTouchAssignAutoReturn()
        {
        // Always uses the system session; nothing is sent to the device.
        logic.auditLogic().logAudit(
                AuditEntryBuilder.createWithSystemSession()
                    .withSafeAffectedDevice(device)
                    .withLocation(currentLocation),
                AuditTemplateType.DEVICE_RETURNED_AUTO);
        }
    
    public void requestFactoryReset(boolean eSimDeletionRequired, AuditSession auditSession)
        {
        // Audits first, forwards to the agent if one is attached, and clears user affinity in
        // every case.
        getLogic().auditLogic().logAudit(
                new AuditEntryBuilder()
                    .withAuditSession(auditSession)
                    .withSafeAffectedDevice(getDevice())
                    .withLocation(currentLocation),
                AuditTemplateType.DEVICE_RESET,
                getDid()
                );

        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null)
            eaController.factoryResetRequested(eSimDeletionRequired);
        else
            log.info("requestFactoryReset ignored for disconnected device");
        clearUserAffinity("factory reset requested");
        }
    
    /** @param img the image to upgrade the device to
     * @param requested called once the upgrade has been requested (or immediately if the device is disconnected)
     * @throws DeviceUpgradeError.DeviceUpgradeException if the image is not an allowed upgrade for the device */
    public void requestFirmwareUpgrade(DeviceImageFile img, boolean forceImmediateUpgrade, Runnable requested, AuditSession auditSession) throws DeviceUpgradeError.DeviceUpgradeException 
        {
        // The compatibility check runs before any agent call, so an incompatible image throws even
        // for a disconnected device. DOWNGRADE_INCOMPATIBLE and UPGRADE_INCOMPATIBLE map to their
        // own errors, and any other non-allowed result maps to DeviceIncompatibleImage. A
        // disconnected device still runs the callback.
        DeviceUpgradeAllowedStatus allowedUpgrade = DeviceImageLogic.isAllowedUpgrade(
                device.getDeviceType(), 
                device.getFirmwareVersion(), 
                img.getBareSoftwareVersion(),
                Set.of(device.getCapabilities()),
                Set.of(device.getRequiredCapabilities()),
                img.getCapabilities(),
                img.getRequiredCapabilities(),
                logic.getInitSettings().getFirmwareUpgradeCompatibilityCheckEnabled());

        if (allowedUpgrade != DeviceUpgradeAllowedStatus.ALLOWED) 
            {
            switch(allowedUpgrade)
                {
                case DOWNGRADE_INCOMPATIBLE:
                    throw new DeviceUpgradeError.DeviceUpgradeException(DeviceUpgradeError.DeviceDowngradeNotAllowed);
                case UPGRADE_INCOMPATIBLE:
                    throw new DeviceUpgradeError.DeviceUpgradeException(DeviceUpgradeError.DeviceUpgradeNotAllowed);
                default:
                    throw new DeviceUpgradeError.DeviceUpgradeException(DeviceUpgradeError.DeviceIncompatibleImage);
                }
            }
        
        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null)
            {
            eaController.requestFirmwareUpgrade(img, forceImmediateUpgrade, requested, auditSession);
            }
        else
            {
            log.info("requestFirmwareUpgrade ignored for disconnected device");
            requested.run();
            }
        }
        
    /**
     * Maintenance restarts are audited under the system session and ignore the given session; API
     * restarts use the caller's session. The audit happens whether or not the device is connected.
     */
    public void requestRestart(AuditSession auditSession, DeviceRestartReason reason)
        {
        if (reason == DeviceRestartReason.MAINTENANCE)
            {
            getLogic().auditLogic().logAudit(
                    AuditEntryBuilder
                        .createWithSystemSession()
                        .withSafeAffectedDevice(getDevice())
                        .withLocation(currentLocation), 
                    AuditTemplateType.DEVICE_MAINTENANCE,
                    getDid()
                    );
            }
        else
            {
            getLogic().auditLogic().logAudit(
                    AuditEntryBuilder.create(auditSession)
                    .withLocation(currentLocation)
                    .withSafeAffectedDevice(getDevice()), 
                    AuditTemplateType.DEVICE_RESTART,
                    getDid()
                    );
            }

        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null)
            eaController.restartRequested();
        else
            log.info("requestRestart ignored for disconnected device");
        }

    /**
     * Passes the audit session to the agent; only logged when disconnected.
     */
    public void remoteControlToggleRecording(boolean record, AuditSession auditSession)
        {
        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null)
            eaController.remoteControlToggleRecording(record, auditSession);
        else
            log.info("Ignored %s.remoteControlToggleRecording(%s) - device not connected", device, record);
        }

    /**
     * Sends the options to the agent only; this controller's stored board options are not changed
     * here.
     */
    public void boardOptionsConfigure(BoardOptions boardOptions)
        {
        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null)
            {
            eaController.boardOptionsConfigure(boardOptions);
            }
        else
            {
            log.info("boardOptionsConfigure ignored for disconnected device");
            }
        }
    
    /** Called when a touch assign has completed, successfully or not */
    private synchronized void touchAssignComplete(boolean success)
        {
        // Cancels the timer, then notifies the initiator once: badge removed on success, or badge
        // returned plus affinity cleared on failure. Clearing the initiator makes later calls do
        // nothing more than the cancel.
        if (touchAssignTimerTask != null)
            {
            touchAssignTimerTask.cancel();
            touchAssignTimerTask = null;
            }
        if (this.touchAssignInitiator != null)
            {
            if (success)
                touchAssignInitiator.notifyBadgeRemoved(this);
            else
                {
                touchAssignInitiator.notifyBadgeReturned(this);
                clearUserAffinity("returned from touch assign");
                }
            this.touchAssignInitiator = null;
            }
        }
   
    /**
     * Last SIM status reported in setGsmStatus.
     */
    public ExternalAgentDeviceController.SimStatus getSimStatus()
        {
        return deviceSimStatus;
        }
    
    /**
     * Short ID from the record; a transient device without one got its serial number in the
     * constructor.
     */
    public String getShortId() { return device.getShortId(); }
    
    /**
     * Persists only on a change and does not tell the device; changeShortId does both.
     */
    public synchronized  void setShortIdInDatabase(final String shortId)
        {
        if (!StringUtil.areEqual(shortId, device.getShortId()))
            {
            device.setShortId(shortId);
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }    
    
    /**
     * Builds a pending assignment and hands it to the agent. An ALLOCATE action carries the
     * operator and state but no profiles; other actions carry everything. With no agent, the
     * assignment is released at once. The elapsed time is recorded under "device.assign".
     */
    void assignDevice(
            PssUserOrGroup operator,
            DeviceAssignmentState newAssignmentState,
            final DeviceProfile deviceProfile,
            boolean defaultDeviceProfile,
            boolean acquireOperatorPairingMutex,
            WifiProfile wifiProfile,
            boolean defaultWifiProfile,
            AssignDeviceIntent assignDeviceIntent,
            DeviceAssignmentAction assignmentAction
            )
        {
        assert deviceProfile != null;

        try (TimerRecorder recorder =  metricsRecorder.createTimerRecorder("device.assign"))
            {
            // Devices with wifi always get a profile (disabled if none given); others never do
            if (capabilities.hasWifi())
                {
                // WiFi-capable devices always get a profile, a disabling one when none was given,
                // while non-WiFi devices always get null.
                if (wifiProfile == null)
                    wifiProfile = WifiProfile.createDisable();
                }
            else
                wifiProfile = null;
    
            PendingOperatorAssignment pendingAssignment = null;
            if (assignmentAction == DeviceAssignmentAction.ALLOCATE)
                {
                pendingAssignment = new PendingOperatorAssignment(
                    operator,
                    null, // No profiles for allocations
                    false,
                    false,
                    null,
                    false,
                    newAssignmentState,
                    false,
                    assignDeviceIntent,
                    assignmentAction);
                }
            else
                {
                pendingAssignment = new PendingOperatorAssignment(
                    operator,
                    deviceProfile,
                    defaultDeviceProfile,
                    acquireOperatorPairingMutex,
                    wifiProfile,
                    defaultWifiProfile,
                    newAssignmentState,
                    false,
                    assignDeviceIntent,
                    assignmentAction);
                }
            
            ExternalAgentDeviceController eaController = this.eaController;
            if (eaController != null)
                eaController.assignDeviceRequested(pendingAssignment);
            else
                {
                // Force the cancel
                log.info("Ignore assignDevice - device disconnected");
                // Releasing it gives up whatever the pending assignment holds, such as its licence
                // intent.
                pendingAssignment.release();
                }
            }
        }
    
    /**
     * The database is updated before the agent is told, and the agent receives the short ID read
     * back from the record.
     */
    public void changeShortId(final String shortId)
        {
        if (!StringUtil.areEqual(device.getShortId(), shortId))
            {
            final ExternalAgentDeviceController eaController = this.eaController;

            // Note order is important here: the device controller is updated
            // before the EAController is told
            setShortIdInDatabase(shortId);
            if (eaController != null)
                eaController.requestSetShortId(device.getShortId());
            }
        }
    
    /**
     * Delegates to the status object, which reports its own change.
     */
    public void setDownloadStatus(DownloadStatus downloadStatus)
        {
        getStatus().setDownloadStatus(downloadStatus);
        }

    
    /**
     * True while a download-failure warning is registered.
     */
    public boolean hasCannotDownloadWarning()
        {
        return cannotDownloadWarning != null;
        }

    /**
     * The first warning is registered with the logic. Later calls only switch the existing
     * warning's metadata-only flag; the new warning object is not kept.
     */
    public synchronized void addCannotDownloadWarning(DeviceDownloadFailWarning warning)
        {
        if (cannotDownloadWarning == null)
            {
            this.cannotDownloadWarning = warning;
            getLogic().addWarning(warning);
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
            }
        else
            {
            updateCannotDownloadWarning(warning.isMetadataOnly());
            }
        }
    
    /**
     * The warning is removed, changed and registered again, so the logic sees the new flag.
     * Nothing happens when the flag already matches or no warning exists.
     */
    public synchronized void updateCannotDownloadWarning(boolean metadataOnly)
        {
        if (   cannotDownloadWarning != null 
            && cannotDownloadWarning.isMetadataOnly() != metadataOnly)
            {
            getLogic().clearWarning(cannotDownloadWarning);
            cannotDownloadWarning.setMetadataOnly(metadataOnly);
            getLogic().addWarning(cannotDownloadWarning);
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
            }
        }
         
    /**
     * Unregisters the warning once; further calls do nothing.
     */
    public synchronized void clearCannotDownloadWarning()
        {
        if (cannotDownloadWarning != null)
            {
            getLogic().clearWarning(cannotDownloadWarning);
            cannotDownloadWarning = null;
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
            }
        }
    
    /**
     * The only issue currently considered is the download-failure warning.
     */
    public boolean hasIssue()
        {
        return hasCannotDownloadWarning();
        }
    
    public DeviceDownloadFailWarning getIssue()
        {
        return cannotDownloadWarning;
        }
    
    /** Returns the device status control lock from the connected agent, or null if disconnected */
    public DeviceStatusControlLock getDeviceStatusControlLock()
        {
        // Null when no agent is attached.
        ExternalAgentDeviceController eaController = this.eaController;
        DeviceStatusControlLock lock = null;

        if (eaController != null)
            {
            lock = eaController.getDeviceStatusControlLock();
            }
        return lock;
        }
    
   
    
    @Override
    public String toString()
        {
        // Uses the record's own string form.
        return device.toString();
        }
   
    @Override
    public int hashCode()
        {
        // Hashes the DID, consistent with equals.
        return getDid().hashCode();
        }
    
    @Override
    public boolean equals(Object o)
        {
        // Two controllers are equal when their DIDs match, whatever else differs.
        return o == this 
                || (   o instanceof DeviceController
                    && getDid().equals(
                            ((DeviceController)o).getDid()));
        }
    
    @Override
    public int compareTo(DeviceController o)
        {
        // Natural order is the string order of DIDs.
        return getDid().compareTo(o.getDid());
        }

  /*  ---------------------------------------------------------
   *      Connection info (transient state, not in db)
   *  ---------------------------------------------------------*/
    
    
    @Override
    public void deviceStatusChanged()
        {
        // Called by DeviceStatus and by charge tracking. For a site-replicated device,
        // statusIsConnected is set from site data instead, so status presence does not override
        // it.
        if (acceptedDeviceInfoFrom == null)
            statusIsConnected = status.isDevicePresent();
        // any status change updates the simplified WebStatus, and so can impact users' views
        deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
        }

    /** Marks a pending status change and passes the change to the persister. */
    private void deviceUpdated(DeviceControllerPersister.DeviceChangeType changeType)
        {
        // Runs under the monitor so that the pending flag and the persister change are recorded
        // together. Outside an update batch the persister applies the change at once; inside one,
        // the batch decides when.
        synchronized(this)
            {
            pendingStatusChange = true;
            persister.deviceChanged(changeType);
            persister.applyDeviceUpdatesIfNotInBatch();
            }
        }
    
    /**
     * Returns a batch for try-with-resources; nested deviceUpdated calls inside it are grouped
     * until it closes.
     */
    public DeviceUpdateBatch startUpdateBatch()
        {
        return persister.startUpdateBatch(false);
        }
    
    /** Starts an update batch whose changes are persisted synchronously. */
    public DeviceUpdateBatch startSynchronousPersistUpdateBatch()
        {
        // Like startUpdateBatch, but the persister is asked to persist synchronously.
        return persister.startUpdateBatch(true);
        }
    
    /** Fires the device updated listener event if a status change is pending. */
    void fireDeviceUpdatedIfRequired()
        {
        // Fires at most one event for any number of changes since the last call, then clears the
        // flag.
        if (pendingStatusChange)
            {
            listenerSet.deviceUpdated(this);
            pendingStatusChange = false;
            }
        }
    
    /** True if there are any persistent device changes to save */
    public boolean isPersistRequired()
        {
        // Asks the persister whether persistent changes are pending.
        return persister.isPersistRequired();
        }
    
    /** Writes changes to the local state back to the db. */
    public void persistDeviceChangesIfAny()
        {
        // Delegates to the persister.
        persister.persistDeviceChangesIfAny();
        }
    
    public void persistDeferredDeviceChangesIfAny()
        {
        // Delegates to the persister for changes queued as deferred, such as new geofixes.
        persister.persistDeferredDeviceChangesIfAny();
        }

    /** Ensures that the device record is created in the db */
    public void forceDbDeviceRecordCreation()
        {
        // Delegates to the persister; getDevice calls this for transient devices.
        persister.forceDbDeviceRecordCreation();
        }
   
    public boolean isRemote()
        {
        // Uses the last stored location, so a disconnected device last seen at another basestation
        // still counts as remote.
        AuditLocation l = device.getLocation();
        return l != null && !ObjectUtil.areEqual(l.getBasestation().getId(), Basestation.LOCAL.getId());
        }
    
    public VdsSiteController getRemoteSiteController()
        {
        // Reads the session once; null when no site is replicating this device.
        VdsClientSession s = acceptedDeviceInfoFrom;
        if (s != null)
            return s.getSite();
        return null;
        }
    
    /** Checks whether the device is available for touch assign by the operator.
     * @param operatorCanTouchAssignFreeDevices true to account unassigned devices as usable when considering operator's capabilities (or false)
     * @param operatorCanFindAllocatedDevices true to account allocated devices as usable when considering operator's capabilities (or false)
     */
    public boolean isAvailableForTouchAssign(
            PssUserOrGroup forOperator,
            boolean operatorCanTouchAssignFreeDevices,
            boolean operatorCanFindAllocatedDevices)
        {
        // Needs touch assign enabled and no pending touch-assign timer. UNASSIGNED needs the
        // free-device permission. ALLOCATED needs the allocated permission and this operator.
        // SINGLE_MANUAL needs unassigned recording enabled, and every other state fails. Affinity
        // or allocation lets the session be interrupted. For example, an ALLOCATED device for this
        // operator in a ReadyForUse session with recording disabled qualifies unless it is
        // upgrading.
        if (   getTouchAssignEnabled() 
            && touchAssignTimerTask == null)
            {
            boolean operatorHasAffinity = forOperator != null 
                    && ObjectUtil.areEqual(forOperator, getUserAffinity());
            boolean isAllocated = false;

            // Each case either returns false or breaks out to the session check below.
            switch (device.getAssignmentState())
                {
                  case UNASSIGNED: 
                    if (!operatorCanTouchAssignFreeDevices)
                        return false;
                    break;
                 case ALLOCATED:
                    if (operatorCanFindAllocatedDevices && 
                            ObjectUtil.areEqual(device.getAssignedOperator(), forOperator))
                        isAllocated = true;
                    else
                        return false;
                    break;
                  // With unassigned recording disabled this case falls through to default and
                  // returns false.
                  case SINGLE_MANUAL: // falls into the default case
                    if (logic.getSettings().get().isUnassignedRecordingEnabled())
                        break;
                default:
                    return false;
                 }
    
            return isSessionStatusReadyForAssignment(status.getSessionStatus(), 
                    (operatorHasAffinity || isAllocated),
                    logic.getSettings().get().isUnassignedRecordingEnabled());
            }
        else
            return false;
        }
    
    /** Checks for a session status indicating that a device is waiting for assignment, or that we can
     * interrupt a current session.
     * @param canInterrupt true if caller can interrupt the current state (or false)
     */
    public static boolean isSessionStatusReadyForAssignment(DeviceStatus.Session sessionStatus, boolean canInterrupt, boolean isUnassignedRecordingEnabled)
        {
        // Four statuses are always ready. ReadyForUse is ready when unassigned recording is
        // enabled. Any other status is ready only if it may be interrupted and is not upgrading.
        // For example, ReadyForUse with recording disabled, canInterrupt true and no upgrade gives
        // true.
        if (sessionStatus == null) return false;
        
        switch(sessionStatus)  // NOSONAR
            {
            case AwaitingOperatorAssignment:
            case AllocatedUnassigned:
            case RoamingOffloadOnlyIncompatible:
            case RoamingOffloadOnlyIsolated:
                return true;
            case ReadyForUse:
                // With recording disabled, ReadyForUse falls through to the interrupt check.
                if (isUnassignedRecordingEnabled) {
                    return true;
                }
            default: // fall out
                break; 
            }

        return canInterrupt && !sessionStatus.isUpgrading();
        }
    
    public boolean isUnallocatedAvailableForTouchAssignNow()
        {
        // No operator, so affinity never applies; only free devices in a ready session qualify.
        return isAvailableForTouchAssign(null, true, false);
        }
    
    /** Completes a touch assign successfully and resets the capabilities to disconnected ones */
    public void notifyBadgeRemoved()
        {
        // Capabilities are reset by a direct field write, so no device update is fired for that
        // part.
        touchAssignComplete(true);
        this.capabilities = new DisconnectedDeviceCapabilities(getAuditDeviceType());
        }

    /**
     * Any existing agent is detached first, which also completes a pending touch assign
     * successfully and resets capabilities. Passing null just detaches.
     */
    public void attachExternalAgentController(ExternalAgentDeviceController controller) 
        { 
        if (this.eaController != null)
            detachExternalAgentController();
        this.eaController = controller;
        if (controller != null)
            controller.attachController(this);
        }
    
    /** Detaches any external agent controller from this device. */
    void detachExternalAgentController()
        {
        // The agent is told to detach before the field is cleared; notifyBadgeRemoved runs even
        // when no agent was attached.
        if (eaController != null)
            {
            eaController.detachController();
            eaController = null;
            }
        notifyBadgeRemoved();
        }

    /**
     * a site has sent updated metadata which contains state for a device
     * we *may* need to copy interesting items over to the local state 
     * if the update is more recent than our local info
     * @param importCache if non-null, the caller already has an open import. If null, an import must be opened.
     */
    public synchronized void handleSiteDeviceStateMetadata(
            DeviceStateMetadata dsm,
            VdsClientSession session,
            MetadataImportCache importCache
            )
        {
        // The replication utility returns a bitmask: 0x01 accept site info, 0x02 reject it, 0x04
        // mark elsewhere at the old site, 0x08 copy the site's deletion, 0x10 push the local
        // deletion. For example, 0x09 accepts the site info and copies its deletion.
        int repl =
                EstateReplicationUtil.computeIfSiteDataValid(
                        acceptedDeviceInfoFrom,
                        device.getDeleted(),
                        device.getLocation(),
                        device.getConnectedState().isConnected(),
                        device.getLastSeenTime(),
                        device.getDeletedTime(),
                        session,
                        dsm.deleted,
                        dsm.connected,
                        dsm.lastSeen
                        );

        // Decides whether the site's vehicle config is accepted; NOT_VEHICLE means none applies.
        EstateReplicationUtil.VehicleConfigUpdateState acceptVehicleConfig = EstateReplicationUtil.acceptSiteVehicleConfig(logic.getSettings(), dsm, device);
        boolean useVehicleConfig = acceptVehicleConfig != EstateReplicationUtil.VehicleConfigUpdateState.NOT_VEHICLE; 
        
        boolean acceptSiteDeviceInfo = (repl & 0x01) != 0;
        boolean rejectSiteDeviceInfo = (repl & 0x02) != 0;
        boolean elsewhereDeviceAtOldSite = (repl & 0x04) != 0;
        boolean copySiteDeletion = (repl & 0x08) != 0;
        // Vehicles never get the local deletion pushed back to the site.
        boolean pushDeletionToSite = (repl & 0x10) != 0 && !useVehicleConfig;
        if (log.doTrace())
            log.trace("%s: local (vis:%s loc:%s conn:%s ls:%s del:%s) remote (del:%s con:%s, ls:%s) result %x", 
                    getDid(), 
                    device.getDeleted(), device.getLocation(), device.getConnectedState(), device.getLastSeenTime(), device.getDeletedTime(),
                    dsm.deleted, dsm.connected, dsm.lastSeen,
                    repl);                                              
        
        // Site's notes are more recent than our notes: copy and update
        boolean notesDiscrepancy = !StringUtil.areEqual(dsm.notes, device.getNotes()); 
        // The side with the later change time wins. If only one side has a time, that side wins;
        // if neither has one, nothing is copied or pushed. For example, local notes changed 10:00
        // and site notes 10:05 gives a copy.
        boolean copySiteDeviceNotes = notesDiscrepancy &&
                acceptSiteDeviceInfo &&
                (   dsm.notesChangedTime != null 
                 && (device.getNotesChangedTime() == null || DateUtil.isAfter(dsm.notesChangedTime, device.getNotesChangedTime())));
        // We have more recent notes than site: replace
        boolean rejectSiteDeviceNotes = notesDiscrepancy &&
                acceptSiteDeviceInfo && 
                (   device.getNotesChangedTime() != null
                 && (dsm.notesChangedTime == null || DateUtil.isAfter(device.getNotesChangedTime(), dsm.notesChangedTime)));

        // Same timestamp rule as the notes, applied to the service-required flag.
        boolean serviceRequiredDiscrepancy = dsm.serviceRequired != device.isServiceRequired();
        boolean copySiteDeviceServiceRequiredStatus = serviceRequiredDiscrepancy &&
                acceptSiteDeviceInfo &&
                (   dsm.serviceRequiredStatusChangedTime != null 
                 && (device.getServiceRequiredStatusChangedTime() == null || DateUtil.isAfter(dsm.serviceRequiredStatusChangedTime, device.getServiceRequiredStatusChangedTime())));
        // We have more recent service required status than site: replace
        boolean rejectSiteDeviceServiceRequiredStatus = serviceRequiredDiscrepancy && 
                acceptSiteDeviceInfo && 
                (   device.getServiceRequiredStatusChangedTime() != null
                 && (dsm.serviceRequiredStatusChangedTime == null || DateUtil.isAfter(device.getServiceRequiredStatusChangedTime(), dsm.serviceRequiredStatusChangedTime)));

        // The site's assignment is only accepted if it is not older than a local force unassign
        boolean acceptSiteAssignmentInfo = acceptSiteDeviceInfo && (!useVehicleConfig) &&
                (   dsm.connected 
                 || device.getForceUnassignTime() == null
                 || (dsm.forceUnassignTime != null && DateUtil.isAfter(dsm.forceUnassignTime, device.getForceUnassignTime()))
                 || (dsm.lastSeen != null && DateUtil.isAfter(dsm.lastSeen, device.getForceUnassignTime()))
                );
        // A site assignment is copied when its operator or state differs. It is accepted only if
        // the site device is connected, no local force-unassign exists, or the site's
        // force-unassign or last-seen time is later than the local force-unassign.
        boolean copySiteAssignmentInfo = acceptSiteAssignmentInfo && (
                ((dsm.operator != null ? !dsm.operator.isEquivalentTo(device.getAssignedOperator()) : device.getAssignedOperator() != null)
                    || dsm.getAssignmentState() != device.getAssignmentState())
                );
        // A site that still shows an operator the local force-unassign overrides is told to
        // unassign, unless the record carries a vehicle config.
        boolean forceUnassignToSite = acceptSiteDeviceInfo && dsm.operator != null && dsm.vehicleConfig == null && !acceptSiteAssignmentInfo;
        // A site config that changes the vehicle serial is accepted only if the device logic can
        // resolve any clash with another local device's serial.
        if (   acceptVehicleConfig == EstateReplicationUtil.VehicleConfigUpdateState.ACCEPT 
            // A serial change must not clash with a local device
            && !StringUtil.areEqual(dsm.vehicleConfig.serial, device.getSerialNumber())
            && StringUtil.isNotEmpty(dsm.vehicleConfig.serial))
            {
            if (!logic.deviceLogic().tryResolveSerialNumberClashesForReplicatedVehicle(this, dsm))
                {
                // Reject the vehicle config: there was a local serial clash
                acceptVehicleConfig = EstateReplicationUtil.VehicleConfigUpdateState.IGNORE;
                }
            }
        
        // Now apply the changes
        
        if (elsewhereDeviceAtOldSite)
            pushDeviceStateToDataSourceSite(null, true, null, null, null, null, null, null);
        
        // The first acceptance from a site abandons any local upgrade, because upgrades are not
        // run locally for remote devices.
        if (acceptSiteDeviceInfo)
            {
            if (acceptedDeviceInfoFrom == null)
                {
                // The device is now managed by the site: abandon any local upgrade
                logic.deviceLogic().getExternalAgentDeviceManager().getUpgradeManager().
                    upgradeDone(getDid(), ExternalAgentDeviceAutoUpgradeManager.UpgradeResult.ABANDONED);
                }
            // Later acceptances may switch to a different session; the site is marked as having
            // replicated estate state.
            acceptedDeviceInfoFrom = session;
            session.getSite().setHasReplicatedEstateState();
            }
        
        // One push sends every kind of rejected or overriding local state together; values not
        // being pushed are sent as null.
        if (rejectSiteDeviceInfo || rejectSiteDeviceNotes || pushDeletionToSite || forceUnassignToSite || rejectSiteDeviceServiceRequiredStatus)
            {
            pushDeviceStateToDataSourceSite(
                    session, 
                    rejectSiteDeviceInfo, 
                    rejectSiteDeviceNotes ? (getNotes() == null ? "" : getNotes()) : null, 
                    rejectSiteDeviceNotes ? device.getNotesChangedTime() : null, 
                    pushDeletionToSite ? device.getDeletedTime() : null,
                    forceUnassignToSite ? device.getForceUnassignTime() : null,
                    rejectSiteDeviceServiceRequiredStatus ? device.isServiceRequired() : null,
                    rejectSiteDeviceServiceRequiredStatus ? device.getServiceRequiredStatusChangedTime() : null);
            }
        
        // Ensures this is only done if safe
        boolean copySiteDeviceInfo = acceptSiteDeviceInfo && !isSiteDeviceInfoIdentical(dsm);
        
        // Batch ensures consistency 
        try (DeviceUpdateBatch batch = startUpdateBatch())
            {
            // Copies run inside one batch. The vehicle config is applied last, so its serial,
            // short ID and operator win over those copied from the device info.
            if(copySiteDeviceInfo || copySiteDeviceNotes || copySiteDeletion || copySiteAssignmentInfo || copySiteDeviceServiceRequiredStatus || 
                    acceptVehicleConfig == EstateReplicationUtil.VehicleConfigUpdateState.ACCEPT)
                {
                if (copySiteAssignmentInfo) copyDeviceAssignmentFromSite(dsm, importCache);
                if (copySiteDeletion) copyDeviceDeletedFromSite(dsm);
                if (acceptSiteDeviceInfo) copyDeviceInfoFromSite(dsm, session, importCache, acceptVehicleConfig != EstateReplicationUtil.VehicleConfigUpdateState.NOT_VEHICLE);
                if (copySiteDeviceNotes) copyDeviceNotesFromSite(dsm);
                if (copySiteDeviceServiceRequiredStatus) copyDeviceServiceRequiredStatusFromSite(dsm); 
                if (acceptVehicleConfig == EstateReplicationUtil.VehicleConfigUpdateState.ACCEPT) applyVehicleConfigMetadata(dsm.vehicleConfig);
    
                deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
                }
            
            // The docked flag and status follow the site only while its info is accepted.
            if (acceptSiteDeviceInfo)
                {
                if (docked != dsm.docked)
                    {
                    docked = dsm.docked;
                    deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
                    }
                
                // Recomputed after the copies, since visibility, serial or operator may have
                // changed.
                getStatus().setDisconnectedStatus(getNotPresentDisconnectedState());
                
                // The site's status is only copied if no state is being pushed back to it
                if (pushDeletionToSite || forceUnassignToSite) 
                    {
                    // When local state is pushed back, the site's status is not adopted and the
                    // locally derived disconnected status is restored.
                    getStatus().restoreDisconnectedStatus(true);
                    }
                else
                    {
                    status.setRemoteStatus(dsm.swStatus);
                    autoUpgradeFailedRecently = false;
                    // The failure flag is cleared and a missing site status is shown as
                    // DisabledGlobally.
                    setAutoUpgradeStatus(dsm.auStatus == null ? DeviceStatus.AutoUpgradeStatus.DisabledGlobally : dsm.auStatus);
                    }
                }
            }
        }
    
    /** Pushes local device state back to the site that the device info was accepted from.
     * @param sourceSite the site session to push to; if null, the session the device info was accepted from
     * @param elsewhere true if the site should be told the device is elsewhere
     * @param notes the device notes to push (or null to leave the site's notes)
     * @param notesChangedTime the time of the change to the device notes
     * @param forgottenTime non null if the device must be forgotten at the site
     * @param forceUnassignTime non null if the device must be force unassigned at the site
     * @param serviceRequired the service required state to push (or null)
     * @param serviceRequiredStatusChangedTime the time of the service required change
     */
    private void pushDeviceStateToDataSourceSite(
            VdsClientSession sourceSite,
            boolean elsewhere,
            String notes,
            Date notesChangedTime,
            Date forgottenTime,
            Date forceUnassignTime,
            Boolean serviceRequired,
            Date serviceRequiredStatusChangedTime
            )
        {
        // Uses the given session, else the accepted one, and does nothing when neither exists.
        // Null arguments mean "leave unchanged" at the site. An elsewhere push ends local
        // acceptance of that site's data.
        VdsClientSession s = sourceSite != null ? sourceSite : this.acceptedDeviceInfoFrom;
        if (s != null)
            {
            log.info("Push device state back to site %s - %s %s %s %s %s %s", getDid(), 
                    s.getSite(),
                    elsewhere ? "elsewhere" : "",
                    notes != null ? "set notes" : "",
                    forgottenTime != null ? "push deletion" : "",
                    forceUnassignTime != null ? "force unassign" : "",
                    serviceRequired != null ? "set service required" : ""
                    );
            s.updateSiteDevice(
                    getDid(),
                    elsewhere, 
                    notes,
                    notesChangedTime,
                    forgottenTime,
                    forceUnassignTime,
                    serviceRequired,
                    serviceRequiredStatusChangedTime);
            if (elsewhere)
                acceptedDeviceInfoFrom = null;
            }
        }
    
    /** Clears out any replicated state accepted from a site that is currently offline. */
    void expireReplicatedEstateInfoIfSiteOffline()
        {
        // Checked first without the lock and again inside it by identity, so a session replaced
        // meanwhile is not cleared. The field is cleared before setCurrentDeviceLocation, so that
        // call does not push to the site, and the final evaluation runs locally.
        VdsClientSession s = this.acceptedDeviceInfoFrom;
        if (   s != null
            && s.getSite().getSession() == null)
            {
            synchronized(this)
                {
                if (s == acceptedDeviceInfoFrom)
                    {
                    acceptedDeviceInfoFrom = null;
                    getChargeStatus().setRemoteStatus(null);
                    setCurrentDeviceLocation(null, null, false);
                    getStatus().setDisconnectedStatus(getNotPresentDisconnectedState());
                    getStatus().restoreDisconnectedStatus(true);

                    evaluateAutoUpgradeStatus(false);
                    }
                }
            }
        }
    
    /** This method MUST NOT copy <b>any other state</b> from the dsm. It should only copy the operator state.
     * @param importCache if non-null, the caller already has an open import. If null, an import must be opened.
     */
    private void copyDeviceAssignmentFromSite(DeviceStateMetadata dsm, MetadataImportCache importCache)
        {
        // The operator is imported from the site's metadata
        if (dsm.operator != null)
            {
            // A site operator equivalent to the local one is kept as is, so the pairing mutex is
            // kept too; a different one is imported and the mutex dropped.
            if (!dsm.operator.isEquivalentTo(device.getAssignedOperator()))
                {
                device.setAssignedOperator(logic.importDeviceOperatorMetadata(dsm.operator, importCache));
                device.setHasOperatorPairingMutex(false);
                }
            }
        else
            {
            device.setAssignedOperator(null);
            device.setHasOperatorPairingMutex(false);
            }
        
        // Copied even when null, so the site can clear a local force-unassign.
        device.setForceUnassignTime(dsm.forceUnassignTime);
        device.setAssignmentState(dsm.getAssignmentState());
        }
    
    /** This ONLY impacts forgotten status. */
    private void copyDeviceDeletedFromSite(DeviceStateMetadata dsm)
        {
        // Only visible or forgotten can result, so a local ELSEWHERE becomes one of these; a site
        // deletion also drops the pairing mutex.
        device.setDeleted(dsm.deleted ? DeviceDeleted.FORGOTTEN : DeviceDeleted.VISIBLE);
        device.setDeletedTime(dsm.deletedTime);
        if (dsm.deleted)
            device.setHasOperatorPairingMutex(false);
        }
    
    /** This ONLY impacts the notes and notes last changed time. Only called if the remote data is considered more recent.
     */
    private void copyDeviceNotesFromSite(DeviceStateMetadata dsm)
        {
        // Notes and their time are copied together, so the later timestamp comparisons stay
        // consistent.
        device.setNotes(dsm.notes);
        device.setNotesChangedTime(dsm.notesChangedTime);
        }
    
    /**This ONLY impacts the serviceRequired and serviceRequiredStatus last changed time. Only called if the remote data is considered more recent. 
     */
    private void copyDeviceServiceRequiredStatusFromSite(DeviceStateMetadata dsm)
        {
        // Copies flag and time as a pair; the agent is not told here.
        device.setServiceRequired(dsm.serviceRequired);
        device.setServiceRequiredStatusChangedTime(dsm.serviceRequiredStatusChangedTime);
        }
    
    /** @return true if the incoming device info can be assumed to be identical
     * (and so doesn't need to be replicated).
     */
    private boolean isSiteDeviceInfoIdentical(DeviceStateMetadata dsm)
        {
        // Use the earliest known first seen time
        if (device.getFirstSeenTime() != null && dsm.firstSeen != null) dsm.firstSeen = DateUtil.min(device.getFirstSeenTime(), dsm.firstSeen);

        // Side effect: the incoming first-seen time is replaced by the earlier of the two before
        // comparing. Any runtime-only hardware IDs or additional firmware count as a difference,
        // so the first site update after a local session always copies. A null site serial counts
        // as a match.
        return StringUtil.areEqual(device.getShortId(), dsm.device.getShortId())
               && device.getConnectedState() == DeviceConnectedState.fromBoolRemote(dsm.connected)
               // can't safely forget the serial, even if it is null in the current state
               && (dsm.serialNumber == null || StringUtil.areEqual(device.getSerialNumber(), dsm.serialNumber))
               && (dsm.firstSeen == null || DateUtil.isOnOrBefore(device.getFirstSeenTime(), dsm.firstSeen))
               && DateUtil.areEqual(device.getLastSeenTime(), dsm.lastSeen)
               && AuditLocationMetadata.areSame(dsm.connected ? dsm.location : null, currentLocation)
               && (dsm.location == null || AuditLocationMetadata.areSame(dsm.location, device.getLocation()))
               && dsm.deviceType == device.getDeviceType()
               && StringUtil.areEqual(device.getHwRev(), AuditDeviceType.upgradeHwRev(dsm.hwRev))
               && StringUtil.areEqual(device.getFirmwareVersion(), dsm.firmwareVersion)
               && StringUtil.areEqual(device.getAccessControlKeyDescription(), dsm.keyDescription)
               && StringUtil.areEqual(device.getAccessControlKeyFingerprint(), dsm.keyFingerprint)
               && this.additionalFirmware == null 
               // Remote HW IDs aren't synced as they are runtime-only
               && this.hwIds == null    
               && this.chargeStatus.getRemoteStatus() == dsm.getCharge()
               && ObjectUtil.areEqual(device.getSelfDiagnosedErrors(), dsm.selfDiagnosedErrors)
               && ObjectUtil.areEqual(dsm.geoFix, device.getGeoFix())
               ;
        }
    
    /**
     * Copies the device info from the site's metadata.
     * @param importCache if non-null, the caller already has an open import
     * @param isVehicle true if the short id and serial number are managed by the vehicle config
     */
    private void copyDeviceInfoFromSite(DeviceStateMetadata dsm, VdsClientSession session, MetadataImportCache importCache, boolean isVehicle)
        {
        // Clears runtime-only fields that the site does not supply and switches to disconnected
        // capabilities of the site's type. For vehicles, short ID and serial are left to the
        // vehicle config. First-seen keeps the earlier time, and the stored location is replaced
        // only when the site reports one.
        Basestation siteBasestation = session.getSite().getBasestationEntity();
        this.imgUuid = null;
        this.additionalFirmware = null;
        this.hwIds = null;
        this.upgradeExtraHwRevs = null;
        chargeStatus.setRemoteStatus(dsm.getCharge());
        this.capabilities = new DisconnectedDeviceCapabilities(dsm.deviceType);
        if (!isVehicle)
            {
            device.setShortId(dsm.device.getShortId());
            if (dsm.serialNumber != null)
                device.setSerialNumber(dsm.serialNumber);
            }
        device.setConnectedState(DeviceConnectedState.fromBoolRemote(dsm.connected));
        if (dsm.firstSeen != null)
            {
            device.setFirstSeenTime(device.getFirstSeenTime() == null ? dsm.firstSeen :
                            DateUtil.min(device.getFirstSeenTime(), dsm.firstSeen));
            }
        device.setLastSeenTime(dsm.lastSeen);
        AuditLocation newLocation;
        if (dsm.location == null)
            newLocation = null;
        else if (dsm.location.isSameAs(device.getLocation()))
            {
            newLocation = device.getLocation();
            }
        else
            {
            newLocation = logic.importAuditLocation(dsm.location, siteBasestation, importCache);
            }
        if (newLocation != null)
            device.setLocation(newLocation);
        
        // The live location is set only while the site reports the device as connected.
        currentLocation = dsm.connected ? newLocation : null;
        statusIsConnected = dsm.connected;
        
        // The site may not know the device type
        if (dsm.deviceType != AuditDeviceType.UNKNOWN)
            device.safeSetDeviceType(dsm.deviceType);
        // The site's hardware revision passes through AuditDeviceType.upgradeHwRev before it is
        // stored, matching the comparison in isSiteDeviceInfoIdentical.
        device.setHwRev(AuditDeviceType.upgradeHwRev(dsm.hwRev));
        device.setFirmwareVersion(dsm.firmwareVersion);
        device.setAccessControlKeyDescription(dsm.keyDescription);
        device.setAccessControlKeyFingerprint(dsm.keyFingerprint);
        device.setSelfDiagnosedErrors(dsm.selfDiagnosedErrors);
        device.setGeoFix(dsm.geoFix);
        
        // Capabilities are stored as sent by the site, including null.
        device.setCapabilities(dsm.capabilities);
        device.setRequiredCapabilities(dsm.requiredCapabilities);
        
        // Note some data not replicated: hw ids
        }

    /** Device state update pushed from the cloud management server */
    public synchronized void handleCvmPushedStateUpdate(
            boolean elsewhere,
            Date forgetTime,
            Date forceUnassignTime,
            String notes,
            Date notesChangedTime,
            Boolean serviceRequired,
            Date serviceRequiredStatusChangedTime)
        {
        // A locally connected device ignores elsewhere, forget and force-unassign. Elsewhere takes
        // priority over forget and does not set a deletion time. A forgotten vehicle becomes
        // FORGOTTEN_ELSEWHERE. An empty notes string clears the notes. A service-required change
        // alone is not pushed to the site. Hiding the device abandons its upgrade.
        try (DeviceUpdateBatch batch = startUpdateBatch())
            {
            if (isConnected())
                {
                elsewhere = false;
                forgetTime = null;
                forceUnassignTime = null;
                }
    
            // A service-required time alone also refreshes the disconnected status.
            if (elsewhere || forgetTime != null || forceUnassignTime != null || serviceRequiredStatusChangedTime != null)
                {
                if (elsewhere)
                    {
                    // A forgotten vehicle that is elsewhere keeps its forgotten state
                    if (isVehicle() && (forgetTime != null || isForgotten()))
                        device.setDeleted(DeviceDeleted.FORGOTTEN_ELSEWHERE);
                    else
                        device.setDeleted(DeviceDeleted.ELSEWHERE);
                    device.setHasOperatorPairingMutex(false);
                    }
                else if (forgetTime != null)
                    {
                    device.setDeleted(DeviceDeleted.FORGOTTEN);
                    device.setDeletedTime(forgetTime);
                    device.setHasOperatorPairingMutex(false);
                    }
                if (forceUnassignTime != null)
                    {
                    device.setAssignedOperator(null);
                    device.setHasOperatorPairingMutex(false);
                    device.setForceUnassignTime(forceUnassignTime);
                    }
                
                getStatus().setDisconnectedStatus(getNotPresentDisconnectedState());
                getStatus().restoreDisconnectedStatus(true);
                }
            if (notes != null)
                {
               // "" is the marker for cleared notes used by setNotes and the site push.
               device.setNotes("".equals(notes) ? null : notes);
                device.setNotesChangedTime(notesChangedTime);
                }
            if (serviceRequired != null)
                {
               device.setServiceRequired(serviceRequired);
                device.setServiceRequiredStatusChangedTime(serviceRequiredStatusChangedTime);
                requestSetServiceRequired();
                }
    
            // serviceRequired is sent only together with one of these four changes.
            if (elsewhere || forgetTime != null || forceUnassignTime != null || notes != null)
                pushDeviceStateToDataSourceSite(null, elsewhere,  notes, notesChangedTime, forgetTime, forceUnassignTime, serviceRequired, serviceRequiredStatusChangedTime);
    
            if (elsewhere || forgetTime != null) cleanupUpgradeStateForHiddenDevice();
            
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }

    /** Vehicle config pushed from the cloud management server */
    public synchronized void handleCvmPushedVehicleConfigMetadata(VehicleConfigMetadata config)
        {
        // Any accepted config is applied in one batch. A device that is not yet a vehicle first
        // becomes one, M500 by default, and is marked ELSEWHERE.
        try (DeviceUpdateBatch batch = startUpdateBatch())
            {
            if (EstateReplicationUtil.acceptCvmVehicleConfig(config, device))
                {
                log.info("Applying CVM vehicle config %s", config);
                if (!isVehicle()) setVehicleType(config.auditDeviceType != null ? config.auditDeviceType : AuditDeviceType.M500);
                applyVehicleConfigMetadata(config);
                deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
                }
            else
                log.info("Ignoring CVM vehicle config %s", config);
            }
        }
    
    /**
     * Disconnected capabilities follow the new type. The device is always marked ELSEWHERE, which
     * may later become FORGOTTEN_ELSEWHERE in applyVehicleConfigMetadata.
     */
    private void setVehicleType(AuditDeviceType type)
        {
        device.safeSetDeviceType(type);
        if (capabilities instanceof DisconnectedDeviceCapabilities)
            setCapabilities(new DisconnectedDeviceCapabilities(type));
        device.setDeleted(DeviceDeleted.ELSEWHERE);
        }
    

    
    private void applyVehicleConfigMetadata(VehicleConfigMetadata config)
        {
        // A null or empty serial or short ID is stored as "". A forget time turns ELSEWHERE into
        // FORGOTTEN_ELSEWHERE and VISIBLE into FORGOTTEN and leaves other states alone. No forget
        // time turns any forgotten state into ELSEWHERE. Each application takes the next change
        // sequence number.
        DeviceAssignmentInfo assignmentInfo = logic.deviceLogic().resolveVehicleConfigMetadata(device, config);
        
        device.setSerialNumber(StringUtil.defaultIfEmpty(config.serial, ""));
        device.setShortId(StringUtil.defaultIfEmpty(config.shortId, ""));
        device.setAssignedOperator(assignmentInfo.assignedOperator);
        device.setAssignedDefaultOwner(assignmentInfo.defaultOwner);
        device.setAssignedDeviceProfile(assignmentInfo.deviceProfile);
        device.setAssignedVehicleNetworkProfile(assignmentInfo.vehicleNetworkProfile);
        device.vehicleConfigUpdated(config.changeTime, logic.deviceLogic().assignNextVehicleConfigChangeSeqNo());
        if (config.forgetTime != null)
            {
            switch(device.getDeleted())
                {
                case ELSEWHERE:
                    device.setDeleted(DeviceDeleted.FORGOTTEN_ELSEWHERE);
                    device.setDeletedTime(Date.from(config.forgetTime));
                    break;
                case VISIBLE:
                    device.setDeleted(DeviceDeleted.FORGOTTEN);
                    device.setDeletedTime(Date.from(config.forgetTime));
                    break;
                default:
                    break;
                }
            }
        else if (device.getDeleted().isForgotten())
            {
            device.setDeleted(DeviceDeleted.ELSEWHERE);
            device.setDeletedTime(null);
            }
        }

    public void logDeviceInfo()
        {
        // Asks the persister to log device info and triggers a persistent update so that request
        // is processed.
        persister.requestLogDeviceInfo();
        deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
        }
        
   /*  ---------------------------------------------------------
   *      System management
   *  ---------------------------------------------------------*/
    
    /** Starts with the device ID, and includes other descriptive material
     * for any logging activities. 
     */
    public String getLogId()
        {
        // Log ID from the record, starting with the device ID.
        return device.getLogId();
        }
    
    /**
     * First-seen time from the record; site data can only move it earlier.
     */
    public Date getFirstSeenTime()
        {
        return device.getFirstSeenTime();        
        }
    
    /** Returns null if connected, the last seen time if not 
     */
    public Date getLastSeenTime()
        {
        // Null while the record says connected, including remote connections.
        return device.getConnectedState().isConnected()
                ? null
                : device.getLastSeenTime();
        }
    
    /**
     * Deletion time from the record; elsewhere states leave it null.
     */
    public Date getForgottenTime()
        {
        return device.getDeletedTime();    
        }

    public DownloadBandwidthManager getBandwidthManager()
        {
        // WiFi connections use the group controller and all others the dock controller; either may
        // be null.
        if (isConnectedOverWifi())
            return deviceGroupController;
        else
            return dockController;
        }
    
    public DockControllerController getDockController()
        {
        // Null when the device is not in a dock.
        return dockController;
        }
    
    /**
     * Notifies only when the flag changes.
     */
    public void setIsRecordingLive(boolean isRecordingLive)
        {
        if (isRecordingLive != this.isRecordingLive)
            {
            this.isRecordingLive = isRecordingLive;
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }

    /**
     * Runtime flag set by setIsRecordingLive.
     */
    public boolean isRecordingLive() { return this.isRecordingLive; }

    /**
     * Null when disconnected or when the agent has no matching download.
     */
    public DownloadImpl findDownloadForFile(VideoFile vf)
        {
        ExternalAgentDeviceController eaController = this.eaController;
        if (eaController != null)
            return eaController.findDownloadForFile(vf);
        return null;
        }

    /** Used to ensure a different device is used for the next download in a round-robin sequence,
     * using transient state */
    public Long getDownloadRoundRobinOrder() { return downloadRoundRobinOrder; }
    
    /** Used to ensure a different device is used for the next download in a round-robin sequence,
     * using transient state */
    public void setDownloadRoundRobinOrder(Long order) { this.downloadRoundRobinOrder = order; }
    
    /**
     * The type is written directly. The short ID and elsewhere setters persist only if they change
     * something, so re-running for an existing source persists nothing.
     */
    public void setupSource(String sourceName)
        {
        device.setDeviceType(AuditDeviceType.SOURCE); 
        setShortIdInDatabase(sourceName);
        setElsewhere();
        }
    
    public boolean isAllocated()
        {
        // Delegates to the assignment state.
        return device.getAssignmentState().isAllocated();
        }
    
    /**
     * Assignment state from the record.
     */
    public DeviceAssignmentState getAssignmentState()
        {
        return device.getAssignmentState();
        }
    
    /** To be called only for a transient device. */
    public void setDeviceAsSource()
        {
        // Asserted to be transient; the type change is persisted only when it actually changes.
        assert (device.isTransient());
        if (device.getDeviceType() != AuditDeviceType.SOURCE)
            {
            device.setDeviceType(AuditDeviceType.SOURCE);
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }
    
    /** Gets the user who has temporary affinity for this device. */
    public PssUserOrGroup getUserAffinity()
        {
        // Operator with temporary affinity, or null.
        return device.getUserAffinity();
        }
    
    /**
     * Start time of the current affinity, or null with no affinity.
     */
    public Instant getUserAffinityStartTime()
        {
        return device.getUserAffinityStartTime();
        }
    
    /**
     * Operator and start time are compared separately, and either change persists. A non-null
     * operator is reported to the device logic with its ID and start time; clearing is not
     * reported.
     */
    public synchronized void setUserAffinity(PssUserOrGroup operator, Instant time, String reason)
        {
        boolean updated = false;
        if (!ObjectUtil.areEqual(operator, device.getUserAffinity()))
            {
            device.setUserAffinity(operator);
            updated = true;
            }
        if (!ObjectUtil.areEqual(time, device.getUserAffinityStartTime()))
            {
            device.setUserAffinityStartTime(time);
            updated = true;
            }
        if (updated)
            {
            log.info("User affinity set to %s starting at %s (%s)", operator, time, reason);
            if (operator != null)
                {
                logic.deviceLogic().updatedAffinity(operator.getId(), time);
                }
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }
    
    /**
     * Clears both operator and time; logs the reason only if something was set.
     */
    public void clearUserAffinity(String reason)
        {
        setUserAffinity(null, null, reason);
        }
    
    /** Removes the user affinity in the following circumstances:
     * <ul>
     * <li>The affinity started before the earliest allowed shift start</li>
     * <li>The user has been affiliated with another device at some time since their current affinity was granted.</li>
     * </ul>
     */
    synchronized void checkForExpiredUserAffinity(Instant earliestShiftStart, Map<Long, Instant> recentAffinity)
        {
        // For example, with the earliest shift start at 06:00, an affinity from 05:30 is cleared;
        // one from 07:00 is cleared if the user got affinity elsewhere at 08:00. A set affinity is
        // expected to have a start time.
        PssUserOrGroup userAffinity = getUserAffinity();
        if (userAffinity != null)
            {
            Instant affinityStartTime = getUserAffinityStartTime();
            Instant userLatestAffinity = recentAffinity.get(userAffinity.getId());

            if (affinityStartTime.isBefore(earliestShiftStart))
                clearUserAffinity("maximum shift time has passed");
            else if (userLatestAffinity != null && userLatestAffinity.isAfter(affinityStartTime))
                clearUserAffinity("user has recently been assigned to another device");
            }
        }
    
    /** Resets the device status if it has expired. */
    void checkBusyMissing(Instant expiry)
        {
        // Delegates to the status, which decides what to reset before the expiry.
        status.resetIfExpired(expiry);
        }

    /**
     * Errors from the record.
     */
    public DeviceSelfDiagnosedErrors getDeviceSelfDiagnosedErrors()
        {
        return device.getSelfDiagnosedErrors();
        }
    
    /**
     * Writes the record without a device update, so the change is saved only with a later update.
     */
    public void setDeviceSelfDiagnosedErrors(DeviceSelfDiagnosedErrors reportedErrors)
        {
        device.setSelfDiagnosedErrors(reportedErrors);
        }
    
    /**
     * Based on the device type.
     */
    public boolean isVehicle()
        {
        return getAuditDeviceType().isVehicle();
        }
    
    /**
     * Based on the device type.
     */
    public boolean isWatchguard()
        {
        return getAuditDeviceType().isWatchguard();
        }
    
    public synchronized void checkForAssignedProfileChanges(ConfigChangeInfo cci)
        {
        // Replaces assigned profile entities with refreshed copies looked up by ID in the change
        // info; the assignment itself never changes. Only a transient update is fired.
        boolean profilesUpdated = false;
        DeviceProfile currentDp = getAssignedDeviceProfile();
        if (   currentDp != null 
            && cci.updatedDeviceProfiles != null)
            {
            DeviceProfile updatedDp = cci.updatedDeviceProfiles.get(currentDp.getId());
            if (updatedDp != null)
                {
                assert device.getAssignedDeviceProfile().equals(updatedDp) : "We should only be refreshing the previously assigned profile, *not* changing the assignment.";
                device.setAssignedDeviceProfile(updatedDp);
                profilesUpdated = true;
                }
            }
        
        VehicleNetworkProfile currentVnp = getAssignedVehicleNetworkProfile();
        if (   currentVnp != null 
            && cci.updatedVehicleNetworkProfiles != null)
            {
            VehicleNetworkProfile updatedVnp = cci.updatedVehicleNetworkProfiles.get(currentVnp.getId());
            if (updatedVnp != null)
                {
                assert device.getAssignedVehicleNetworkProfile().equals(updatedVnp) : "We should only be refreshing the previously assigned profile, *not* changing the assignment.";
                device.setAssignedVehicleNetworkProfile(updatedVnp);
                profilesUpdated = true;
                }
            }

        WifiProfile currentWp = getAssignedWifiProfile();
        if (   currentWp != null 
            && cci.updatedWifiProfiles != null)
            {
            WifiProfile updatedWp = cci.updatedWifiProfiles.get(currentWp.getId());
            if (updatedWp != null)
                {
                assert device.getAssignedWifiProfile().equals(updatedWp) : "We should only be refreshing the previously assigned profile, *not* changing the assignment.";
                device.setAssignedWifiProfile(updatedWp);
                profilesUpdated = true;
                }
            }
        
        if (profilesUpdated)
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);
        }

    /**
     * Selects which audit template, if any, setVehicleAssignment records.
     */
    public enum VehicleAssignmentUpdateAction
        {
        /** No audit action to record */
        NONE, 
        /** Creation of a new vehicle assignment */
        CREATE, 
        /** Manual configuration of an existing vehicle assignment */
        CONFIGURE
        }
    
    /**
     * Sets the profiles, operator and default owner of the vehicle, and audits the change if
     * an audit session is given.
     */
    public synchronized void setVehicleAssignment(
            final DeviceProfile deviceProfile,
            final VehicleNetworkProfile vehicleNetworkProfile,
            final PssUserOrGroup operator,
            final PssUserOrGroup defaultOwner,
            VehicleAssignmentUpdateAction action,
            AuditSession auditSession,
            Instant vehicleConfigChangeTime)
        {
        // Writes only the fields that differ. Any change takes the next vehicle config sequence
        // number with the given change time and persists. An audit is written whenever a session
        // and a non-NONE action are given, even if nothing changed.
        assert(isVehicle());

        boolean updates = false;
        if (!ObjectUtil.areEqual(device.getAssignedDeviceProfile(), deviceProfile))
            {
            device.setAssignedDeviceProfile(deviceProfile);
            updates = true;
            }
        if (!ObjectUtil.areEqual(device.getAssignedVehicleNetworkProfile(), vehicleNetworkProfile))
            {
            device.setAssignedVehicleNetworkProfile(vehicleNetworkProfile);
            updates = true;
            }
        if (!ObjectUtil.areEqual(device.getAssignedOperator(), operator))
            {
            device.setAssignedOperator(operator);
            updates = true;
            }
        if (!ObjectUtil.areEqual(device.getAssignedDefaultOwner(), defaultOwner))
            {
            device.setAssignedDefaultOwner(defaultOwner);
            updates = true;
            }
        if (updates)
            {
            // The sequence number lets replicated and pushed configs be ordered against local
            // edits.
            device.vehicleConfigUpdated(vehicleConfigChangeTime, logic.deviceLogic().assignNextVehicleConfigChangeSeqNo());
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        
        if (auditSession != null)
            {
            // The audit names both profiles and the default owner read after the update.
            AuditTemplateTypeWithArgs auditInfo = getVehicleAssignmentAuditInfo(action, deviceProfile, vehicleNetworkProfile);
            if (auditInfo != null)
                {
                logic.auditLogic().log(
                        new AuditEntryBuilder()
                            .withAuditSession(auditSession)
                            .withSafeAffectedDevice(this.getDevice())
                            .withAffectedUserOrGroup(persister.getOperatorAuditUser())
                            .withLocation(currentLocation),
                        auditInfo
                        );
                }
            }
        }
    
    private AuditTemplateTypeWithArgs getVehicleAssignmentAuditInfo(
            VehicleAssignmentUpdateAction action,
            DeviceProfile deviceProfile,
            VehicleNetworkProfile vehicleNetworkProfile)
        {
        // Arguments are the device profile name, the network profile name and, when set, the
        // default owner's username; both profiles must be non-null because their names are read.
        if (action == VehicleAssignmentUpdateAction.NONE) return null;
        
        AuditTemplateType type;
        switch(action)
            {
            case NONE: throw new IllegalArgumentException("Invalid action NONE after precheck");
            case CREATE: 
                type =  this.device.getAssignedDefaultOwner() != null 
                    ? AuditTemplateType.VEHICLE_CREATE_UPDATE_ASSIGNMENT_WITH_DEFAULT_OWNER
                    : AuditTemplateType.VEHICLE_CREATE_UPDATE_ASSIGNMENT; 
                break;
            case CONFIGURE: 
                type =  this.device.getAssignedDefaultOwner() != null 
                    ? AuditTemplateType.VEHICLE_CONFIGURE_UPDATE_ASSIGNMENT_WITH_DEFAULT_OWNER 
                    : AuditTemplateType.VEHICLE_CONFIGURE_UPDATE_ASSIGNMENT; 
                break;
            default: throw new MatchException(null, null);
            }
        
        ArrayList<Object> args = new ArrayList<>();
        args.add(deviceProfile.getName());
        args.add(vehicleNetworkProfile.getName());
        if (this.device.getAssignedDefaultOwner() != null)
            args.add(this.device.getAssignedDefaultOwner().getUsername());
        
        return new AuditTemplateTypeWithArgs(type, args);
        }
    
    /** Asks the vehicle's external agent controller to reset its vehicle configuration. */
    public synchronized void resetVehicleConfiguration()
        {
        // A connected agent without the assign capability ignores the request without logging.
        if (eaController == null)
            {
            log.info("Ignore resetVehicleConfiguration for disconnected device");
            }
        else if (eaController.isCapabilityAllowed(ExternalAgentCapability.assign))
            {
            eaController.resetVehicleConfiguration();
            }
        }
    
    public int getVehicleConfigChangeSequenceNumber()
        {
        return device.getVehicleConfigChangeSequenceNumber();
        }

    public synchronized VehicleConfigMetadata getVehicleConfigMetadata()
        {
        // Profiles are referred to by UUID and people by username. A forgotten vehicle always gets
        // a forget time, so receivers can tell it is forgotten.
        VehicleConfigMetadata vam = new VehicleConfigMetadata();
        vam.did = device.getLongId();
        vam.shortId = device.getShortId();
        vam.serial =  device.getSerialNumber();
        vam.profile = device.getAssignedDeviceProfile() != null ? device.getAssignedDeviceProfile().getUuid() : null;
        vam.vnProfile = device.getAssignedVehicleNetworkProfile() != null ?  device.getAssignedVehicleNetworkProfile().getUuid() : null;
        vam.operator= device.getAssignedOperator() != null ? device.getAssignedOperator().getUsername() : null ;
        vam.defaultOwner= device.getAssignedDefaultOwner() != null ? device.getAssignedDefaultOwner().getUsername() : null ;
        vam.changeTime = device.getVehicleConfigChangedTime();
        vam.auditDeviceType = device.getDeviceType();
        if (device.getDeleted().isForgotten())
            {
            if (device.getDeletedTime() != null)
                vam.forgetTime = device.getDeletedTime().toInstant();
            else
                // A non-null forgetTime marks the vehicle as forgotten
                vam.forgetTime = Instant.ofEpochSecond(1);
            }
        return vam;
        }

    public synchronized VehicleConfigMetadataAndSeqNo getVehicleConfigMetadataAndSeqNo()
        {
        // Built under the same monitor, so the metadata and sequence number come from one state.
        return new VehicleConfigMetadataAndSeqNo(getVehicleConfigMetadata(), device.getVehicleConfigChangeSequenceNumber());
        }
    
    /**
     * Profile stored on the record.
     */
    public DeviceProfile getAssignedDeviceProfile() { return device.getAssignedDeviceProfile(); }
    
    /**
     * Network profile stored on the record; only vehicles are expected to have one.
     */
    public VehicleNetworkProfile getAssignedVehicleNetworkProfile() { return device.getAssignedVehicleNetworkProfile(); }
    
    /**
     * Not synchronized. For vehicles, a serial change also takes a new config sequence number with
     * no change time.
     */
    public void setSerialNumber(String serialNumber)
        {
        if (!StringUtil.areEqual(device.getSerialNumber(), serialNumber))
            {
            device.setSerialNumber(serialNumber);
            if (isVehicle())
                device.vehicleConfigUpdated(null, logic.deviceLogic().assignNextVehicleConfigChangeSeqNo());
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }

    public void requestStateCapture(AuditSession session) 
        {
        // A disconnected agent gives only a warning and no audit; otherwise the request is sent
        // before the audit is written.
        ExternalAgentDeviceController ea = this.eaController;
        if (ea == null)
            {
            log.warn("Unable to request state capture, agent is not connected");
            return;
            }
        ea.stateCaptureRequested();
        
        logic.auditLogic().logAudit(new AuditEntryBuilder()
                .withAuditSession(session)
                .withSafeAffectedDevice(this.getDevice())
                .withLocation(getAuditLocation()),
                AuditTemplateType.DEVICE_STATE_CAPTURE_REQUEST);
        }
    
    /** Sets the initial details for a new vehicle device and makes it visible */
    public synchronized void setupNewVehicle(String serial, String vehicleName)
        {
        // One batch records the serial, name, last-seen time and new sequence number, and makes
        // the device visible, all persisted together.
        try(DeviceUpdateBatch batch = startUpdateBatch())
        {
        device.setSerialNumber(serial);
        device.setShortId(vehicleName);
        device.setLastSeenTime(DateUtil.getNow());
        device.vehicleConfigUpdated(null, logic.deviceLogic().assignNextVehicleConfigChangeSeqNo());
        doMakeVisible();
        deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
        }
        }
    
    public DeviceStatusFilter.DeviceType getFilterType()
        {
        // Anything that is not a vehicle counts as body-worn for filtering.
        return isVehicle()
            ? DeviceStatusFilter.DeviceType.VEHICLE
            : DeviceStatusFilter.DeviceType.BW;
        }
    
    /**
     * Persists only when the profile differs.
     */
    private void setAssignedDeviceProfile(DeviceProfile deviceProfile)
        {
        if (!ObjectUtil.areEqual(device.getAssignedDeviceProfile(), deviceProfile))
            {
            device.setAssignedDeviceProfile(deviceProfile);
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }
    
    /**
     * Updates device assignment, device profile and wifi profile to reflect updates done for device 
     * outside of normal assignment/unassignment flow.
     * Can also be used to reset device assignment configuration.  
     * @param assignmentState   Assignment state for device
     * @param operator          Indicated operator should become the assigned operator for device 
     * @param deviceProfile     Indicates device profile should become new assigned device profile for device 
     * @param wifiprofile       Indicates wifi profile should become wifi profile for device
     */
    public void updateAssignmentConfiguration(DeviceAssignmentState assignmentState, PssUserOrGroup operator, DeviceProfile deviceProfile, WifiProfile wifiprofile)
        {
        // The three setters run in one batch under the monitor and are persisted explicitly after
        // the lock is released.
        synchronized(this)
            {
            try(DeviceUpdateBatch batch = startUpdateBatch())
                {
                setAssignedOperator(operator, assignmentState);
                setAssignedDeviceProfile(deviceProfile);
                setAssignedWifiProfile(wifiprofile);
                }
            }
        persistDeviceChangesIfAny();
        }

    /**
     * Updates assignment configuration for a vehicle or body worn device from roaming
     */
    public void updateAssignmentConfigurationFromRoaming(long assignedOperatorId, long deviceProfileId, Long wifiProfileId, Long defaultOwnerId, Long vehicleNetworkProfileId, Instant vehicleConfigChangeTime)
        {
        // Resolves the IDs to entities first and only logs a warning if that fails. Vehicles apply
        // the config only when its change time is later than the stored one, e.g. 10:05 over
        // 10:00, and do not audit. Other devices are always set to PERMANENT.
        DeviceAssignmentInfo verifiedAssignmentInfo = logic.deviceLogic().populateAssignmentInfo(isVehicle(), assignedOperatorId, deviceProfileId, defaultOwnerId, wifiProfileId, vehicleNetworkProfileId);
        if (verifiedAssignmentInfo != null)
            {
            if (isVehicle())
                {
                if(vehicleConfigChangeTime != null && (device.getVehicleConfigChangedTime() == null || vehicleConfigChangeTime.isAfter(device.getVehicleConfigChangedTime())))
                    setVehicleAssignment(verifiedAssignmentInfo.deviceProfile, verifiedAssignmentInfo.vehicleNetworkProfile, verifiedAssignmentInfo.assignedOperator, verifiedAssignmentInfo.defaultOwner, VehicleAssignmentUpdateAction.NONE, null, vehicleConfigChangeTime);
                }
            else
                updateAssignmentConfiguration(DeviceAssignmentState.PERMANENT, verifiedAssignmentInfo.assignedOperator, verifiedAssignmentInfo.deviceProfile, verifiedAssignmentInfo.wifiProfile);
            }
        else
            log.warn("Assignment info population failed, unable to update roaming assignment configuration");
        }

    /** Returns the battery percentage, or null if there are no battery metrics. A battery that
     * is not reported as charged is capped at 99.
     */
    public Integer getBatteryPercentage()
        {
        // A battery reporting 100 or more but not charged shows 99, e.g. 100 becomes 99, while a
        // charged battery keeps 100.
        BatteryStatus battery = chargeStatus.getCurrentBatteryStatus();
        Integer percentage = battery.getPercentage();
        if (percentage != null && (100 <= percentage.intValue()) && !battery.isCharged())
            {
            percentage = Integer.valueOf(99);
            }
        return percentage;
        }
    
    /** returns the battery percentage source, or <code>null</code> if there is no battery metric
     */
    public String getBatteryPercentageSource()
        {
        // Source label of the current percentage.
        BatteryStatus battery = chargeStatus.getCurrentBatteryStatus();
        return battery.getPercentageSource();
        }

    /** true when the current battery report says that the Battery Life Extender charge cap is reached */
    public boolean isBatteryLifeExtenderChargeLimitReached()
        {
        // Treats a missing value as false.
        return Boolean.TRUE.equals(chargeStatus.getCurrentBatteryStatus().chargeLimitReached);
        }

    /** the PIN or PUK retries left on the active SIM, or <code>null</code> if the device has not reported them */
    public Integer getSimRetriesRemaining()
        {
        // Walks agent, GSM status and active SIM; any missing step gives null.
        ExternalAgentDeviceController eaController = this.eaController;
        ExternalAgentGsmStatusAdto gsmStatus = eaController == null ? null : eaController.getGsmStatus();
        ExternalAgentSimAdto activeSim = gsmStatus == null ? null : gsmStatus.getActiveSim();
        return activeSim == null ? null : activeSim.retriesRemaining;
        }

    public Integer getCellularStrengthPercentage()
        {
        // Null when disconnected or without LTE data.
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) 
            {
            ExternalAgentDeviceLocationAdto location = eaController.getLocation();
            if (location != null)
                {
                LteLocationAdto lte = location.lte;
                if (lte != null)
                    return lte.cellularStrengthPercentage;
                }
            }
        return null;
        }

    /** Returns the cameras reported by the connected agent (empty if disconnected) */
    public List<ExternalAgentDeviceCameraAdto> getConnectedCameras()
        {
        // Never null: disconnected devices and agents reporting no list give an empty list.
        ExternalAgentDeviceController controller = eaController;
        return controller == null ? Collections.emptyList() : emptyIfNull(controller::getCameras);
        }

    public List<ExternalAgentDeviceMicrophoneAdto> getConnectedMics()
        {
        ExternalAgentDeviceController controller = eaController;
        // Same null handling as getConnectedCameras.
        return controller == null ? Collections.emptyList() : emptyIfNull(controller::getMics);
        }
    
    /**
     * Turns a null list from the supplier into an empty one.
     */
    private <T> List<T> emptyIfNull(Supplier<List<T>> get)
        {
        List<T> actual = get.get();
        return actual != null ? actual : Collections.emptyList();
        }
    
    public void provisionEsim(WifiProfile wifiProfile)
        {
        // Sends an eSIM provisioning assignment with the given WiFi profile; only logged when
        // disconnected.
        assert wifiProfile != null;
        ExternalAgentDeviceController controller = eaController;
        if (controller != null)
            {
            controller.assignDeviceRequested(PendingOperatorAssignment.getEsimProvisionAssignment(wifiProfile, null));
            }
        else
            {
            log.info("Ignore provisionEsim - device disconnected");
            }
        }
    
    /**
     * eSIM provisioning is currently the only special assign mode.
     */
    public boolean isInSpecialAssignMode()
        {
        return getAssignmentState() == DeviceAssignmentState.ESIM_PROVISIONING; 
        }
    
    public boolean canProvisionEsim()
        {
        // Needs eSIM capability, WiFi, and a connected agent that allows provisioning.
        if (!capabilities.canEsimProvision())
            return false;
        
        // Requires wifi 
        if (!capabilities.hasWifi())
            return false;

        // Requires to be connected
        ExternalAgentDeviceController controller = this.eaController;
        if (controller == null || !controller.canProvisionEsim())
            return false;
        
        return true;
        }
    
    public boolean deviceTypeRequiresMaintenance()
        {
        // Only the three V500 variants need maintenance.
        switch (getAuditDeviceType())
            {
            case V500:
            case V500L:
            case V500W:
                return true;
            default:
                return false;
            }
        }
    
    /**
     * Value last stored by setLastMaintenanceTime; zero until set.
     */
    public long getLastMaintenanceTime()
        {
        return lastMaintenanceTime;
        }

    /**
     * Plain write with no device update.
     */
    public void setLastMaintenanceTime(long lastMaintenanceTime)
        {
        this.lastMaintenanceTime = lastMaintenanceTime;
        }
    
    /**
     * The flag is always set. A request goes out only when connected and an agent is attached;
     * otherwise the flag waits for a later check.
     */
    public void flagForScheduledMaintenance()
        {
        this.scheduledMaintenanceRequired = true;
        
        // if disconnected, the flag remains set
        if (isConnected())
            {
            ExternalAgentDeviceController agentController = this.eaController;
            if (agentController != null)
                {
                agentController.requestScheduledMaintenance();
                }
            else
                {
                log.info("skipping scheduled maintenance for disconnected device " + getDid());
                }
            }
        }
    
    /**
     * True until clearScheduledMaintenanceFlag.
     */
    public boolean isFlaggedForScheduledMaintenance()
        {
        return scheduledMaintenanceRequired;
        }
    
    /**
     * Plain write with no device update.
     */
    public void clearScheduledMaintenanceFlag()
        {
        this.scheduledMaintenanceRequired = false;
        }
    
    public void escalationStateChanged(boolean escalated)
        {
        // Order: transient update, then an audit under the system session naming the operator,
        // then the start or stop event to listeners.
        deviceUpdated(DeviceControllerPersister.DeviceChangeType.TRANSIENT);

        final AuditTemplateType auditTemplate = getEscalationAuditTemplate(escalated);
        logic.auditLogic().logAudit(
            AuditEntryBuilder.create(AuditSession.SYSTEM)
                .withSafeAffectedDevice(this.device)
                .withLocation(getAuditLocation())
                .withAffectedUserOrGroup(persister.getOperatorAuditUser()),
            auditTemplate);
        if (escalated)
            listenerSet.fireDeviceEscalationStarted(this);
        else
            listenerSet.fireDeviceEscalationStopped(this);
        }
    
    public DeviceSecurityStatusEvaluation getSecurityStatusEvaluation()
        {
        // Null when disconnected. It combines the agent's evaluation with whether the
        // configuration shows the warnings for each verification direction.
        ExternalAgentDeviceController agentController = this.getExternalAgentController();
        if (agentController == null)
            {
            return null;
            }

        ExternalAgentSecurityEvaluator.ExternalAgentSecurityEvaluation deviceEvaluation = agentController.getSecurityEvaluation();

        final VmaConfigurationAdaptor configurationAdaptor = logic.vmaLogic().getConfigurationAdaptor();
        return new DeviceSecurityStatusEvaluation(
            deviceEvaluation,
            configurationAdaptor.shouldShowClientToServerVerificationWarnings(),
            configurationAdaptor.shouldShowServerToClientVerificationWarnings()
            );
        }

    public boolean isMediaFilesPending()
        {
        // False when disconnected.
        ExternalAgentDeviceController agentController = this.getExternalAgentController();
        if (agentController == null)
            {
            return false;
            }
        return agentController.hasPendingMediaFiles();
        }
    
    public void devHackEscalationState(boolean escalated, boolean hushed)
        {
        ExternalAgentDeviceController externalAgentController = this.eaController;
        if (externalAgentController != null)
            {
            externalAgentController.devHackEscalationState(escalated, hushed);
            }
        }
    
    public String getWifiMacAddress() 
        {
        return device.getWifiMacAddress();
        }

    public void requestForceOffload(String triggeredByUsername)
        {
        ExternalAgentDeviceController externalAgentDeviceController = this.eaController;
        if (externalAgentDeviceController != null)
            {
            externalAgentDeviceController.forceOffloadFiles(triggeredByUsername);
            }
        }
    
    /**
     * Depends on the attached agent; false when disconnected.
     */
    public boolean isTrustedBySecurity()
        {
        ExternalAgentDeviceController externalAgentDeviceController = this.eaController;
        if (externalAgentDeviceController != null)
            {
            return externalAgentDeviceController.isTrustedBySecurity();
            }
        return false;
        }
    
    /**
     * False when disconnected.
     */
    public boolean isHushed()
        {
        ExternalAgentDeviceController externalAgentDeviceController = this.eaController;
        return externalAgentDeviceController != null && externalAgentDeviceController.isHushed();
        }
    
    /**
     * Declared never null because the group logic falls back to the default group.
     */
    @NotNull
    public DeviceGroup getDeviceGroupOrDefaultGroup()
        {
        return deviceGroupLogic().getDeviceGroupForDevice(device);
        }
    
    /**
     * Set on location or group changes; may be null before the first one.
     */
    public DeviceGroupController getDeviceGroupController()
        {
        return deviceGroupController;
        }
    
    public boolean shouldApplyDefaultAssignments()
        {
        // Needs a docked agent and unassigned recording enabled, and the state must not be
        // ALLOCATED, PERMANENT or ESIM_PROVISIONING.
        final ExternalAgentDeviceController externalAgentDeviceController = getExternalAgentController();
        return externalAgentDeviceController != null && externalAgentDeviceController.isDocked()
                && getLogic().getSettings().get().isUnassignedRecordingEnabled()
                && !List.of(
                    DeviceAssignmentState.ALLOCATED, 
                    DeviceAssignmentState.PERMANENT,
                    DeviceAssignmentState.ESIM_PROVISIONING
                    ).contains(getAssignmentState());
        }
    
    /**
     * Audits the return with the standard returned template.
     */
    public void applyDefaultAssignments()
        { 
        applyDefaultAssignments(AuditTemplateType.DEVICE_RETURNED);
        }
    
    /**
     * Looks up the configured unassigned-recording user and that user's default profile and WiFi
     * profile, then asks the device logic for a SINGLE assignment. A missing user or profile stops
     * silently. The licence intent is passed on even when null.
     */
    public void applyDefaultAssignments(AuditTemplateType deviceReturnedType)
        {
        try(TraceSpan span = getLogic().traceRecorder("default-assign").startSpan("DeviceController.applyDefaultAssignments"))
            {
            PssUserOrGroup operator;
            DeviceProfile deviceProfile;
            WifiProfile wifiProfile;
            String username = logic.getSettings().get().getUnassignedRecordingUsername();
            try (PssHibernateThreadContext context = logic.getReadOnlyContext())
                {
                operator = context.db.pssUsersAndGroups.findByName(username, PssUserOrGroup.PssUserType.USER, true);
                if(operator == null)
                    return;

                deviceProfile = getLogic().deviceLogic().selectDefaultProfile(operator, getCapabilities().getFamily(), true);
                if (deviceProfile == null)
                    return;

                wifiProfile = getLogic().deviceLogic().selectDefaultWifiProfile(operator);
                }
            
            AssignDeviceIntent assignDeviceIntent = getLogic().deviceLogic().getLicenceManager().tryGetLicenceToAssignDevice(this);
            getLogic().deviceLogic().assignDeviceOperator(this, operator, deviceProfile, ObjectUtil.areEqual(deviceProfile, deviceProfile), wifiProfile, ObjectUtil.areEqual(wifiProfile, wifiProfile), DeviceAssignmentMode.SINGLE, null, assignDeviceIntent, false, span, deviceReturnedType);
            }
        }
    
    private DeviceGroupLogic deviceGroupLogic()
        {
        // Resolved on each call from the dependency resolver.
        return logic.dependencyResolver().getInstanceOf(DeviceGroupLogic.class);
        }
    
    private AuditTemplateType getEscalationAuditTemplate(boolean escalated)
        {
        // Hushed devices use the discreet templates.
        if (isHushed())
            {
            return escalated
                ? AuditTemplateType.DEVICE_DISCREET_ESCALATION_STARTED
                : AuditTemplateType.DEVICE_DISCREET_ESCALATION_STOPPED;
            }
        else
            {
            return escalated
                ? AuditTemplateType.DEVICE_ESCALATION_STARTED
                : AuditTemplateType.DEVICE_ESCALATION_STOPPED;
            }
        }
    
    public synchronized void setLastAssignedOperator(final PssUserOrGroup operator)
        {
        // Persists only on a change; null clears the operator.
        if(!ObjectUtil.areEqual(operator, device.getLastAssignedOperator()))
            {
            device.setLastAssignedOperator(operator);
            log.trace("Last Assigned Operator set to %s ", operator);
            deviceUpdated(DeviceControllerPersister.DeviceChangeType.PERSISTENT);
            }
        }
    
    public boolean wasDeviceForceUnassigned()
        {
        // True while a force-unassign time is recorded; setAssignedOperator clears it.
        return device.getForceUnassignTime() != null;
        }

    }
