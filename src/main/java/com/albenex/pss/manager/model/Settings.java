package com.albenex.pss.manager.model;
import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.ccvault2.CCVaultV2Config;
import com.albenex.pss.manager.logic.onvif.OnvifConfigDto;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.util.ObjectUtil;
import jakarta.persistence.Entity;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Persistent settings entity. Each field carries an AuditField annotation, which either names the
 * audit event type that a change to it belongs to or marks it as ignored.
 */
@Entity
public class Settings extends HibernateEntity implements Cloneable {

    //<editor-fold desc="Initial setup fields">

    @AuditField(ignore = true)
    private InitSettings initSettings;

    //</editor-fold>

    // <editor-fold desc="Storage watch">

    @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
    private Integer filesystemWarningLevelPercent;

    /**
     * Marked ignore, so changes to the deletion policy reference are not recorded under any
     * settings audit event.
     */
    @AuditField(ignore = true)
    private DeletionPolicy deletionPolicy;

    /**
     * Marked ignore, so changes to this scheduled report reference are not recorded under any
     * settings audit event.
     */
    @AuditField(ignore = true)
    private ScheduledReport incidentRetentionScheduledReport;

    //</editor-fold>

    //<editor-fold desc="Playback settings">

    /** The number of seconds between a video being recorded and playback no longer requiring a 'reason' to be entered by the user. */
    @AuditField(eventType = AuditEntry.EventType.PLAYBACK_POLICY_UPDATED)
    private Integer playbackReasonRequiredSecsSinceRecorded;

    //</editor-fold>

    //<editor-fold desc="Sharing settings">

    @AuditField(eventType = AuditEntry.EventType.SHARING_POLICY_UPDATED)
    private String defaultAnonymousLinkEmail;

    /**
     * The number of seconds until the link expires (zero means it never expires).
     */
    @AuditField(eventType = AuditEntry.EventType.SHARING_POLICY_UPDATED)
    private int defaultAnonymousLinkExpiryTime;

    /**
     * The ShareableVideo.ALLOW_EXTERNAL_DOWNLOAD and ShareableVideo.ALLOW_EXTERNAL_PLAYBACK bits that will be set by
     * default on new anonymous links.
     */
    @AuditField(eventType = AuditEntry.EventType.SHARING_POLICY_UPDATED)
    private int defaultAnonymousLinkPermissions;

    //</editor-fold>

    //<editor-fold desc="Device settings">

    /** When downloading backups from the device, download files that are bigger than this threshold and flag the footage as mothballed. */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private long downloadThrottleSize;

    /** Flag as to whether to enable mothballing of footage (and thus whether to display the functionality). */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean enableMothballedDownloads;

    //</editor-fold>

    //<editor-fold desc="Auto file export settings">

    @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
    private AutoExportMode autoFileExportMode;

    @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
    private String autoFileExportPath;

    @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
    private String autoFileExportName;

    @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
    private AutoFileMetadataFile autoFileMetadataFile;


    //</editor-fold>

    //<editor-fold desc="Export settings">

    @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
    private ExportJob.ExportDvdMedia defaultDvdMedia;

    @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
    private boolean canOverrideDvdMedia;

    //</editor-fold>

    //<editor-fold desc="VDS Centre Settings">

    @AuditField(eventType = AuditEntry.EventType.VDS_CENTRAL_MANAGER_UPDATED)
    private boolean vdsCentralManager;

    //</editor-fold>

    //<editor-fold desc="VDS Site Settings">

    @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
    private boolean vdsConnectToServer;

    /** The site identifier to place in transfers (since this is a one to one mapping with the site there is no need to automatically generate one) */
    @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
    private String vdsSiteIdentifier;

    /**
     * JsonRedact marks this password for redaction when the settings are turned into JSON. The
     * field is still audited under VDS_SITE_SETTINGS_UPDATED.
     */
    @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
    @JsonRedact
    private String vdsSitePassword;

    @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
    private String cvmHost;

    /**
     * This is a boxed Integer rather than an int, so it can be null when no port has been set.
     * Callers must check for null before unboxing.
     */
    @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
    private Integer cvmPort;

    @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
    private boolean cvmUseSsl;

    @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
    private boolean vdsFetchSiteSecret;

    /** Automatically fetch incident metadata from associated incidents in the VDS centre */
    @AuditField(eventType = AuditEntry.EventType.AUTO_FETCH_SETTINGS_UPDATED)
    private boolean vdsAutoFetchMetadata;

    /** Automatically fetch incident footage from associated incidents in the VDS centre */
    @AuditField(eventType = AuditEntry.EventType.AUTO_FETCH_SETTINGS_UPDATED)
    private AutoFetchFootageMode vdsAutoFetchFootage;

    /** Whether to issue congestion warnings on incident transfers which take a long time. */
    @AuditField(eventType = AuditEntry.EventType.AUTO_FETCH_SETTINGS_UPDATED)
    private boolean vdsCongestionWarningEnabled;

    /** How long to wait before an incident not fetched by the VDS server in VDS centre client is tagged congested. */
    @AuditField(eventType = AuditEntry.EventType.AUTO_FETCH_SETTINGS_UPDATED)
    private int vdsCongestionWarningTimeHours;

    /** Whether to auto-cancel incident transfers which take a long time. */
    @AuditField(eventType = AuditEntry.EventType.AUTO_FETCH_SETTINGS_UPDATED)
    private boolean vdsAutoCancelEnabled;

    /** How long to wait before an incident not fetched by the VDS server in VDS centre client is tagged cancelled. */
    @AuditField(eventType = AuditEntry.EventType.AUTO_FETCH_SETTINGS_UPDATED)
    private int vdsAutoCancelTimeHours;

    //</editor-fold>

    //<editor-fold desc="VDS Site Replication Settings">

    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsShareKeyConfiguration;

    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateRoles;

    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateUsers;

    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateDeviceProfiles;

    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateWifiProfiles;

    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateVehicleNetworkProfiles;

    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateVideoDeletionPolicies;

    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateReportDeletionPolicies;

    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateExportDeletionPolicies;

    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateIncidentDeletionPolicies;

    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateAuditLogsDeletionPolicies;

    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateUserDefinedFields;

    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateDeviceImages;

    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsSynchroniseSiteClocks;

    //</editor-fold>

    //<editor-fold desc="Device & Docking Station settings">

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean deviceDiscoveryEnabled;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean touchAssignFullBatteryRequired;

    /**
     * Measured in minutes, matching the field name.
     */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private int touchAssignMinChargeTimeMinutes;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private DeviceAssignmentMode defaultDeviceAssignmentMode;

    /** Whether to show new devices an initialisation screen that shows the device ID as a barcode. */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean showQrCodeBootstrapScreen;

    /** Whether to ask each new camera to digitally sign its footage, if possible. */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean deviceFootageSigningEnabled;

    /** Whether to enforce always-on maintenance mode on all devices when docked. */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean deviceMaintenanceDockedEnabled;

    /** Whether to enforce scheduled maintenance mode on all devices when docked. */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean deviceScheduledMaintenanceEnabled;

    /**
     * Hour of the day for the scheduled maintenance. It only matters when
     * deviceScheduledMaintenanceEnabled is set.
     */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private int deviceScheduledMaintenanceHour;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean missingDeviceThresholdEnabled;

    /** The max time between device contacts before the device is hidden from the GUI. */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private int missingDeviceThresholdHours;

    @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
    private boolean firmwareAutoUpgradeEnabled;

    @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
    private boolean firmwareVehicleAutoUpgradeEnabled;

    @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
    private boolean dcAutoUpgradeEnabled;

    /**
     * The start and end of the docking-station upgrade window are plain ints. This class itself
     * does not check their range or order.
     */
    @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
    private int dcAutoUpgradeWindowStartTime;

    @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
    private int dcAutoUpgradeWindowEndTime;

    @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
    private boolean ecAutoUpgradeEnabled;

    @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
    private boolean firmwareUseLatestByDefault;

    //</editor-fold>

    //<editor-fold desc="Device charging settings">

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean partialChargeBattery;

    /** After waiting for the camera to report its charging status, search for the device on all the docking stations anyway. */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean deviceExpectConnectivityOnCharger;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private int deviceConnectionLossRestartTime;

    /** Whether to allow cameras to register new Shifts while outside of the dockcell, without ending any old Shifts - in effect allowing ad-hoc reservations. */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean shiftLongFieldTrips;

    /** The number of minutes that can be marked by the software as part of the same Shift. */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private int maxShiftTimeMinutes;

    /** If we note a newly visible device is undocked we will check if there are any assumed recording parameters that can be applied in order to integrate lost footage. */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean unassignedRecordingEnabled;

    /** To ensure that a deleted user can still be used for assigning footage, they may be inlined here. This is only used if no user exists with the same name (username) as this.*/
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private String unassignedRecordingUsername;

    /** Whether to register device button presses in subsequent new incident audit logs. */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean includeAllButtonPressesInAuditLog;

    /** Whether to shutdown devices when they become charged during a charge/sync/assign operation. */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean shutdownWhenCharged;

    /** The default device family to use when we add a device profile via an action where we cannot explicitly specify the device profile family. */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private DeviceProfileFamily defaultDeviceProfileFamily;

    //</editor-fold>

    //<editor-fold desc="Backup settings">

    @AuditField(eventType = AuditEntry.EventType.BACKUP_SETTINGS_UPDATED)
    private BackupMode backupMode;

    /**
     * Stored as a long, unlike the other backup fields in this group. This class does not say
     * which unit it uses.
     */
    @AuditField(eventType = AuditEntry.EventType.BACKUP_SETTINGS_UPDATED)
    private long backupInterval;

    @AuditField(eventType = AuditEntry.EventType.BACKUP_SETTINGS_UPDATED)
    private int backupRetainDays;

    @AuditField(eventType = AuditEntry.EventType.BACKUP_SETTINGS_UPDATED)
    private int backupRetainHours;

    /**
     * This field has no AuditField annotation, unlike the other fields in this group.
     */
    private boolean backupAvoidBusyTimes;

    //</editor-fold>

    //<editor-fold desc="Web settings">

    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private int sessionTimeout;

    /**
     * Kept separate from sessionTimeout, and both changes are audited as
     * WEB_LOGIN_SETTINGS_UPDATED.
     */
    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private int extendedSessionTimeout;

    @AuditField(eventType = AuditEntry.EventType.WEB_MAP_SETTINGS_UPDATED)
    private MapSettings mapSettings;

    /** Text to display below the login box - typically used for a warning/notification that the system is for authorised users only with a reference to the law. */
    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private String webLoginWarning;

    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private boolean requireUserAgreement;

    /** Title of user agreement boxes. */
    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private String userAgreementTitle;

    /** The HTML text for the user agreement. */
    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private String webLoginUserAgreement;

    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private String userAgreementAcceptanceText;

    /**
     * Marked ignore, so updating this timestamp creates no audit entry by itself.
     */
    @AuditField(ignore = true)
    private Date lastUserAgreementChange;

    // </editor-fold>

    // <editor-fold desc="Two-factor Authentication">

    @AuditField(eventType = AuditEntry.EventType.TWO_FACTOR_AUTHENTICATION_SETTINGS_UPDATED)
    private TwoFactorAuthenticationType twoFactorAuthenticationType;

    @AuditField(eventType = AuditEntry.EventType.TWO_FACTOR_AUTHENTICATION_SETTINGS_UPDATED)
    private LoginByEmailSettings loginByEmailSettings;

    //</editor-fold>

    //<editor-fold desc="Default security settings">

    @AuditField(eventType = AuditEntry.EventType.SHAREABLE_KEY_UPDATED)
    private Key defaultShareableKey;

    @AuditField(eventType = AuditEntry.EventType.WIFI_PROFILE_UPDATED)
    private WifiProfile defaultWifiProfile;

    //</editor-fold>

    //<editor-fold desc="Report Settings">

    @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
    private int reportsAutoDeleteMinAge;

    @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
    private LocalTime scheduledReportTime;

    /** The organisation name to print in audit reports. */
    @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
    private String pdfAuditLogOrganizationName;

    @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
    private boolean reportsDownloadAsZip;

    @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
    private boolean reportsDownloadAsCsv;

    //</editor-fold>

    // <editor-fold desc="RTSP Settings">

    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private boolean rtspServerEnabled;

    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private RtspAuthMode rtspAuthMode;

    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private String rtspServerUser;

    /**
     * JsonRedact marks this RTSP password for redaction when the settings are turned into JSON.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    @JsonRedact
    private String rtspServerPass;

    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private RtspVideoCodec rtspVideoCodec;

    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private RtspAudioCodec rtspAudioCodec;

    /**
     * Starts as an empty list, so a newly built Settings never holds a null output list.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private List<RtspOutput> rtspOutputs = new ArrayList<>();

    /**
     * Starts as an empty list, so a newly built Settings never holds a null IP list.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private List<RtspOutputIp> rtspOutputIps = new ArrayList<>();

    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private RtspMultiDeviceMode rtspMultiDeviceMode;

    /**
     * A primitive int, so it reads as 0 when it has never been set.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private int rtspServerPort;

    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private boolean rtspHistoricFootage;

    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private boolean rtspAutoChannelAssignmentEnabled;

    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private boolean rtspBackChannelAudioEnabled;

    /**
     * The back-channel codec uses the same RtspAudioCodec enum as the main audio stream, so the
     * same name mappings apply to it.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private RtspAudioCodec rtspBackChannelAudioCodec;

    //</editor-fold>

    //<editor-fold desc="Incident export settings">

    @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
    private boolean incidentAutoExportEnabled;

    @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
    private ExportProfile incidentAutoExportProfile;

    @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
    private boolean exportsHardwareAccelerated;

    //</editor-fold>

    //<editor-fold desc="Locale Settings">

    @AuditField(eventType = AuditEntry.EventType.LOCALE_SETTINGS_UPDATED)
    private String serverLocale;

    @AuditField(eventType = AuditEntry.EventType.LOCALE_SETTINGS_UPDATED)
    private boolean useServerLocaleForLogin;

    @AuditField(eventType = AuditEntry.EventType.LOCALE_SETTINGS_UPDATED)
    private String wgDefaultLocale;

    //</editor-fold>

    //<editor-fold desc="Player Settings">

    @AuditField(eventType = AuditEntry.EventType.PLAYER_SETTINGS_UPDATED)
    private PlayQuality defaultPlayQuality;

    //</editor-fold>

    //<editor-fold desc="External App Configuration Settings">

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean externalAppConfigEnabled;

    //</editor-fold>

    @AuditField(eventType = AuditEntry.EventType.CC_SETTINGS_UPDATED)
    private CCVaultV2Config ccVaultV2Config;

    //<editor-fold desc="Enum type">

    public enum BackupMode {
        /**
         * NOT_SET is a third state, kept apart from ENABLED and DISABLED.
         */
        ENABLED,
        DISABLED,
        NOT_SET
    }

    /**
     * DEFAULT is a separate constant from the others. It does not enable fetching in either of the
     * methods below.
     */
    public enum AutoFetchFootageMode {
        NONE,
        INCIDENT,
        ALL,
        DEFAULT,

        /** Like INCIDENT but only for locally or centrally controlled incidents that are still transferring or unsynced and not from the local basestation. */
        COMMITTED_INCIDENT;

        /**
         * Whether a footage transfer is required for this incident, based on the mode settings.
         * @param incident The incident.
         * @return True if we should fetch for this incident, false otherwise
         */
        public boolean fetchIncidentFootage(Incident incident) {
            // Java binds && tighter than ||, so INCIDENT returns true for every incident without
            // looking at it. The control-state, sync-state and basestation checks apply only to
            // COMMITTED_INCIDENT. For COMMITTED_INCIDENT, an incident that is LOCAL and
            // TRANSFERRING on a non-local basestation gives true, while the same incident in any
            // other sync state gives false. NONE, ALL, DEFAULT and any other mode always give
            // false here.
            return this == INCIDENT || this == COMMITTED_INCIDENT
                    && (incident.getControlState() == IncidentControlState.LOCAL || incident.getControlState() == IncidentControlState.CENTRE)
                    && (incident.getSyncState() == IncidentSyncState.TRANSFERRING || incident.getSyncState() == IncidentSyncState.COMMIT_UNSYNCED)
                    && !ObjectUtil.areEqual(incident.getBasestation(), Basestation.LOCAL);
        }

        /**
         * Only ALL asks for all footage. DEFAULT does not count as ALL here, and neither does
         * INCIDENT or COMMITTED_INCIDENT. Those two modes are decided per incident by
         * fetchIncidentFootage instead.
         */
        public boolean fetchAllFootage() {
            return this == ALL;
        }
    }

    public enum RtspVideoCodec {
        MPEG4,
        H264;

        public String getGenetecCodecName() {
            // Locale.ROOT keeps the lowercasing the same on every server locale, so MPEG4 always
            // becomes "mpeg4" and H264 becomes "h264". A default-locale lowercase could change
            // letters such as 'I' on some locales.
            return name().toLowerCase(Locale.ROOT);
        }

        public OnvifConfigDto.OnvifDeviceVideoCodec getOnvifCodec() {
            // valueOf(name()) needs a constant with exactly the same name in
            // OnvifDeviceVideoCodec. Renaming or adding a constant here without a matching one
            // there makes this call throw IllegalArgumentException at runtime.
            return OnvifConfigDto.OnvifDeviceVideoCodec.valueOf(name());
        }

        public String getRtspEndpointCodecName() {
            // Anything that is not MPEG4 maps to "h264". A new constant added to this enum would
            // silently get the H264 endpoint name unless this line is changed too.
            return this == MPEG4 ? "mpeg4" : "h264";
        }

        public Codec toCodec() {
            // Anything that is not MPEG4 maps to Codec.H264. A new constant added to this enum
            // needs its own branch here.
            return this == MPEG4 ? Codec.MPEG4 : Codec.H264;
        }
    }

    public enum RtspAudioCodec {
        G711_ULAW,
        AAC;

        public String getGenetecCodecName() {
            switch (this) {
                case G711_ULAW: return "g711";
                case AAC: return "aac";
                // Both current constants are handled above, so this branch is never reached today.
                // A constant added later would get null here, and callers must then cope with a
                // null codec name.
                default: return null; // ignore other formats
            }
        }

        public OnvifConfigDto.OnvifDeviceAudioCodec getOnvifCodec() {
            // valueOf(name()) needs a constant with exactly the same name in
            // OnvifDeviceAudioCodec, for example G711_ULAW or AAC. Otherwise this call throws
            // IllegalArgumentException.
            return OnvifConfigDto.OnvifDeviceAudioCodec.valueOf(name());
        }

        public String getRtspEndpointCodecName() {
            // Anything that is not G711_ULAW maps to "aac". A new constant added to this enum
            // would silently get the AAC endpoint name.
            return this == G711_ULAW ? "ulaw" : "aac";
        }

        public Codec toCodec() {
            // Anything that is not G711_ULAW maps to Codec.AAC. A new constant added to this enum
            // needs its own branch here.
            return this == G711_ULAW ? Codec.ULAW : Codec.AAC;
        }
    }

    public enum VideoDisplayMode {
        LIST,
        GALLERY,
        NONE,
        LARGE
    }

    public enum RtspMultiDeviceMode {
        OFF,
        MULTI_IP,
        MULTI_DOMAIN
    }

    public enum RtspAuthMode {
        NONE,
        BASIC,
        BASIC_WITH_ONVIF_AUTH
    }

    public enum AutoExportMode {
        NONE,
        FILE_EXPORT,
        CLEARANCE_EXPORT,
        MIDDLEWARE_EXPORT
    }

    public enum RtspChannelAssignmentMode {
        ASSIGNED_OPERATOR,
        VISIBLE_DEVICE,
        CONNECTED_VISIBLE_DEVICE
    }

    public enum RtspBlockFillMode {
        FILL,
        BALANCED
    }

    public enum RtspBlockExpansionMode {
        AS_NEEDED,
        PREALLOCATE
    }

    //</editor-fold>

}
