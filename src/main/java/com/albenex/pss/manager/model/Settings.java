/*
 * Holds the server-wide configuration as one persisted entity, with its mapping annotations on the
 * getters and each field tagged by AuditField with an audit event type. Callers change groups of
 * settings through update methods that compare incoming values with stored ones, write what
 * differs and report whether anything changed. Most of them skip null arguments, but some
 * overwrite unconditionally or apply null on purpose. Several getters fill in defaults or read
 * from the InitSettings passed to setDefaults, which must run before those getters are used. clone
 * makes a shallow copy, then gives the copy its own deletion policy, RTSP lists and most embedded
 * settings objects.
 */
package com.albenex.pss.manager.model;
import com.albenex.pss.database.hibernate.HibernateEntity;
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
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycleConfig;
import com.albenex.pss.manager.model.selfservice.SelfServiceSettings;
import com.albenex.pss.manager.model.watermarks.ThumbnailWatermarkSettings;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.albenex.pss.mediaserver.VideoDownloaderProtection;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.validation.constraints.NotNull;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.hibernate.annotations.Type;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.logic.ivr.CCPatrolInCarConfig;
import com.albenex.pss.manager.logic.ivr.IvrConfig;
import com.albenex.pss.util.StringUtil;
import jakarta.persistence.Column;
import jakarta.persistence.Transient;
import java.sql.Types;
import org.hibernate.annotations.JdbcTypeCode;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import java.util.Objects;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.JoinTable;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import org.hibernate.type.SqlTypes;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigUserType;
import java.util.Optional;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdtoUserType;
import com.albenex.pss.database.hibernate.UuidUserType;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewCycleDateHelper;
import com.albenex.pss.manager.webserver.api.dto.CryptographyAdto;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleConfigAdto;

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
     * Set by the constructor or the protected setter. The deletion-policy update methods edit this
     * object in place instead of replacing it, so it must be non-null before any of them runs.
     * clone gives the copy its own instance through clonePolicy.
     */
    @AuditField(ignore = true)
    private DeletionPolicy deletionPolicy;

    /**
     * One-to-one link to a report entity. updateDeletionPolicy replaces it wholesale, null
     * included. clone leaves the same entity shared between original and copy.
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

    /**
     * Raw stored value, which may be null. autoFileExportPath() resolves it to a default directory
     * when it is null or empty. updateExportSettings writes it only while the export mode is
     * FILE_EXPORT.
     */
    @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
    private String autoFileExportPath;

    /**
     * Raw stored value, which may be null. autoFileExportName() swaps in the InitSettings default
     * when it is empty. updateExportSettings writes it only while the mode is FILE_EXPORT.
     */
    @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
    private String autoFileExportName;

    /**
     * updateAutoFileMetadataFile replaces this as a whole object when its enable flag, suffix or
     * template differs from the incoming settings.
     */
    @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
    private AutoFileMetadataFile autoFileMetadataFile;

    //</editor-fold>

    //<editor-fold desc="Export settings">

    @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
    private ExportJob.ExportDvdMedia defaultDvdMedia;

    /**
     * Paired with defaultDvdMedia. updateExportSettings changes it only for a non-null Boolean
     * whose value differs.
     */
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
     * Redacted from JSON output, like the other password and secret fields here.
     * clearVdsConfiguration resets it to an empty string, not null.
     */
    @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
    @JsonRedact
    private String vdsSitePassword;

    /**
     * The getter maps this to column vds_server_rmi_host. updateVdsSiteSettings ignores null or
     * empty hosts, so only clearVdsConfiguration or the setter can empty it.
     */
    @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
    private String cvmHost;

    /**
     * Nullable port. cvmPort() resolves null to the brand's default web listen port, while the
     * protected getter exposes the raw value for persistence.
     */
    @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
    private Integer cvmPort;

    /**
     * Mapped as a not-null column named vds_server_rmi_use_ssl. clearVdsConfiguration turns it
     * off.
     */
    @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
    private boolean cvmUseSsl;

    /**
     * Part of the site settings written by updateVdsSiteSettings. clearVdsConfiguration resets it
     * to false.
     */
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

    /**
     * updateVdsReplicationSettings asserts that users replication implies roles replication, so
     * this flag must be on whenever vdsReplicateUsers is.
     */
    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateRoles;

    /**
     * Can be true only together with vdsReplicateRoles, under the assertion in
     * updateVdsReplicationSettings.
     */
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

    /**
     * Not among the flags compared or written by updateVdsReplicationSettings. It changes only
     * through its own setter.
     */
    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateAgencyId;

    /**
     * Passed as vdsReplicateSynchroniseClocks in the long updateVdsReplicationSettings overload,
     * where it comes before the device-images flag in argument order.
     */
    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsSynchroniseSiteClocks;

    //</editor-fold>

    //<editor-fold desc="Device & Docking Station settings">

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean deviceDiscoveryEnabled;

    /**
     * updateDevicesSettings sets this from a non-null argument. The same argument also decides
     * whether the minimum charge time below may change.
     */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean touchAssignFullBatteryRequired;

    /**
     * Written by updateDevicesSettings only when that call also passes
     * touchAssignFullBatteryRequired as false. The value stored in this object plays no part in
     * that check.
     */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private int touchAssignMinChargeTimeMinutes;

    /**
     * Not-null column. updateDevicesSettings replaces it only with a non-null mode that differs by
     * identity.
     */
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
     * Plain int, with no range check here. updateDevicesSettings compares it by boxing through
     * Objects.equals.
     */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private int deviceScheduledMaintenanceHour;

    /**
     * Paired with missingDeviceThresholdHours. Both change through updateDevicesSettings or their
     * own setters.
     */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean missingDeviceThresholdEnabled;

    /** The max time between device contacts before the device is hidden from the GUI. */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private int missingDeviceThresholdHours;

    /**
     * All firmware flags and the upgrade window are written together by updateFirmwareSettings,
     * which assigns every value and reports no change.
     */
    @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
    private boolean firmwareAutoUpgradeEnabled;

    @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
    private boolean firmwareVehicleAutoUpgradeEnabled;

    @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
    private boolean dcAutoUpgradeEnabled;

    /**
     * Plain int stored as given. Neither updateFirmwareSettings nor the protected setter checks
     * its range or its order against the end time.
     */
    @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
    private int dcAutoUpgradeWindowStartTime;

    /**
     * Stored as given. Nothing here checks that it follows dcAutoUpgradeWindowStartTime.
     */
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

    /**
     * Updated by updateDevicesSettings for a non-null argument and by
     * updateDeviceProfileConfigSettings whenever the value differs.
     */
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
     * Primitive long. updateBackupSettings compares a boxed Long with equals, which boxes this
     * field, so equal numbers count as unchanged.
     */
    @AuditField(eventType = AuditEntry.EventType.BACKUP_SETTINGS_UPDATED)
    private long backupInterval;

    /**
     * Changed by updateBackupSettings for a differing argument, and by updateBackupsSettings only
     * when backups are enabled.
     */
    @AuditField(eventType = AuditEntry.EventType.BACKUP_SETTINGS_UPDATED)
    private int backupRetainDays;

    /**
     * Same rules as backupRetainDays: written when enabling backups or when a differing non-null
     * value is passed.
     */
    @AuditField(eventType = AuditEntry.EventType.BACKUP_SETTINGS_UPDATED)
    private int backupRetainHours;

    /**
     * Carries no AuditField annotation. updateBackupSettings writes it, but
     * getBackupAvoidBusyTimes returns the InitSettings value instead of this field.
     */
    private boolean backupAvoidBusyTimes;

    //</editor-fold>

    //<editor-fold desc="Web settings">

    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private int sessionTimeout;

    /**
     * updateWebLoginSettings stores 10 here when its argument is null, the same as for
     * sessionTimeout.
     */
    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private int extendedSessionTimeout;

    /**
     * updateWebMapSettings replaces this only when the new settings differ. clone gives the copy
     * its own serialised copy.
     */
    @AuditField(eventType = AuditEntry.EventType.WEB_MAP_SETTINGS_UPDATED)
    private MapSettings mapSettings;

    /** Text to display below the login box - typically used for a warning/notification that the system is for authorised users only with a reference to the law. */
    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private String webLoginWarning;

    /**
     * A change to this flag also stamps lastUserAgreementChange in updateWebLoginSettings.
     */
    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private boolean requireUserAgreement;

    /** Title of user agreement boxes. */
    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private String userAgreementTitle;

    /** The HTML text for the user agreement. */
    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private String webLoginUserAgreement;

    /**
     * Stored as an empty string, not null, when updateWebLoginSettings receives null.
     */
    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private String userAgreementAcceptanceText;

    /**
     * Excluded from auditing. updateWebLoginSettings sets it one second ahead of the current time
     * whenever the agreement text or the requirement flag changes.
     */
    @AuditField(ignore = true)
    private Date lastUserAgreementChange;

    // </editor-fold>

    // <editor-fold desc="Two-factor Authentication">

    @AuditField(eventType = AuditEntry.EventType.TWO_FACTOR_AUTHENTICATION_SETTINGS_UPDATED)
    private TwoFactorAuthenticationType twoFactorAuthenticationType;

    /**
     * Written by updateLoginTwoFactorAuthenticationSettings together with the two-factor type.
     * clone gives the copy its own serialised copy.
     */
    @AuditField(eventType = AuditEntry.EventType.TWO_FACTOR_AUTHENTICATION_SETTINGS_UPDATED)
    private LoginByEmailSettings loginByEmailSettings;

    //</editor-fold>

    //<editor-fold desc="Default security settings">

    @AuditField(eventType = AuditEntry.EventType.SHAREABLE_KEY_UPDATED)
    private Key defaultShareableKey;

    /**
     * Lazy many-to-one reference. clone shares the same entity instance between original and copy.
     */
    @AuditField(eventType = AuditEntry.EventType.WIFI_PROFILE_UPDATED)
    private WifiProfile defaultWifiProfile;

    //</editor-fold>

    //<editor-fold desc="Report Settings">

    @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
    private int reportsAutoDeleteMinAge;

    /**
     * Declared not-null on its getter. updateReportSettings replaces it only with a non-null time
     * that is not equal to the stored one.
     */
    @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
    private LocalTime scheduledReportTime;

    /** The organisation name to print in audit reports. */
    @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
    private String pdfAuditLogOrganizationName;

    /**
     * Changed by updateReportSettings only for a non-null Boolean that differs.
     */
    @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
    private boolean reportsDownloadAsZip;

    /**
     * Changed by updateReportSettings only for a non-null Boolean that differs.
     */
    @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
    private boolean reportsDownloadAsCsv;

    //</editor-fold>

    // <editor-fold desc="RTSP Settings">

    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private boolean rtspServerEnabled;

    /**
     * Declared not-null on its getter and assigned unconditionally by updateRtspSettings.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private RtspAuthMode rtspAuthMode;

    /**
     * An empty user makes updateRtspSettings clear rtspServerPass.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private String rtspServerUser;

    /**
     * Kept when updateRtspSettings receives an empty password for a non-empty user, so an empty
     * value leaves it unchanged. Redacted from JSON output.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    @JsonRedact
    private String rtspServerPass;

    /**
     * Not-null column, assigned as given by updateRtspSettings.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private RtspVideoCodec rtspVideoCodec;

    /**
     * Not-null column, assigned as given by updateRtspSettings.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private RtspAudioCodec rtspAudioCodec;

    /**
     * Element collection ordered by an ordinal column. clone replaces it in the copy with an
     * unmodifiable list of cloned elements.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private List<RtspOutput> rtspOutputs = new ArrayList<>();

    /**
     * Same storage and cloning rules as rtspOutputs. updateRtspSettings skips both lists together
     * when told to ignore output changes.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private List<RtspOutputIp> rtspOutputIps = new ArrayList<>();

    /**
     * Assigned unconditionally by updateRtspSettings.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private RtspMultiDeviceMode rtspMultiDeviceMode;

    /**
     * Plain int port, assigned without range checks by updateRtspSettings.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private int rtspServerPort;

    /**
     * Assigned unconditionally by updateRtspSettings along with the other RTSP values.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private boolean rtspHistoricFootage;

    /**
     * Assigned unconditionally by updateRtspSettings.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private boolean rtspAutoChannelAssignmentEnabled;

    /**
     * Set through its setter from updateRtspSettings, together with the back channel codec.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private boolean rtspBackChannelAudioEnabled;

    /**
     * May be null. updateRtspSettings assigns it as given through the setter.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private RtspAudioCodec rtspBackChannelAudioCodec;

    //</editor-fold>

    //<editor-fold desc="Incident export settings">

    @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
    private boolean incidentAutoExportEnabled;

    /**
     * Cleared by updateExportSettings when auto export is turned off. That method sets it only
     * while auto export is enabled.
     */
    @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
    private ExportProfile incidentAutoExportProfile;

    /**
     * Changed by updateExportSettings only for a non-null Boolean that differs.
     */
    @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
    private boolean exportsHardwareAccelerated;

    //</editor-fold>

    //<editor-fold desc="Locale Settings">

    @AuditField(eventType = AuditEntry.EventType.LOCALE_SETTINGS_UPDATED)
    private String serverLocale;

    /**
     * Written together with serverLocale by updateLocaleSettings.
     */
    @AuditField(eventType = AuditEntry.EventType.LOCALE_SETTINGS_UPDATED)
    private boolean useServerLocaleForLogin;

    /**
     * updateLocaleSettings recomputes this from serverLocale with calculateWGDefaultLocale each
     * time it runs.
     */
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
         * Values stored by name of constant through the backup mode column.
         */
        ENABLED,
        DISABLED,
        /**
         * Separate from DISABLED. updateBackupsSettings only ever produces ENABLED or DISABLED,
         * never this value.
         */
        NOT_SET
    }

    /**
     * Only INCIDENT, COMMITTED_INCIDENT and ALL can make a fetch method return true. NONE and
     * DEFAULT get false from both methods.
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
            // Because && binds tighter than ||, INCIDENT returns true for every incident, while
            // COMMITTED_INCIDENT needs all three conditions. For example, a CENTRE-controlled
            // incident in COMMIT_UNSYNCED from a non-local basestation gives true, but the same
            // incident from Basestation.LOCAL gives false. Other modes return false without
            // touching the incident.
            return this == INCIDENT || this == COMMITTED_INCIDENT
                    && (incident.getControlState() == IncidentControlState.LOCAL || incident.getControlState() == IncidentControlState.CENTRE)
                    && (incident.getSyncState() == IncidentSyncState.TRANSFERRING || incident.getSyncState() == IncidentSyncState.COMMIT_UNSYNCED)
                    && !ObjectUtil.areEqual(incident.getBasestation(), Basestation.LOCAL);
        }

        /**
         * Unlike fetchIncidentFootage, this needs no incident and depends on the mode alone.
         */
        public boolean fetchAllFootage() {
            // ALL is the only mode for which this returns true.
            return this == ALL;
        }
    }

    public enum RtspVideoCodec {
        MPEG4,
        H264;

        /**
         * Both codec constants map to a lowercase name here.
         */
        public String getGenetecCodecName() {
            // Lower-cases the constant name with Locale.ROOT so the default locale cannot change
            // the result. MPEG4 gives mpeg4 and H264 gives h264.
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Maps to the ONVIF codec enum by constant name.
         */
        public OnvifConfigDto.OnvifDeviceVideoCodec getOnvifCodec() {
            // Relies on OnvifDeviceVideoCodec having a constant with the same name. valueOf throws
            // IllegalArgumentException for any name it lacks.
            return OnvifConfigDto.OnvifDeviceVideoCodec.valueOf(name());
        }

        /**
         * Endpoint names are chosen by comparison rather than by constant name.
         */
        public String getRtspEndpointCodecName() {
            // Two-way choice: anything other than MPEG4 yields h264, so a new constant would fall
            // into the h264 branch.
            return this == MPEG4 ? "mpeg4" : "h264";
        }

        /**
         * Maps each constant to the matching Codec value.
         */
        public Codec toCodec() {
            // As above, any constant other than MPEG4 maps to Codec.H264.
            return this == MPEG4 ? Codec.MPEG4 : Codec.H264;
        }
    }

    public enum RtspAudioCodec {
        G711_ULAW,
        AAC;

        /**
         * The names are spelled out per constant because G711_ULAW does not lower-case to the
         * wanted name.
         */
        public String getGenetecCodecName() {
            // With only two constants, the default branch cannot be reached today.
            switch (this) {
                // G711_ULAW maps to g711, dropping the ULAW suffix.
                case G711_ULAW: return "g711";
                case AAC: return "aac";
                default: return null; // ignore other formats
            }
        }

        /**
         * Maps to the ONVIF audio codec enum by constant name.
         */
        public OnvifConfigDto.OnvifDeviceAudioCodec getOnvifCodec() {
            // Needs OnvifDeviceAudioCodec to define G711_ULAW and AAC with the same spelling,
            // otherwise valueOf throws IllegalArgumentException.
            return OnvifConfigDto.OnvifDeviceAudioCodec.valueOf(name());
        }

        /**
         * The endpoint uses a different spelling than the name method above: G711_ULAW becomes
         * ulaw.
         */
        public String getRtspEndpointCodecName() {
            // Two-way choice: everything other than G711_ULAW yields aac.
            return this == G711_ULAW ? "ulaw" : "aac";
        }

        /**
         * Maps to the Codec enum, with G711_ULAW becoming Codec.ULAW.
         */
        public Codec toCodec() {
            // Any constant other than G711_ULAW maps to Codec.AAC.
            return this == G711_ULAW ? Codec.ULAW : Codec.AAC;
        }
    }

    /**
     * Used for both the dashboard and the search video views, each stored in its own field.
     */
    public enum VideoDisplayMode {
        LIST,
        GALLERY,
        NONE,
        LARGE
    }

    /**
     * Stored in rtspMultiDeviceMode and assigned as given by updateRtspSettings.
     */
    public enum RtspMultiDeviceMode {
        OFF,
        MULTI_IP,
        MULTI_DOMAIN
    }

    /**
     * Stored in rtspAuthMode, which the getter declares not-null.
     */
    public enum RtspAuthMode {
        NONE,
        BASIC,
        BASIC_WITH_ONVIF_AUTH
    }

    /**
     * getAutoFileExportMode reports NONE for a null stored value. Only FILE_EXPORT lets
     * updateExportSettings change the export path and name.
     */
    public enum AutoExportMode {
        NONE,
        FILE_EXPORT,
        CLEARANCE_EXPORT,
        MIDDLEWARE_EXPORT,
        CC_VAULT_EXPORT
    }

    /**
     * Never stored on this entity; getRtspChannelAssignmentMode reads it from InitSettings.
     */
    public enum RtspChannelAssignmentMode {
        ASSIGNED_OPERATOR,
        VISIBLE_DEVICE,
        CONNECTED_VISIBLE_DEVICE
    }

    /**
     * Read from InitSettings through getRtspBlockFillMode, not stored here.
     */
    public enum RtspBlockFillMode {
        FILL,
        BALANCED
    }

    /**
     * Read from InitSettings through getRtspBlockExpansionMode, not stored here.
     */
    public enum RtspBlockExpansionMode {
        AS_NEEDED,
        PREALLOCATE
    }

    /**
     * Mapped through CCAwareConfigUserType. clone gives the copy its own serialised copy.
     */
    @AuditField(eventType = AuditEntry.EventType.CC_SETTINGS_UPDATED)
    private CCAwareConfig ccAwareConfig;

    /**
     * Declared not-null on its getter. clone serialises its own copy for the clone.
     */
    @AuditField(eventType = AuditEntry.EventType.MOBILE_APP_SETTINGS_UPDATED)
    private MobileAppSettings mobileAppSettings;

    /**
     * Read by getCompanionAppUpdateInterval, which needs it to be non-null.
     */
    @AuditField(eventType = AuditEntry.EventType.MOBILE_APP_SETTINGS_UPDATED)
    private CompanionAppSettings companionAppSettings;

    /**
     * Mapped through its user type and deep-copied by clone.
     */
    @AuditField(eventType = AuditEntry.EventType.IVR_SETTINGS_UPDATED)
    private IvrConfig ivrConfig;

    /**
     * Mapped through its user type and deep-copied by clone.
     */
    @AuditField(eventType = AuditEntry.EventType.CC_PATROL_SETTINGS_UPDATED)
    private CCPatrolInCarConfig ccPatrolInCarConfig;

    /** The vault device configuration JSON, kept as received. */
    @AuditField(eventType = AuditEntry.EventType.CC_PATROL_SETTINGS_UPDATED, asJSON = true)
    private String ccPatrolVaultConfig;

    /**
     * updateBoundaryServiceSettings changes it only when the new address differs.
     */
    @AuditField(eventType = AuditEntry.EventType.BOUNDARY_SERVICE_UPDATED)
    private String boundaryServiceListenAddress;

    /**
     * Plain int. updateBoundaryServiceSettings compares it directly with the new port.
     */
    @AuditField(eventType = AuditEntry.EventType.BOUNDARY_SERVICE_UPDATED)
    private int boundaryServiceListenPort;

    /**
     * May be null in storage. getAiRedactionSettings replaces null with a new instance and keeps
     * it.
     */
    @AuditField(eventType = AuditEntry.EventType.AI_REDACTION_SETTINGS_UPDATED)
    private AiRedactionSettings aiRedactionSettings;

    /**
     * Declared not-null on its getter. clone gives the copy its own serialised copy.
     */
    @AuditField(eventType = AuditEntry.EventType.ASSISTED_TRANSCRIPTION_SETTINGS_UPDATED)
    private AssistedTranscriptionSettings assistedTranscriptionSettings;

    /**
     * Its AuditField asks for XML rendering, the only field here that does.
     */
    @AuditField(asXML = true, eventType = AuditEntry.EventType.USER_IMPORT_SETTINGS_UPDATED)
    private UserImportSettings userImportSettings;

    /**
     * Written together with dashboardVideoOrderByMode by updateDashboardSettings.
     */
    @AuditField(eventType = AuditEntry.EventType.VIDEO_LIST_SETTINGS_UPDATED)
    private VideoDisplayMode dashboardVideoDisplayMode;

    /**
     * Declared not-null on its getter and written by updateDashboardSettings.
     */
    @AuditField(eventType = AuditEntry.EventType.VIDEO_LIST_SETTINGS_UPDATED)
    private VideoFileSortOrder dashboardVideoOrderByMode;

    /**
     * Written together with searchVideoOrderByMode by updateSearchVideoSettings.
     */
    @AuditField(eventType = AuditEntry.EventType.VIDEO_LIST_SETTINGS_UPDATED)
    private VideoDisplayMode searchVideoDisplayMode;

    /**
     * Declared not-null on its getter.
     */
    @AuditField(eventType = AuditEntry.EventType.VIDEO_LIST_SETTINGS_UPDATED)
    private VideoFileSortOrder searchVideoOrderByMode;

    /**
     * Lazy many-to-one reference with a nullable join column. clone shares the same entity.
     */
    @AuditField(eventType = AuditEntry.EventType.CLEARANCE_AUTH_SETTINGS_UPDATED)
    private ClearanceServiceAuth defaultClearanceServiceAuth;

    /**
     * Only a setter and getter touch it. No update method here changes it.
     */
    @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
    private boolean fileSpaceFootageThresholdEnabled;

    /**
     * An Integer, so it can stay null. It is changed only through its setter.
     */
    @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
    private Integer fileSpaceFootageThreshold;

    /**
     * Paired with fileSpaceExportThreshold and changed only through setters.
     */
    @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
    private boolean fileSpaceExportThresholdEnabled;

    /**
     * Nullable Integer, changed only through its setter.
     */
    @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
    private Integer fileSpaceExportThreshold;

    /**
     * Paired with fileSpaceBackupThreshold.
     */
    @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
    private boolean fileSpaceBackupThresholdEnabled;

    /**
     * Nullable Integer, changed only through its setter.
     */
    @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
    private Integer fileSpaceBackupThreshold;

    /**
     * The three thumbnail expressions are replaced together by updateThumbnailExpressions, which
     * assigns all of them even when only one differs.
     */
    @AuditField(eventType = AuditEntry.EventType.THUMBNAIL_EXPRESSION_SETTINGS_UPDATED)
    private String thumbnailExpressionAudio;

    /**
     * Declared not-null on its getter. Set together with the audio and other expressions.
     */
    @AuditField(eventType = AuditEntry.EventType.THUMBNAIL_EXPRESSION_SETTINGS_UPDATED)
    private String thumbnailExpressionPdf;

    /**
     * Declared not-null on its getter. Set together with the other two expressions.
     */
    @AuditField(eventType = AuditEntry.EventType.THUMBNAIL_EXPRESSION_SETTINGS_UPDATED)
    private String thumbnailExpressionOther;

    /**
     * May be null. getThemeConfig then returns a fresh default ThemeConfig without storing it.
     */
    @AuditField(eventType = AuditEntry.EventType.THEME_CONFIG_UPDATED)
    private ThemeConfig themeConfig;

    /**
     * Mapped through the deprecated getter getoAuth2Settings to column o_auth2settings.
     */
    @AuditField(eventType = AuditEntry.EventType.AUTHENTICATION_SETTINGS_UPDATED)
    private OAuth2Settings oAuth2Settings;

    /**
     * The getter maps this to column escalation_requires_password. updateWebLoginSettings turns a
     * null argument into true.
     */
    @AuditField(eventType = AuditEntry.EventType.ROLE_ELEVATION_SETTINGS_UPDATED)
    private boolean elevationRequiresPassword;

    /**
     * Nullable, column escalation_timeout_minutes. updateWebLoginSettings copies its argument here
     * even when it is null.
     */
    @AuditField(eventType = AuditEntry.EventType.ROLE_ELEVATION_SETTINGS_UPDATED)
    private Integer elevationTimeoutMinutes;

    /**
     * Reached through getTimecodeTrackConfig and setTimecodeTrackConfig, not through accessors
     * named after the field.
     */
    @AuditField(eventType = AuditEntry.EventType.TIMECODE_TRACK_SETTINGS_UPDATED)
    private TimecodeTrackConfigAdto timecodeTrackBurninConfig;

    /**
     * updateDeviceProfileConfigSettings replaces this even with null, unlike its other nullable
     * arguments.
     */
    @AuditField(eventType = AuditEntry.EventType.STREAMING_SERVER_CONFIG_UPDATED)
    private DevagentConfigurationAdto streamingServerConfig;

    /**
     * May be null. getEmailProperties then returns EmailProperties.getDefault() without storing
     * it.
     */
    @AuditField(eventType = AuditEntry.EventType.EMAIL_PROPERTIES_UPDATED)
    private EmailProperties emailProperties;

    /**
     * May be null. getExternalNotifications then returns a new instance without storing it.
     */
    @AuditField(eventType = AuditEntry.EventType.EXTERNAL_NOTIFICATIONS_UPDATED)
    private ExternalNotifications externalNotifications;

    /**
     * Mapped through its user type and deep-copied by clone.
     */
    @AuditField(eventType = AuditEntry.EventType.SELF_SERVICE_SETTINGS_UPDATED)
    private SelfServiceSettings selfServiceSettings;

    /**
     * Replaced wholesale by updateAuthenticationSettings, with no change detection.
     */
    @AuditField(eventType = AuditEntry.EventType.REALM_SETTINGS_UPDATED)
    private RealmsSettings realmsSettings;

    /**
     * updateAutoIncidentCreationSettings assigns it every time and reports whether it differed.
     */
    @AuditField(eventType = AuditEntry.EventType.AUTO_INCIDENT_CREATION_SETTINGS_UPDATED)
    private AutoIncidentCreationSettings autoIncidentCreationSettings;

    /**
     * updateWatermarkSettings replaces it only when the new value differs.
     */
    @AuditField(eventType = AuditEntry.EventType.WATERMARK_SETTINGS_UPDATED)
    private WatermarkSettings watermarkSettings;

    /**
     * Written both by updateThumbnailExpressions, unconditionally, and by
     * updateThumbnailWatermarkSettings, only on a difference.
     */
    @AuditField(eventType = AuditEntry.EventType.THUMBNAIL_WATERMARK_SETTINGS_UPDATED)
    private ThumbnailWatermarkSettings thumbnailWatermarkSettings;

    /**
     * Declared not-null on its getter. clone gives the copy its own serialised copy.
     */
    @AuditField(eventType = AuditEntry.EventType.PLAYBACK_POLICY_UPDATED)
    private VideoDownloaderProtection videoDownloaderProtection;

    /**
     * updateAntivirusPolicy replaces it with the caller's object when any compared field differs.
     */
    @AuditField(eventType = AuditEntry.EventType.ANTIVIRUS_SETTINGS_UPDATED)
    private AntivirusPolicySettings antivirusPolicySettings;

    /**
     * Mapped through its user type and deep-copied by clone.
     */
    @AuditField(eventType = AuditEntry.EventType.IMPORT_EXPORT_CONFIG_UPDATED)
    private ImportExportConfig importExportConfig;

    /**
     * Plain int, changed only through its setter.
     */
    @AuditField(eventType = AuditEntry.EventType.DELETION_POLICY_UPDATE)
    private int videosScheduledDeletedInSecs;

    /**
     * Updated by both updateDevicesSettings and updateDeviceProfileConfigSettings, each of which
     * skips a null argument.
     */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private String bluetoothMacAddressRange;

    /**
     * Getter maps it to column grid_master_settings. updateGridCoreSettings edits this instance in
     * place, so it must be non-null first.
     */
    @AuditField(eventType = AuditEntry.EventType.GRID_CORE_SETTINGS_UPDATED)
    private GridCoreSettings gridCoreSettings;

    /**
     * updatePreviewFeatureSettings edits this instance in place through its getter, so a null
     * value would throw there.
     */
    @AuditField(eventType = AuditEntry.EventType.PREVIEW_FEATURES_UPDATED)
    private PreviewFeatureSettings previewFeatureSettings;

    /**
     * Written with incidentLabelField by updateIncidentUiSettings.
     */
    @AuditField(eventType = AuditEntry.EventType.GROUP_INCIDENT_CLIPS_BY_RECORDING)
    private boolean groupIncidentClipsByRecording;

    /**
     * Mapped as a CLOB and written by updateIncidentUiSettings.
     */
    @AuditField(eventType = AuditEntry.EventType.INCIDENT_SETTINGS_UPDATED)
    private String incidentLabelField;

    /**
     * Changed through updateVdsServerSettings only for a non-null Boolean that differs.
     */
    @AuditField(eventType = AuditEntry.EventType.WEB_SERVER_UPDATED)
    private boolean serverUseWebSocketFeeds;

    /**
     * Set by updateDevicesSettings from its downloadOldestFirst argument and by
     * updateDeviceProfileConfigSettings.
     */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean downloadOldestFilesFirst;

    /**
     * updateApiKeySettings and setApiKeySettings both replace it without comparing.
     */
    @AuditField(eventType = AuditEntry.EventType.API_KEY_SETTINGS_UPDATED)
    private ApiKeySettings apiKeySettings;

    /**
     * updateDeviceSecurity overwrites this even with null, while updateDeviceProfileConfigSettings
     * skips null.
     */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SECURITY_UPDATED)
    @JsonRedact
    private String deviceSecurityAdminPasswordEncrypted;

    /**
     * Same rules as the encrypted form: updateDeviceSecurity applies null,
     * updateDeviceProfileConfigSettings does not.
     */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SECURITY_UPDATED)
    @JsonRedact
    private String deviceSecurityAdminPasswordHashed;

    /**
     * Lazy many-to-one reference. clone shares the entity with the original.
     */
    @AuditField(eventType = AuditEntry.EventType.VEHICLE_NETWORK_PROFILE_UPDATED)
    private VehicleNetworkProfile defaultVehicleNetworkProfile;

    /**
     * updateCryptographySettings copies this from the DTO when it differs.
     */
    @AuditField(eventType = AuditEntry.EventType.CRYPTOGRAPHY_UPDATED)
    private boolean enabledFips;

    /**
     * getPublicWebUri reads this without a null check.
     */
    @AuditField(eventType = AuditEntry.EventType.WEB_SERVER_UPDATED)
    private WebServerConfig webServerConfig;

    /**
     * Its AuditField also names a UI bundle key, which no other field here does.
     */
    @AuditField(eventType = AuditEntry.EventType.DOCKCONTROLLER_SETTINGS, key = UiBundle.Key.auditEnableDeviceGroups)
    private boolean enableDeviceGroups;

    /**
     * updateDockControllerSettings replaces it when the normalised new settings differ.
     * getOffloadDefaultsIdentifier reads it with a null check.
     */
    @AuditField(eventType = AuditEntry.EventType.DOCKCONTROLLER_SETTINGS)
    private DockControllerSettings dockControllerSettings;

    /**
     * Boolean panel flag with a plain getter and setter.
     */
    @AuditField(eventType = AuditEntry.EventType.TVM_SETTINGS_UPDATED)
    private boolean showTvmEventsPanel;

    /**
     * Changed only through its setter.
     */
    @AuditField(eventType = AuditEntry.EventType.TVM_SETTINGS_UPDATED)
    private boolean tvmGlobalWallEnabled;

    /**
     * Changed only through its setter.
     */
    @AuditField(eventType = AuditEntry.EventType.TVM_SETTINGS_UPDATED)
    private boolean tvmUserWallEnabled;

    /**
     * Stored through UuidUserType. clone copies it by serialisation, like the embedded objects.
     */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private UUID agencyId;

    /**
     * updateDevicesSettings replaces it only with a non-null username that differs.
     */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private String defaultOwnerUsername;

    /**
     * Mapped through its user type and deep-copied by clone.
     */
    @AuditField(eventType = AuditEntry.EventType.USB_TRANSFER_SETTINGS_UPDATED)
    private UsbTransferConfig usbTransferConfig;

    /**
     * Redacted nowhere in this file and changed only through its setter.
     */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private String parGroupKeyEncrypted;

    /**
     * getVmSecurityConfig rebuilds a VmSecurityConfig from this value on every call.
     */
    @AuditField(eventType = AuditEntry.EventType.VMA_SECURITY_UPDATED)
    private VmaSecurityConfig vmaSecurityConfig;

    /**
     * Declared not-null on its getter. clone gives the copy its own serialised copy.
     */
    @AuditField(eventType = AuditEntry.EventType.RFID_SETTINGS_UPDATED)
    private RfidSettings rfidSettings;

    /**
     * updateMsiPortalSettings creates it when null and then edits it in place.
     */
    @AuditField(eventType = AuditEntry.EventType.MSI_PORTAL_SETTINGS_UPDATED)
    private MsiPortalSettings msiPortalSettings;

    /**
     * Declared not-null on its getter and deep-copied by clone.
     */
    @AuditField(eventType = AuditEntry.EventType.PENDO_SETTINGS_UPDATED)
    private PendoAnalyticsSettings pendoAnalyticsSettings;

    /**
     * Also deep-copied by clone through serialisation.
     */
    @AuditField(eventType = AuditEntry.EventType.PENDO_SETTINGS_UPDATED)
    private AnalyticsEnrolmentState pendoAnalyticsSiteEnrolmentState;

    /**
     * Lazy many-to-one reference that clone shares with the original.
     */
    @AuditField(eventType = AuditEntry.EventType.DEFAULT_WIFI_DOCK_UPDATED)
    private DeviceGroup defaultDeviceGroup;

    /**
     * Plain string. Nothing here validates it, and clone copies the reference explicitly after the
     * shallow copy.
     */
    @AuditField(eventType = AuditEntry.EventType.TIMEZONE_SETTINGS_UPDATED)
    private String timeZone;

    /**
     * updateImageAnalysisSettings replaces it with a freshly built object when anything differs.
     */
    @AuditField(eventType = AuditEntry.EventType.IMAGE_ANALYSIS_SETTINGS_UPDATED)
    private ImageAnalysisSettings imageAnalysisSettings;

    /**
     * updateRecordingReviewCycleConfig creates it when missing and then edits it field by field.
     */
    @AuditField(eventType = AuditEntry.EventType.RECORDING_REVIEW_CYCLE_CONFIG_UPDATED)
    private RecordingReviewCycleConfig recordingReviewCycleConfig;

    /**
     * No-argument constructor for the persistence provider, as JPA requires. It leaves
     * deletionPolicy null until loaded or set.
     */
    protected Settings() {}

    /**
     * Creates settings in code around a given policy. The policy is kept by reference and later
     * edited in place by the deletion-policy update methods.
     */
    public Settings(DeletionPolicy deletionPolicy) {
        this.deletionPolicy = deletionPolicy;
    }

    /**
     * Keeps the InitSettings in memory only; getInitSettings is Transient. autoFileExportName,
     * getBackupAvoidBusyTimes, backupSettings and the delegated RTSP getters dereference it, so
     * they throw NullPointerException until this has run.
     */
    public void setDefaults(InitSettings initSettings) {
        this.initSettings = initSettings;
    }

    /**
     * Declared not-null and mapped through DeletionPolicyUserType.
     */
    @NotNull
    @Type(DeletionPolicy.DeletionPolicyUserType.class)
    public DeletionPolicy getDeletionPolicy() {
        return deletionPolicy;
    }

    protected void setDeletionPolicy(DeletionPolicy deletionPolicy) {
        this.deletionPolicy = deletionPolicy;
    }

    /**
     * Join column incident_retention_report_id, one report per settings row.
     */
    @OneToOne(targetEntity = ScheduledReport.class)
    @JoinColumn(name = "incident_retention_report_id")
    public ScheduledReport getIncidentRetentionScheduledReport() {
        return incidentRetentionScheduledReport;
    }

    /**
     * Protected, so outside code changes the link only through updateDeletionPolicy.
     */
    protected void setIncidentRetentionScheduledReport(ScheduledReport newReport) {
        incidentRetentionScheduledReport = newReport;
    }

    /**
     * @return the time, in seconds, that video recorded more than this number of seconds ago requires a playback reason
     */
    public Integer getPlaybackReasonRequiredSecsSinceRecorded() {
        return playbackReasonRequiredSecsSinceRecorded;
    }

    public void setPlaybackReasonRequiredSecsSinceRecorded(Integer playbackReasonRequiredSecsSinceRecorded) {
        this.playbackReasonRequiredSecsSinceRecorded = playbackReasonRequiredSecsSinceRecorded;
    }

    /**
     * Keeps the same policy object, which the entity owns, and copies the new values into it. The
     * report link is replaced wholesale.
     */
    public void updateDeletionPolicy(DeletionPolicy updatedPolicy, ScheduledReport incidentRetentionScheduledReport) {
        // copyFrom edits the existing instance, so a null stored policy would throw here before
        // the report is touched.
        deletionPolicy.copyFrom(updatedPolicy);
        // Applied even when the report argument is null, which clears the link.
        setIncidentRetentionScheduledReport(incidentRetentionScheduledReport);
    }

    /**
     * Edits only the two export fields of the in-place policy and reports nothing about changes.
     */
    public void updateExportsDeletionPolicy(boolean autoDeleteExports, long keepExportsForSecs) {
        deletionPolicy.setAutoDeleteExports(autoDeleteExports);
        deletionPolicy.setKeepExportsForSecs(keepExportsForSecs);
    }

    /**
     * Writes all four audit-log retention values into the in-place policy, with no change
     * detection.
     */
    public void updateAuditLogsDeletionPolicy(boolean autoDeleteAuditLogs, long keepAuditLogsForSecs, boolean autoAnnualDeleteAuditLogs,
            int keepAuditLogsForAtLeastYears) {
        deletionPolicy.setAutoDeleteAuditLogs(autoDeleteAuditLogs);
        deletionPolicy.setKeepAuditLogsForSecs(keepAuditLogsForSecs);
        deletionPolicy.setAutoAnnualDeleteAuditLogs(autoAnnualDeleteAuditLogs);
        deletionPolicy.setKeepAuditLogsForAtLeastYears(keepAuditLogsForAtLeastYears);
    }

    /**
     * Applies the advanced incident retention configuration into the in-place policy. The string
     * type is resolved first.
     */
    public void updateIncidentsDeletionPolicyUsesAdvancedConfig(String configurationType, boolean notifyWhenIncidentsNearDeletion,
            String selectedCategoryForProtection, long incidentRetentionLongPeriod,
            LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> incidentCategorySpecificDeletionProtections,
            Map<String, IncidentDeleteRestriction> incidentCategoryDefaultDeletionProtections, IncidentDeleteRestriction incidentRetentionPeriod) {
        // valueOf throws IllegalArgumentException if configurationType does not exactly name a
        // constant. Because this runs first, a bad name leaves every other policy field unchanged.
        deletionPolicy.setIncidentRetentionConfigurationType(IncidentDeletionPolicy.ConfigurationType.valueOf(configurationType));
        deletionPolicy.setNotifyWhenIncidentsNearDeletion(notifyWhenIncidentsNearDeletion);
        deletionPolicy.setSelectedIncidentCategory(selectedCategoryForProtection);
        // Converts whole seconds to a Duration; 3600 becomes a one-hour Duration.
        deletionPolicy.setIncidentRetentionLongPeriod(Duration.of(incidentRetentionLongPeriod, ChronoUnit.SECONDS));
        // The specific-protection parameter is typed LinkedHashMap, which keeps categories in
        // insertion order.
        deletionPolicy.setIncidentCategorySpecificDeletionPolicies(incidentCategorySpecificDeletionProtections);
        deletionPolicy.setIncidentCategoryDefaultDeletionPolicies(incidentCategoryDefaultDeletionProtections);
        deletionPolicy.setIncidentRetentionPeriod(incidentRetentionPeriod);
    }

    /**
     * Every footage rule is written unconditionally and nothing is returned, so callers cannot
     * tell whether any value changed.
     */
    public void updateFootageDeletionPolicy(long keepForSecsAfterRecord, long keepForSecsAfterDownload,
            long keepForSecsAfterRemovedFromIncident, long keepForSecsAfterDeleteRequested, boolean keepNonExportedFootage,
            boolean keepRecordingFootage, boolean forceDeleteFootage, long forceDeleteSecsAfterRecord, boolean enableBookmarkedDeletions,
            boolean autoDeleteBookmarkedfootage, long keepBookmarkedForSecsAfterRecord, boolean autoDeleteRecordDate,
            boolean autoDeleteOffloadDate, boolean protectFootageAfterRemovedFromIncident, boolean protectFootageAfterDeleteRequested,
            boolean protectByCategory, String selectedCategory,
            LinkedHashMap<String, Map<String, MediaCategoryRestriction>> mediaCategorySpecificDeletionPolicies,
            Map<String, MediaCategoryRestriction> defaultPolicies) {
        // The policy object is edited in place, so a null stored policy throws here before any
        // field is written.
        deletionPolicy.setKeepForSecsAfterRecord(keepForSecsAfterRecord);
        deletionPolicy.setKeepForSecsAfterDownload(keepForSecsAfterDownload);
        deletionPolicy.setKeepForSecsAfterRemovedFromIncident(keepForSecsAfterRemovedFromIncident);
        deletionPolicy.setKeepForSecsAfterDeleteRequested(keepForSecsAfterDeleteRequested);
        deletionPolicy.setKeepNonExportedFootage(keepNonExportedFootage);
        deletionPolicy.setKeepRecordingFootage(keepRecordingFootage);
        deletionPolicy.setForceDeleteFootage(forceDeleteFootage);
        deletionPolicy.setForceDeleteSecsAfterRecord(forceDeleteSecsAfterRecord);
        deletionPolicy.setEnableBookmarkedDeletionPolicy(enableBookmarkedDeletions);
        deletionPolicy.setAutoDeleteBookmarkedFootage(autoDeleteBookmarkedfootage);
        deletionPolicy.setKeepBookmarkedForSecsAfterRecord(keepBookmarkedForSecsAfterRecord);
        deletionPolicy.setAutoDeleteRecordingDate(autoDeleteRecordDate);
        deletionPolicy.setAutoDeleteOffloadDate(autoDeleteOffloadDate);
        deletionPolicy.setProtectFootageAfterRemovedFromIncident(protectFootageAfterRemovedFromIncident);
        deletionPolicy.setWhetherToProtectFootageAfterDeletionRequest(protectFootageAfterDeleteRequested);
        // protectByCategory switches category-based auto deletion on or off. The selected category
        // and both maps below are written either way.
        deletionPolicy.setMediaUsingCategoryBasedAutoDeletion(protectByCategory);
        deletionPolicy.setSelectedMediaCategory(selectedCategory);
        deletionPolicy.setMediaCategorySpecificDeletionPolicies(mediaCategorySpecificDeletionPolicies);
        deletionPolicy.setMediaCategoryDefaultDeletionPolicies(defaultPolicies);
    }

    /**
     * May be null, since the field is an Integer.
     */
    public Integer getFilesystemWarningLevelPercent() {
        return filesystemWarningLevelPercent;
    }

    protected void setFilesystemWarningLevelPercent(Integer filesystemWarningLevelPercent) {
        this.filesystemWarningLevelPercent = filesystemWarningLevelPercent;
    }

    /**
     * Threshold read by the device download code. The setter is protected, so
     * updateDevicesSettings is the public way to change it.
     */
    public long getDownloadThrottleSize() {
        return downloadThrottleSize;
    }

    protected void setDownloadThrottleSize(long downloadThrottleSize) {
        this.downloadThrottleSize = downloadThrottleSize;
    }

    public boolean getEnableMothballedDownloads() {
        return enableMothballedDownloads;
    }

    public void setEnableMothballedDownloads(boolean enableMothballedDownloads) {
        this.enableMothballedDownloads = enableMothballedDownloads;
    }

    public boolean getDownloadOldestFilesFirst() {
        return downloadOldestFilesFirst;
    }

    public void setDownloadOldestFilesFirst(boolean downloadOldestFirst) {
        downloadOldestFilesFirst = downloadOldestFirst;
    }

    /**
     * Mapped through WebServerConfigUserType and declared not-null. updateVdsServerSettings only
     * swaps in a non-null value that differs.
     */
    @Type(WebServerConfig.WebServerConfigUserType.class)
    @NotNull
    public WebServerConfig getWebServerConfig() {
        return webServerConfig;
    }

   /**
    * Callers see NONE for a null column. updateExportSettings compares against the raw field
    * instead, so a stored null still counts as changed when NONE is passed.
    */
   public AutoExportMode getAutoFileExportMode() {
      return autoFileExportMode != null ? autoFileExportMode : AutoExportMode.NONE;
   }

   protected void setAutoFileExportMode(AutoExportMode mode) {
      autoFileExportMode = mode;
   }

   /**
    * Mapped as a nullable CLOB. autoFileExportPath() is the accessor that resolves a default.
    */
   @JdbcTypeCode(Types.CLOB)
   @Column(nullable = true)
   public String getAutoFileExportPath() {
      return autoFileExportPath;
   }

   protected void setAutoFileExportPath(String path) {
      this.autoFileExportPath = path;
   }

   /**
    * Resolving accessor, kept apart from the mapped getter so persistence stores only the raw
    * value.
    */
   public String autoFileExportPath() {
      // A null or empty stored path yields the absolute path of OsUtil's default auto export
      // directory; otherwise the stored string is returned unchanged.
      return StringUtil.isEmpty(autoFileExportPath) ? OsUtil.getDefaultAutoExportDir().getAbsolutePath() : autoFileExportPath;
   }

   @JdbcTypeCode(Types.CLOB)
   @Column(nullable = true)
   public String getAutoFileExportName() {
      return autoFileExportName;
   }

   protected void setAutoFileExportName(String name) {
      autoFileExportName = name;
   }

   /**
    * Same fallback pattern as the path accessor, but the default comes from InitSettings.
    */
   public String autoFileExportName() {
      // Dereferences initSettings only when the stored name is empty, so setDefaults must have run
      // for that case.
      return StringUtil.isEmpty(autoFileExportName) ? this.initSettings.getDefaultAutoFileExportName() : autoFileExportName;
   }

   /**
    * Declared not-null and mapped through its user type. updateAutoFileMetadataFile treats a null
    * current value as a change.
    */
   @Type(AutoFileMetadataFile.AutoFetchMetadataFileUserType.class)
   @NotNull
   public AutoFileMetadataFile getAutoFileMetadataFile() {
      return autoFileMetadataFile;
   }

   public void setAutoFileMetadataFile(AutoFileMetadataFile autoFileMetadataFile) {
      this.autoFileMetadataFile = autoFileMetadataFile;
   }

   /**
    * @return true if the given metadata file settings differ from the current ones
    */
   @Transient
   public boolean updateAutoFileMetadataFile(AutoFileMetadataFile newSettings) {
      // Starts false. It becomes true when no settings are stored yet, or when the enable flag,
      // suffix or template differs.
      boolean changes = false;

      if (autoFileMetadataFile != null) {
         // The enable flag is compared directly, and the two string fields go through
         // StringUtil.areEqual. newSettings must be non-null to reach these reads.
         if (autoFileMetadataFile.enableAutoFileMetadataFile != newSettings.enableAutoFileMetadataFile) {
            changes = true;
         }
         if (!StringUtil.areEqual(newSettings.metadataFileSuffix, autoFileMetadataFile.metadataFileSuffix)) {
            changes = true;
         }
         if (!StringUtil.areEqual(newSettings.fileMetadataTemplate, autoFileMetadataFile.fileMetadataTemplate)) {
            changes = true;
         }
      } else {
         // With no current settings, any incoming object counts as a change, even one whose fields
         // are all unset.
         changes = true;
      }

      if (changes) {
         // Replaces the whole object, so fields of AutoFileMetadataFile not compared above are
         // also taken from newSettings.
         setAutoFileMetadataFile(newSettings);
      }

      return changes;
   }

   /**
    * Applies the export settings step by step and returns true if any step changed a field. Each
    * step skips a null argument, and the order matters because later steps read fields written by
    * earlier ones.
    */
   public boolean updateExportSettings(
         AutoExportMode newAutoFileExportMode,
         String newAutoExportPath,
         String newAutoFileExportName,
         ExportJob.ExportDvdMedia defaultDvdMedia,
         Boolean canOverrideDvdMedia,
         Boolean incidentAutoExportEnabled,
         ExportProfile exportProfile,
         Boolean exportsHardwareAccelerated,
         AutoFileMetadataFile autoFileMetadataFile) {
      // Set by any step below that writes a value.
      boolean updated = false;

      // Compared against the raw field, not getAutoFileExportMode.
      if (newAutoFileExportMode != null && newAutoFileExportMode != autoFileExportMode) {
         autoFileExportMode = newAutoFileExportMode;
         updated = true;
      }

      // Blank input becomes null before comparing, so a path of spaces is stored as null and later
      // resolves to the default directory.
      newAutoExportPath = StringUtil.trimToNull(newAutoExportPath);
      // Reads the mode after the step above, so switching to FILE_EXPORT and setting a path in one
      // call works. In any other mode the stored path is left alone.
      if (autoFileExportMode == AutoExportMode.FILE_EXPORT && !StringUtil.areEqual(newAutoExportPath, autoFileExportPath)) {
         autoFileExportPath = newAutoExportPath;
         updated = true;
      }

      newAutoFileExportName = StringUtil.trimToNull(newAutoFileExportName);
      // Same FILE_EXPORT rule as the path. The name is trimmed to null first.
      if (autoFileExportMode == AutoExportMode.FILE_EXPORT && !StringUtil.areEqual(newAutoFileExportName, autoFileExportName)) {
         autoFileExportName = newAutoFileExportName;
         updated = true;
      }

      // Enum compared by identity, and a null argument leaves the stored media alone.
      if (defaultDvdMedia != null && defaultDvdMedia != this.defaultDvdMedia) {
         this.defaultDvdMedia = defaultDvdMedia;
         updated = true;
      }

      // Comparing a boxed Boolean with a primitive unboxes it, so this compares values.
      if (canOverrideDvdMedia != null && canOverrideDvdMedia != this.canOverrideDvdMedia) {
         this.canOverrideDvdMedia = canOverrideDvdMedia;
         updated = true;
      }

      // The Boolean is unboxed for the comparison.
      if (incidentAutoExportEnabled != null && incidentAutoExportEnabled != this.incidentAutoExportEnabled) {
         this.incidentAutoExportEnabled = incidentAutoExportEnabled;
         // Turning auto export off also drops the profile, so turning it on later needs a profile
         // again.
         if (!incidentAutoExportEnabled) {
            this.incidentAutoExportProfile = null;
         }
         updated = true;
      }

      // Reads the flag as left by the step above. If the same call enables auto export, the
      // profile is applied; if it disables it, a passed profile is ignored.
      if (exportProfile != null && this.incidentAutoExportEnabled && !ObjectUtil.areEqual(exportProfile, incidentAutoExportProfile)) {
         this.incidentAutoExportProfile = exportProfile;
         updated = true;
      }

      // The Boolean is unboxed against the stored flag.
      if (exportsHardwareAccelerated != null && exportsHardwareAccelerated != this.exportsHardwareAccelerated) {
         this.exportsHardwareAccelerated = exportsHardwareAccelerated;
         updated = true;
      }

      // Delegates to updateAutoFileMetadataFile, which replaces the stored object when any
      // compared field differs.
      if (autoFileMetadataFile != null) {
         if (updateAutoFileMetadataFile(autoFileMetadataFile)) {
            updated = true;
         }
      }

      return updated;
   }

   /**
    * Same pattern as updateExportSettings: null leaves a setting alone, and the result says
    * whether any setter ran.
    */
   public boolean updateReportSettings(
         Integer autoDeleteMinAge,
         LocalTime scheduledReportTime,
         String pdfAuditLogOrganizationName,
         Boolean reportsDownloadAsZip,
         Boolean reportsDownloadAsCsv) {
      // Turned on by any of the five steps below.
      boolean updated = false;

      // The Integer is unboxed against the int, so 30 against a stored 30 is not a change.
      if (autoDeleteMinAge != null && autoDeleteMinAge != reportsAutoDeleteMinAge) {
         setReportsAutoDeleteMinAge(autoDeleteMinAge);
         updated = true;
      }

      // equals is called on the non-null argument, so a null stored time with any new time counts
      // as a change.
      if (scheduledReportTime != null && !scheduledReportTime.equals(this.scheduledReportTime)) {
         setScheduledReportTime(scheduledReportTime);
         updated = true;
      }

      // Changes to the organization name, ZIP flag and CSV flag also set updated.
      if (pdfAuditLogOrganizationName != null && !pdfAuditLogOrganizationName.equals(this.pdfAuditLogOrganizationName)) {
         // Reached only for a non-null name that differs from the stored one.
         setPdfAuditLogOrganizationName(pdfAuditLogOrganizationName);
         updated = true;
      }

      // The Boolean is unboxed against the stored flag.
      if (reportsDownloadAsZip != null && reportsDownloadAsZip != this.reportsDownloadAsZip) {
         setReportsDownloadAsZip(reportsDownloadAsZip);
         updated = true;
      }

      // Unboxed comparison, as for the ZIP flag.
      if (reportsDownloadAsCsv != null && reportsDownloadAsCsv != this.reportsDownloadAsCsv) {
         setReportsDownloadAsCsv(reportsDownloadAsCsv);
         updated = true;
      }

      return updated;
   }

   /**
    * Mixes two rules: nullable object and string arguments are skipped when null, except
    * streamingConfig, while primitive arguments are always compared and applied.
    */
   public boolean updateDeviceProfileConfigSettings(
         TimecodeTrackConfigAdto timecodeTrackbConfig,
         DevagentConfigurationAdto streamingConfig,
         boolean partialChargeBattery,
         boolean deviceExpectConnectivityOnCharger,
         int deviceConnectionLossRestartTime,
         String bluetoothMacAddressRange,
         boolean downloadOldestFilesFirst,
         String adminPasswordEncrypted,
         String adminPasswordHashed,
         boolean shutdownWhenCharged) {
      // True once any field below is written.
      boolean updated = false;

      // equals is called on the argument, so a stored null with a non-null argument counts as a
      // change.
      if (timecodeTrackbConfig != null && !timecodeTrackbConfig.equals(timecodeTrackBurninConfig)) {
         setTimecodeTrackConfig(timecodeTrackbConfig);
         updated = true;
      }

      // No null guard here: passing null clears a stored streaming configuration and reports a
      // change.
      if (!ObjectUtil.areEqual(streamingConfig, streamingServerConfig)) {
         setStreamingServerConfig(streamingConfig);
         updated = true;
      }

      // Primitive flags below are compared directly and have no skip case.
      if (this.partialChargeBattery != partialChargeBattery) {
         setPartialChargeBattery(partialChargeBattery);
         updated = true;
      }

      if (this.shutdownWhenCharged != shutdownWhenCharged) {
         setShutdownWhenCharged(shutdownWhenCharged);
         updated = true;
      }

      if (this.deviceExpectConnectivityOnCharger != deviceExpectConnectivityOnCharger) {
         setDeviceExpectConnectivityOnCharger(deviceExpectConnectivityOnCharger);
         updated = true;
      }

      if (this.deviceConnectionLossRestartTime != deviceConnectionLossRestartTime) {
         setDeviceConnectionLossRestartTime(deviceConnectionLossRestartTime);
         updated = true;
      }

      // Null keeps the stored range. Otherwise the range is replaced when it differs.
      if (bluetoothMacAddressRange != null && !StringUtil.areEqual(this.bluetoothMacAddressRange, bluetoothMacAddressRange)) {
         setBluetoothMacAddressRange(bluetoothMacAddressRange);
         updated = true;
      }

      // Applied whenever it differs, since the argument is primitive.
      if (this.downloadOldestFilesFirst != downloadOldestFilesFirst) {
         setDownloadOldestFilesFirst(downloadOldestFilesFirst);
         updated = true;
      }

      // Null keeps the stored encrypted password. updateDeviceSecurity, by contrast, applies null.
      if (adminPasswordEncrypted != null && !StringUtil.areEqual(this.deviceSecurityAdminPasswordEncrypted, adminPasswordEncrypted)) {
         setDeviceSecurityAdminPasswordEncrypted(adminPasswordEncrypted);
         updated = true;
      }

      // Same null-skip rule as the encrypted password.
      if (adminPasswordHashed != null && !StringUtil.areEqual(this.deviceSecurityAdminPasswordHashed, adminPasswordHashed)) {
         setDeviceSecurityAdminPasswordHashed(adminPasswordHashed);
         updated = true;
      }

      return updated;
   }

   public boolean getServerUseWebSocketFeeds() {
      return serverUseWebSocketFeeds;
   }

   protected void setServerUseWebSocketFeeds(boolean serverUseWebSocketFeeds) {
      this.serverUseWebSocketFeeds = serverUseWebSocketFeeds;
   }

   public void setWebServerConfig(WebServerConfig webServerConfig) {
      this.webServerConfig = webServerConfig;
   }

   public int getReportsAutoDeleteMinAge() {
      return reportsAutoDeleteMinAge;
   }

   public void setReportsAutoDeleteMinAge(int minAge) {
      this.reportsAutoDeleteMinAge = minAge;
   }

   /**
    * @return The local time at which scheduled reports are generated
    */
   @NotNull
   public LocalTime getScheduledReportTime() {
      return scheduledReportTime;
   }

   public void setScheduledReportTime(LocalTime scheduledReportTime) {
      this.scheduledReportTime = scheduledReportTime;
   }

   /**
    * @return Custom title for organization in PDF report header
    */
   @JdbcTypeCode(Types.CLOB)
   public String getPdfAuditLogOrganizationName() {
      return pdfAuditLogOrganizationName;
   }

   public void setPdfAuditLogOrganizationName(String pdfAuditLogOrganizationName) {
      this.pdfAuditLogOrganizationName = pdfAuditLogOrganizationName;
   }

   /**
    * @return true if the report files must be downloaded as ZIP; false  if the original data file must be downloaded
    *
    */
   @NotNull
   public boolean isReportsDownloadAsZip() {
      return reportsDownloadAsZip;
   }

   public void setReportsDownloadAsZip(boolean reportsDownloadAsZip) {
      this.reportsDownloadAsZip = reportsDownloadAsZip;
   }

   /**
    * @return true if reports download as csv, false else
    */
   @NotNull
   public boolean isReportsDownloadAsCsv() {
      return reportsDownloadAsCsv;
   }

   /**
    * Sets that reports are downloaded in csv format if true.
    *
    * @param reportDownloadAsCsv value to assign
    */
   public void setReportsDownloadAsCsv(boolean reportDownloadAsCsv) {
      this.reportsDownloadAsCsv = reportDownloadAsCsv;
   }

   /**
    * @return true if this installation is a VDS central manager
    */
   public boolean isVdsCentralManager() {
      return vdsCentralManager;
   }

   /**
    * @param vdsCentralManager whether this installation is a VDS central manager
    */
   public void setVdsCentralManager(boolean vdsCentralManager) {
      this.vdsCentralManager = vdsCentralManager;
   }

   /**
    * @param settings is the new settings for the vds server
    * @return true if at least one field has been modified
    */
   public boolean updateVdsCentralManager(Settings settings) {
      // Reads only the central-manager flag from the other Settings and ignores all its other
      // fields.
      boolean result = false;

      // Primitive compare, so the flag is copied and reported only when it differs.
      if (vdsCentralManager != settings.isVdsCentralManager()) {
         vdsCentralManager = settings.isVdsCentralManager();
         result = true;
      }

      return result;
   }

   /**
    * @return true if the site should connect to the vds central manager
    */
   public boolean getVdsConnectToServer() {
      return vdsConnectToServer;
   }

   protected void setVdsConnectToServer(boolean newVdsConnectToServer) {
      this.vdsConnectToServer = newVdsConnectToServer;
   }

   /**
    * @return The identifier of this site at the vds central manager
    */
   @JdbcTypeCode(Types.CLOB)
   @Column(nullable = true)
   public String getVdsSiteIdentifier() {
      return vdsSiteIdentifier;
   }

   protected void setVdsSiteIdentifier(String identifier) {
      this.vdsSiteIdentifier = identifier;
   }

   @JdbcTypeCode(Types.CLOB)
   @Column(nullable = true)
   public String getVdsSitePassword() {
      return vdsSitePassword;
   }

   protected void setVdsSitePassword(String password) {
      this.vdsSitePassword = password;
   }

   /**
    * <p>
    * If this site is connected to the CVM we need to know the host where the CVM is running.
    *
    * @return The host where the CVM can be found at.
    */
   @JdbcTypeCode(Types.CLOB)
   @Column(name = "vds_server_rmi_host")
   public String getCvmHost() {
      return cvmHost;
   }

   protected void setCvmHost(String host) {
      this.cvmHost = host;
   }

   /**
    * Resolving accessor for the port, kept apart from the nullable mapped getter.
    */
   public int cvmPort() {
      // A null stored port yields Brand.getDefaultWebListenPort(); otherwise the stored value is
      // unboxed.
      return cvmPort == null ? Brand.getDefaultWebListenPort() : cvmPort;
   }

   /**
    * @return The configured CVM port, or null if not set
    */
   @Column(name = "vds_server_rmi_port")
   protected Integer getCvmPort() {
      // Protected, so persistence can read the raw and possibly null value. cvmPort() gives the
      // resolved value.
      return cvmPort;
   }

   protected void setCvmPort(Integer port) {
      this.cvmPort = port;
   }

   /**
    * @return True if SSL should be used when talking to the CVM, otherwise false
    */
   @Column(name = "vds_server_rmi_use_ssl", nullable = false)
   public boolean getCvmUseSsl() {
      return cvmUseSsl;
   }

   protected void setCvmUseSsl(boolean useSsl) {
      this.cvmUseSsl = useSsl;
   }

   /**
    * Not-null column. updateVdsSiteSettings changes it only for a non-null Boolean that differs.
    */
   @Column(nullable = false)
   public boolean getVdsFetchSiteSecret() {
      return vdsFetchSiteSecret;
   }

   public void setVdsFetchSiteSecret(boolean vdsFetchSiteSecret) {
      this.vdsFetchSiteSecret = vdsFetchSiteSecret;
   }

   @Column(nullable = false)
   public boolean getVdsAutoFetchMetadata() {
      return vdsAutoFetchMetadata;
   }

   public void setVdsAutoFetchMetadata(boolean vdsAutoFetchMetadata) {
      this.vdsAutoFetchMetadata = vdsAutoFetchMetadata;
   }

   @Column(nullable = false)
   public AutoFetchFootageMode getVdsAutoFetchFootage() {
      return vdsAutoFetchFootage;
   }

   public void setVdsAutoFetchFootage(AutoFetchFootageMode vdsAutoFetchFootage) {
      this.vdsAutoFetchFootage = vdsAutoFetchFootage;
   }

   /**
    * Used to update several settings at once for the VDS Site component
    *
    * @param newSettings
    */
   public boolean updateVdsSiteSettings(Settings newSettings) {
      // Reads the site fields straight from the other object and applies them under the
      // optional-argument rules of the long overload. Because its cvmPort field is passed raw, a
      // null port there leaves the stored port alone.
      return this.updateVdsSiteSettings(newSettings.vdsConnectToServer, newSettings.cvmHost, newSettings.cvmPort, newSettings.cvmUseSsl, newSettings.vdsSiteIdentifier, newSettings.vdsSitePassword, newSettings.vdsFetchSiteSecret);
   }

   public boolean updateVdsServerSettings(Settings newSettings) {
      // Delegates with the other object's web server config and websocket flag. The primitive flag
      // is boxed and so is never null, which means it is always compared.
      return this.updateVdsServerSettings(newSettings.webServerConfig, newSettings.serverUseWebSocketFeeds);
   }

    /**
     * Each argument is optional: null, or an empty host, leaves that field alone. Returns true if
     * any field changed.
     */
    public boolean updateVdsSiteSettings(final Boolean newVdsConnectToServer, final String newVdsServerRmiHost,
            final Integer newVdsServerRmiPort, final Boolean newVdsServerRmiUseSsl, final String vdsSiteIdentifier,
            final String newVdsSitePassword, final Boolean vdsFetchSiteSecret) {
        // Set by any branch below that writes a field.
        boolean updated = false;
        // equals on the boxed argument, with the primitive field boxed for the call.
        if(newVdsConnectToServer != null && !newVdsConnectToServer.equals(vdsConnectToServer)) {
            vdsConnectToServer = newVdsConnectToServer;
            updated = true;
        }
        // A null identifier keeps the stored one, so this method cannot clear it.
        if(vdsSiteIdentifier != null && !StringUtil.areEqual(vdsSiteIdentifier, this.vdsSiteIdentifier)) {
            this.vdsSiteIdentifier = vdsSiteIdentifier;
            updated = true;
        }
        // A null password keeps the stored password.
        if(newVdsSitePassword != null && !StringUtil.areEqual(newVdsSitePassword, vdsSitePassword)) {
            vdsSitePassword = newVdsSitePassword;
            updated = true;
        }
        // Unlike the other fields, an empty host is also ignored, so this method cannot clear the
        // host.
        if(StringUtil.isNotEmpty(newVdsServerRmiHost) && !StringUtil.areEqual(newVdsServerRmiHost, cvmHost)) {
            cvmHost = newVdsServerRmiHost;
            updated = true;
        }
        // Any non-null port differs from a null stored port, so the first port set here always
        // counts as a change.
        if(newVdsServerRmiPort != null && !newVdsServerRmiPort.equals(cvmPort)) {
            updated = true;
            cvmPort = newVdsServerRmiPort;
        }
        // The boxed Boolean is compared through equals against the boxed primitive field.
        if(newVdsServerRmiUseSsl != null && !newVdsServerRmiUseSsl.equals(cvmUseSsl)) {
            updated = true;
            cvmUseSsl = newVdsServerRmiUseSsl;
        }
        // booleanValue unboxes the argument for a direct comparison with the field.
        if(vdsFetchSiteSecret != null && vdsFetchSiteSecret.booleanValue() != this.vdsFetchSiteSecret) {
            updated = true;
            this.vdsFetchSiteSecret = vdsFetchSiteSecret;
        }
            
        return updated;
    }

    /**
     * Both arguments are optional, and the web server config is replaced only with a non-null
     * value that differs.
     */
    public boolean updateVdsServerSettings(final WebServerConfig webServerConfig,
        final Boolean useWebSocketFeeds) {
        // Set by either branch below.
        boolean updated = false;
        if(webServerConfig != null && !ObjectUtil.areEqual(this.webServerConfig, webServerConfig)) {
            this.webServerConfig = webServerConfig;
            updated = true;
        }
        // useWebSocketFeeds is unboxed for the != comparison.
        if (useWebSocketFeeds != null && serverUseWebSocketFeeds != useWebSocketFeeds) {
            serverUseWebSocketFeeds = useWebSocketFeeds;
            updated = true;
        }
        return updated;
    }

    /**
     * Copies all six auto-fetch values from the other object. Primitives and the enum are always
     * compared, so afterwards this object matches the other on these fields.
     */
    public boolean updateVdsAutoFetchSettings(final Settings newSettings) {
        // Reads the other object's fields directly, bypassing its getters.
        return updateVdsAutoFetchSettings(newSettings.vdsAutoFetchMetadata, newSettings.vdsAutoFetchFootage,
                newSettings.vdsCongestionWarningEnabled, newSettings.vdsCongestionWarningTimeHours,
                newSettings.vdsAutoCancelEnabled, newSettings.vdsAutoCancelTimeHours);
    }

    /**
     * No argument is optional here; a null footage mode is compared by identity and stored like
     * any other value.
     */
    public boolean updateVdsAutoFetchSettings(final boolean vdsAutoFetchMetadata,
            final AutoFetchFootageMode vdsAutoFetchFootage, final boolean vdsCongestionWarningEnabled,
            final int vdsCongestionWarningTimeHours, final boolean vdsAutoCancelEnabled,
            final int vdsAutoCancelTimeHours) {
        // Turned on by any branch that writes.
        boolean updated = false;
        if(this.vdsAutoFetchMetadata != vdsAutoFetchMetadata) {
            this.vdsAutoFetchMetadata = vdsAutoFetchMetadata;
            updated = true;
        }
        // Enum compared by identity, so null against a stored mode counts as a change.
        if(this.vdsAutoFetchFootage != vdsAutoFetchFootage) {
            this.vdsAutoFetchFootage = vdsAutoFetchFootage;
            updated = true;
        }
        if(this.vdsCongestionWarningEnabled != vdsCongestionWarningEnabled) {
            this.vdsCongestionWarningEnabled = vdsCongestionWarningEnabled;
            updated = true;
        }
        if(this.vdsCongestionWarningTimeHours != vdsCongestionWarningTimeHours) {
            this.vdsCongestionWarningTimeHours = vdsCongestionWarningTimeHours;
            updated = true;
        }
        if(this.vdsAutoCancelEnabled != vdsAutoCancelEnabled) {
            this.vdsAutoCancelEnabled = vdsAutoCancelEnabled;
            updated = true;
        }
        if(this.vdsAutoCancelTimeHours != vdsAutoCancelTimeHours) {
            this.vdsAutoCancelTimeHours = vdsAutoCancelTimeHours;
            updated = true;
        }
        return updated;
    }

    /**
     * Passes arguments in the order of the long overload, where clock synchronisation comes before
     * device images and the audit-log flag comes last. All are boolean, so a swapped position
     * compiles and silently mixes flags.
     */
    public boolean updateVdsReplicationSettings(final Settings newSettings) {
        // Reads the other object's fields directly; vdsReplicateAgencyId is not among them.
        return updateVdsReplicationSettings(newSettings.vdsShareKeyConfiguration, newSettings.vdsReplicateRoles,
                newSettings.vdsReplicateUsers, newSettings.vdsReplicateDeviceProfiles, newSettings.vdsReplicateWifiProfiles,
                newSettings.vdsReplicateVehicleNetworkProfiles, newSettings.vdsReplicateVideoDeletionPolicies,
                newSettings.vdsReplicateReportDeletionPolicies, newSettings.vdsReplicateExportDeletionPolicies,
                newSettings.vdsReplicateIncidentDeletionPolicies, newSettings.vdsReplicateUserDefinedFields,
                newSettings.vdsSynchroniseSiteClocks, newSettings.vdsReplicateDeviceImages,
                newSettings.vdsReplicateAuditLogsDeletionPolicies);
    }

    /**
     * @return whether the new replication settings are different from the old settings
     */
    public boolean updateVdsReplicationSettings(final boolean vdsShareKeyConfiguration, final boolean vdsReplicateRoles,
            final boolean vdsReplicateUsers, final boolean vdsReplicateDeviceProfiles, final boolean vdsReplicateWifiProfiles,
            final boolean vdsReplicateVehicleNetworkProfiles, final boolean vdsReplicateVideoDeletionPolicies,
            final boolean vdsReplicateReportDeletionPolicies, final boolean vdsReplicateExportDeletionPolicies,
            final boolean vdsReplicateIncidentDeletionPolicies, final boolean vdsReplicateUserDefinedFields,
            final boolean vdsReplicateSynchroniseClocks, final boolean vdsReplicateDeviceImages,
            final boolean vdsReplicateAuditLogsDeletionPolicies) {
        // Stays false when every flag already matches.
        boolean updated = false;
        // All-or-nothing: if any one flag differs, every flag is overwritten from the arguments;
        // otherwise nothing is written.
        if(this.vdsShareKeyConfiguration != vdsShareKeyConfiguration ||
                this.vdsReplicateRoles != vdsReplicateRoles || this.vdsReplicateUsers != vdsReplicateUsers ||
                this.vdsReplicateDeviceProfiles != vdsReplicateDeviceProfiles ||
                this.vdsReplicateWifiProfiles != vdsReplicateWifiProfiles ||
                this.vdsReplicateVehicleNetworkProfiles != vdsReplicateVehicleNetworkProfiles ||
                this.vdsReplicateVideoDeletionPolicies != vdsReplicateVideoDeletionPolicies ||
                this.vdsReplicateReportDeletionPolicies != vdsReplicateReportDeletionPolicies ||
                this.vdsReplicateExportDeletionPolicies != vdsReplicateExportDeletionPolicies ||
                this.vdsReplicateIncidentDeletionPolicies != vdsReplicateIncidentDeletionPolicies ||
                this.vdsReplicateUserDefinedFields != vdsReplicateUserDefinedFields ||
                this.vdsSynchroniseSiteClocks != vdsReplicateSynchroniseClocks ||
                this.vdsReplicateDeviceImages != vdsReplicateDeviceImages ||
                this.vdsReplicateAuditLogsDeletionPolicies != vdsReplicateAuditLogsDeletionPolicies) {
            // Assigns all fourteen flags in one block, so partial updates are impossible through
            // this method.
            this.vdsShareKeyConfiguration = vdsShareKeyConfiguration;
            this.vdsReplicateRoles = vdsReplicateRoles;
            this.vdsReplicateUsers = vdsReplicateUsers;
            this.vdsReplicateDeviceProfiles = vdsReplicateDeviceProfiles;
            this.vdsReplicateWifiProfiles = vdsReplicateWifiProfiles;
            this.vdsReplicateVehicleNetworkProfiles = vdsReplicateVehicleNetworkProfiles;
            this.vdsReplicateVideoDeletionPolicies = vdsReplicateVideoDeletionPolicies;
            this.vdsReplicateReportDeletionPolicies = vdsReplicateReportDeletionPolicies;
            this.vdsReplicateExportDeletionPolicies = vdsReplicateExportDeletionPolicies;
            this.vdsReplicateIncidentDeletionPolicies = vdsReplicateIncidentDeletionPolicies;
            this.vdsReplicateUserDefinedFields = vdsReplicateUserDefinedFields;
            this.vdsSynchroniseSiteClocks = vdsReplicateSynchroniseClocks;
            this.vdsReplicateDeviceImages = vdsReplicateDeviceImages;
            this.vdsReplicateAuditLogsDeletionPolicies = vdsReplicateAuditLogsDeletionPolicies;
            // Checked only when the JVM runs with assertions enabled. It requires roles
            // replication whenever users replication is on, so users true with roles false fails.
            assert !this.vdsReplicateUsers || this.vdsReplicateRoles;
            updated = true;
        }
        return updated;
    }

    /**
     * Resets the site connection to a disconnected state, with strings set empty rather than null.
     */
    public void clearVdsConfiguration() {
        // Connection, identity, host, port, SSL and secret-fetch settings are all reset together.
        vdsConnectToServer = false;
        vdsSiteIdentifier = "";
        vdsSitePassword = "";
        cvmHost = "";
        // Stores the brand default instead of null, so cvmPort() and getCvmPort() then return the
        // same value.
        cvmPort = Brand.getDefaultWebListenPort();
        cvmUseSsl = false;
        vdsFetchSiteSecret = false;
    }

    @Column(nullable = false)
    public BackupMode getBackupMode(){
        return backupMode;
    }

    /**
     * Private, so outside code changes backups only through updateBackupSettings and
     * updateBackupsSettings.
     */
    private void setBackupMode(final BackupMode mode){
        this.backupMode = mode;
    }

    @Column(nullable = false)
    public long getBackupInterval() {
        return backupInterval;
    }

    /**
     * Private, used only by updateBackupSettings.
     */
    private void setBackupInterval(final long interval) {
        this.backupInterval =interval;
    }

    @Column(nullable = false)
    public int getBackupRetainDays() {
        return backupRetainDays;
    }

    @Column(nullable = false)
    public int getBackupRetainHours() {
        return backupRetainHours;
    }

    private void setBackupRetainDays(int retainDays) {
        this.backupRetainDays = retainDays;
    }

    private void setBackupRetainHours(int retainHours) {
        this.backupRetainHours = retainHours;
    }

    /**
     * Not stored: marked Transient and read from InitSettings.
     */
    @Transient 
    public boolean getBackupAvoidBusyTimes() {
        // Returns the InitSettings value, not the backupAvoidBusyTimes field, and throws
        // NullPointerException if setDefaults has not run.
        return initSettings.getBackupAvoidBusyTimes();
    }

    private void setBackupAvoidBusyTimes(boolean avoidBusyTimes) {
        this.backupAvoidBusyTimes = avoidBusyTimes;
    }

    /**
     * Builds a snapshot of the current backup values each time it is called.
     */
    public BackupSettings backupSettings() {
        // avoidBusyTimes comes through getBackupAvoidBusyTimes and therefore from InitSettings, so
        // this also needs setDefaults.
        return new BackupSettings(getBackupMode(), getBackupInterval(), this.getBackupAvoidBusyTimes(),
        		getBackupRetainDays(), getBackupRetainHours());
    }

    /**
     * Applies each non-null argument that differs from the stored value, and returns true if any
     * was applied.
     */
    @Transient
    public boolean updateBackupSettings(BackupMode mode, Long interval, Integer retainDays, Integer retainHours, Boolean avoidBusyTimes) {
        // Set by any branch below.
        boolean updated = false;
        if(mode != null && mode != backupMode) {
            this.setBackupMode(mode);
            updated = true;
        }
        // interval is a Long and backupInterval a long; equals boxes the field, so equal numbers
        // compare as equal.
        if(interval != null && !interval.equals(backupInterval)) {
            this.setBackupInterval(interval);
            updated = true;
        }
        if(retainDays != null && !retainDays.equals(backupRetainDays)) {
            this.setBackupRetainDays(retainDays);
            updated = true;
        }
        if(retainHours != null && !retainHours.equals(backupRetainHours)) {
            this.setBackupRetainHours(retainHours);
            updated = true;
        }
        // Compared with the backupAvoidBusyTimes field, which getBackupAvoidBusyTimes does not
        // read.
        if(avoidBusyTimes != null && !avoidBusyTimes.equals(backupAvoidBusyTimes)) {
            this.setBackupAvoidBusyTimes(avoidBusyTimes);
            updated = true;
        }
        return updated;
    }

    /**
     * Declared not-null and mapped as a CLOB. updateLocaleSettings writes it together with the
     * derived forms locale.
     */
    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getServerLocale() {
        return serverLocale;
    }

    public void setServerLocale(String serverLocale) {
        this.serverLocale = serverLocale;
    }

    @NotNull
    public boolean getUseServerLocaleForLogin() {
        return useServerLocaleForLogin;
    }

    public void setUseServerLocaleForLogin(boolean useServerLocaleForLogin) {
        this.useServerLocaleForLogin = useServerLocaleForLogin;
    }

    /**
     * Mapped to column wg_default_locale and declared not-null. calculateWGDefaultLocale never
     * returns null, so updateLocaleSettings keeps that rule.
     */
    @JdbcTypeCode(Types.CLOB)
    @Column(name = "wg_default_locale")
    @NotNull
    public String getWGDefaultLocale() {
        return wgDefaultLocale;
    }

    public void setWGDefaultLocale(String wgDefaultLocale) {
        this.wgDefaultLocale = wgDefaultLocale;
    }

    /** Maps a server locale to the default forms locale (fr_FR, en_GB or en_US). */
    @Transient
    public static  String calculateWGDefaultLocale(String serverLocale) {
        // Null maps to en_US before any string test.
        if (serverLocale == null) {
            return "en_US";
        }
        // Set by exactly one of the three branches below.
        String defaultLocale;
        // Any locale starting with fr, for example fr_CA or plain fr, maps to fr_FR.
        if (serverLocale.startsWith("fr")) {
            defaultLocale = "fr_FR";
        } else if (serverLocale.equals("en_GB") || serverLocale.equals("en")) {
            defaultLocale = "en_GB";
        } else {
            // Everything else, such as en_AU, de_DE or an empty string, maps to en_US. Only an
            // exact en_GB or en gives en_GB.
            defaultLocale = "en_US";
        }
        return defaultLocale;
    }

    /**
     * Returns whether the map settings changed, and writes them only if so.
     */
    @Transient
    public boolean updateWebMapSettings(MapSettings newMapSettings) {
        // Compared before writing, so equal settings are never reassigned.
        final boolean changes = !ObjectUtil.areEqual(newMapSettings, mapSettings);
        if (changes) {
            setMapSettings(newMapSettings);
        }
        return changes;
    }

    /**
     * Replaces every login field unconditionally and returns nothing. The login warning is stored
     * as given, null included.
     */
    @Transient
    public void updateWebLoginSettings(String loginWarning, boolean requireUserAgreement,
            String userAgreement, String userAgreementTitle, String userAgreementAcceptanceText,
            Integer sessionTimeOut, Integer escalationTimeoutMinutes, Boolean escalationRequiresPassword,
            Integer extendedSessionTimeout) {
        // Assigned first and never compared.
        webLoginWarning = loginWarning;
        // Compared before the fields below are overwritten, so it sees the old agreement text and
        // requirement flag.
        if (!StringUtil.areEqual(userAgreement, webLoginUserAgreement) || requireUserAgreement != this.requireUserAgreement) {
            // record when the user agreement last changed, one second ahead
            lastUserAgreementChange = new Date(System.currentTimeMillis() + 1000);
        }
        this.requireUserAgreement = requireUserAgreement;
        // Null texts are stored as empty strings, matching the not-null mapping on their getters.
        this.webLoginUserAgreement = userAgreement == null ? "" : userAgreement;
        this.userAgreementTitle = userAgreementTitle == null ? "" : userAgreementTitle;
        this.userAgreementAcceptanceText = userAgreementAcceptanceText == null ? "" : userAgreementAcceptanceText;
        // Null timeouts default to 10 for both the session and extended session timeouts.
        this.sessionTimeout = sessionTimeOut == null ? 10 : sessionTimeOut;
        this.extendedSessionTimeout = extendedSessionTimeout == null ? 10 : extendedSessionTimeout;
        // Copied even when null, because the elevation timeout is nullable.
        this.elevationTimeoutMinutes = escalationTimeoutMinutes;
        // A null argument means a password is required.
        this.elevationRequiresPassword = escalationRequiresPassword == null ? true : escalationRequiresPassword;
    }

    /**
     * Replaces the realms settings wholesale, with no comparison.
     */
    public void updateAuthenticationSettings(RealmsSettings realmsSettings) {
        this.realmsSettings = realmsSettings;
    }

    /**
     * Replaces the type and the email-login settings without comparing either.
     */
    public void updateLoginTwoFactorAuthenticationSettings(TwoFactorAuthenticationType twoFactorAuthenticationType, LoginByEmailSettings loginByEmailSettings) {
        this.twoFactorAuthenticationType = twoFactorAuthenticationType;
        setLoginByEmailSettings(loginByEmailSettings);
    }

    /**
     * Writes all seven firmware values and reports nothing. The vehicle flag is the last parameter
     * but is assigned second.
     */
    public void updateFirmwareSettings(boolean firmwareAutoUpgradeEnabled, boolean dcAutoUpgradeEnabled,
    		int dcAutoUpgradeWindowStartTime, int dcAutoUpgradeWindowEndTime, boolean ecAutoUpgradeEnabled,
    		boolean firmwareUseLatestByDefault, boolean firmwareVehicleAutoUpgradeEnabled) {
        // No value is checked, including the window times.
        this.firmwareAutoUpgradeEnabled = firmwareAutoUpgradeEnabled;
        this.firmwareVehicleAutoUpgradeEnabled = firmwareVehicleAutoUpgradeEnabled;
        this.dcAutoUpgradeEnabled = dcAutoUpgradeEnabled;
        this.dcAutoUpgradeWindowStartTime = dcAutoUpgradeWindowStartTime;
        this.dcAutoUpgradeWindowEndTime = dcAutoUpgradeWindowEndTime;
        this.ecAutoUpgradeEnabled = ecAutoUpgradeEnabled;
        this.firmwareUseLatestByDefault = firmwareUseLatestByDefault;
    }

    /**
     * Maps the flag to ENABLED or DISABLED, never NOT_SET.
     */
    public void updateBackupsSettings(boolean backupEnabled, int backupRetainDays, int backupRetainHours) {
        backupMode = backupEnabled ? BackupMode.ENABLED : BackupMode.DISABLED;
        // Retention values are taken only when enabling, so disabling keeps the old ones for a
        // later re-enable.
        if (backupEnabled) {
            this.backupRetainDays = backupRetainDays; 
            this.backupRetainHours = backupRetainHours; 
        }
    }

    public boolean isDeviceDiscoveryEnabled() {
        return deviceDiscoveryEnabled;
    }

    public void setDeviceDiscoveryEnabled(boolean enabled) {
        this.deviceDiscoveryEnabled = enabled;
    }

    protected void setTouchAssignFullBatteryRequired(boolean required) {
        this.touchAssignFullBatteryRequired = required;
    }

    public boolean isTouchAssignFullBatteryRequired() {
        return this.touchAssignFullBatteryRequired;
    }

    /**
     * Not-null column, written by updateDevicesSettings only under the full-battery rule.
     */
    @Column(nullable = false)
    public int getTouchAssignMinChargeTimeMinutes() {
        return this.touchAssignMinChargeTimeMinutes;
    }

    protected void setTouchAssignMinChargeTimeMinutes(int touchAssignMinChargeTimeMinutes) {
        this.touchAssignMinChargeTimeMinutes = touchAssignMinChargeTimeMinutes;
    }

    /**
     * Not-null column. updateDevicesSettings replaces it only with a non-null value.
     */
    @Column(nullable = false)
    public DeviceAssignmentMode getDefaultDeviceAssignmentMode() {
        return this.defaultDeviceAssignmentMode;
    }

    public void setDefaultDeviceAssignmentMode(DeviceAssignmentMode defaultDeviceAssignmentMode) {
        this.defaultDeviceAssignmentMode = defaultDeviceAssignmentMode;
    }

    /**
     * Minutes, as getSessionTimeoutMs converts it from minutes to milliseconds.
     */
    @Column(nullable = false)
    public int getSessionTimeout() {
        return this.sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    @Column(nullable = false)
    public int getExtendedSessionTimeout() {
        return this.extendedSessionTimeout;
    }

    public void setExtendedSessionTimeout(int extendedSessionTimeout) {
        this.extendedSessionTimeout = extendedSessionTimeout;
    }

    // Falls back to DVD-R when no media has been stored
    @Column(nullable = true)
    public ExportJob.ExportDvdMedia getDefaultDvdMedia() {
        return this.defaultDvdMedia != null ? this.defaultDvdMedia : ExportJob.ExportDvdMedia.DVDR;
    }

    public void setDefaultDvdMedia(ExportJob.ExportDvdMedia media) {
        this.defaultDvdMedia = media;
    }

    public boolean getCanOverrideDvdMedia() {
        return this.canOverrideDvdMedia;
    }

    public void setCanOverrideDvdMedia(boolean canOverrideDvdMedia) {
        this.canOverrideDvdMedia = canOverrideDvdMedia;
    }

	public boolean getIncidentAutoExportEnabled() {
		return this.incidentAutoExportEnabled;
	}

	public void setIncidentAutoExportEnabled(boolean incidentAutoExportEnabled) {
		this.incidentAutoExportEnabled = incidentAutoExportEnabled;
	}

	/**
	 * Lazily loaded, with a nullable join column that updateExportSettings clears when auto export
	 * is turned off.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "incident_auto_export_profile_id", nullable = true)
	public ExportProfile getIncidentAutoExportProfile() {
		return this.incidentAutoExportProfile;
	}

	public void setIncidentAutoExportProfile(ExportProfile incidentAutoExportProfile) {
		this.incidentAutoExportProfile = incidentAutoExportProfile;
	}

    public boolean isExportsHardwareAccelerated() {
        return exportsHardwareAccelerated;
    }

    public void setExportsHardwareAccelerated(boolean exportsHardwareAccelerated) {
        this.exportsHardwareAccelerated = exportsHardwareAccelerated;
    }

    /**
     * Applies device settings from optional arguments and returns true if any stored value
     * changed.
     */
    public boolean updateDevicesSettings(Boolean discoveryEnabled,
                                      Boolean touchAssignFullBatteryRequired,
                                      Integer touchAssignMinChargeTimeMinutes,
                                      DeviceAssignmentMode defaultDeviceAssignmentMode,
                                      Boolean externalAppConfigEnabled,
                                      Boolean showQrCodeBootstrapScreen,
                                      Long downloadThrottleSize,
                                      Boolean enableMothballedDownloads,
                                      Boolean partialChargeBattery,
                                      Boolean deviceExpectConnectivityOnCharger,
                                      Integer deviceConnectionLossRestartTime,
                                      Boolean shiftLongFieldTrips,
                                      Integer maxShiftTimeMinutes,
                                      String bluetoothMacAddressRange,
                                      Boolean deviceFootageSigningEnabled,
                                      Boolean downloadOldestFirst,
                                      String defaultOwnerUsername,
                                      Boolean deviceMaintenanceDockedEnabled,
                                      Boolean scheduledDeviceMaintenanceEnabled,
                                      Integer scheduledDeviceMaintenanceHour,
                                      Boolean missingDeviceThresholdEnabled,
                                      Integer missingDeviceThresholdHours,
                                      Boolean shutdownWhenCharged,
                                      DeviceProfileFamily defaultDeviceProfile,
                                      Boolean unassignedRecordingEnabled,
                                      String unassignedRecordingUsername,
                                      Boolean includeAllButtonPressesInAuditLog) {
        // In most steps a null argument leaves that setting alone. defaultDeviceProfile and
        // unassignedRecordingUsername are applied even when null, and the minimum charge time also
        // depends on touchAssignFullBatteryRequired.
        boolean updated = false;
        // The first two steps record a difference with |= and then assign unconditionally, so an
        // equal value is rewritten without being reported.
        if (discoveryEnabled != null) {
            updated |= discoveryEnabled != this.deviceDiscoveryEnabled;
            this.deviceDiscoveryEnabled = discoveryEnabled;
        }
        // Uses the same |= pattern as discovery.
        if (touchAssignFullBatteryRequired != null) {
            updated |= touchAssignFullBatteryRequired != this.touchAssignFullBatteryRequired;
            this.touchAssignFullBatteryRequired = touchAssignFullBatteryRequired;
        }
        // The minimum charge time only applies when a full battery is not required
        if (touchAssignMinChargeTimeMinutes != null && !touchAssignMinChargeTimeMinutes.equals(this.touchAssignMinChargeTimeMinutes)
                && touchAssignFullBatteryRequired != null && !touchAssignFullBatteryRequired) {
            // For example, 30 minutes with touchAssignFullBatteryRequired null leaves the stored
            // value untouched, because the check reads the argument, not the stored flag.
            updated = true;
            this.touchAssignMinChargeTimeMinutes = touchAssignMinChargeTimeMinutes;
        }
        // Enum identity compare, skipped for null.
        if (defaultDeviceAssignmentMode != null && defaultDeviceAssignmentMode != this.defaultDeviceAssignmentMode) {
            updated = true;
            this.defaultDeviceAssignmentMode = defaultDeviceAssignmentMode;
        }
        if (externalAppConfigEnabled != null && externalAppConfigEnabled != this.externalAppConfigEnabled) {
            updated = true;
            this.externalAppConfigEnabled = externalAppConfigEnabled;
        }
        if (showQrCodeBootstrapScreen != null && showQrCodeBootstrapScreen != this.showQrCodeBootstrapScreen) {
            updated = true;
            this.showQrCodeBootstrapScreen = showQrCodeBootstrapScreen;
        }
        // A Long compared with a long unboxes, so the comparison is numeric.
        if (downloadThrottleSize != null && downloadThrottleSize != this.downloadThrottleSize) {
            updated = true;
            this.downloadThrottleSize = downloadThrottleSize;
        }
        if (enableMothballedDownloads != null && enableMothballedDownloads != this.enableMothballedDownloads) {
            updated = true;
            this.enableMothballedDownloads = enableMothballedDownloads;
        }
        if (partialChargeBattery != null && partialChargeBattery != this.partialChargeBattery) {
            updated = true;
            this.partialChargeBattery = partialChargeBattery;
        }     
        if (deviceExpectConnectivityOnCharger != null && deviceExpectConnectivityOnCharger != this.deviceExpectConnectivityOnCharger) {
            updated = true;
            this.deviceExpectConnectivityOnCharger = deviceExpectConnectivityOnCharger;
        }
        if (deviceConnectionLossRestartTime != null && deviceConnectionLossRestartTime != this.deviceConnectionLossRestartTime) {
            updated = true;
            this.deviceConnectionLossRestartTime = deviceConnectionLossRestartTime;
        }    
        if (shiftLongFieldTrips != null && shiftLongFieldTrips != this.shiftLongFieldTrips) {
            updated = true;
            this.shiftLongFieldTrips = shiftLongFieldTrips;
        }    
        if (maxShiftTimeMinutes != null && maxShiftTimeMinutes != this.maxShiftTimeMinutes) {
            updated = true;
            this.maxShiftTimeMinutes = maxShiftTimeMinutes;
        }    
        if (bluetoothMacAddressRange != null && !StringUtil.areEqual(bluetoothMacAddressRange, this.bluetoothMacAddressRange)) {
            updated = true;
            this.bluetoothMacAddressRange = bluetoothMacAddressRange;
        }  
        if (deviceFootageSigningEnabled != null && deviceFootageSigningEnabled != this.deviceFootageSigningEnabled) {
            updated = true;
            this.deviceFootageSigningEnabled = deviceFootageSigningEnabled;
        }
        if (deviceMaintenanceDockedEnabled != null && deviceMaintenanceDockedEnabled != this.deviceMaintenanceDockedEnabled) {
            updated = true;
            this.deviceMaintenanceDockedEnabled = deviceMaintenanceDockedEnabled;
        }
        if (scheduledDeviceMaintenanceEnabled != null && scheduledDeviceMaintenanceEnabled != this.deviceScheduledMaintenanceEnabled) {
            updated = true;
            this.deviceScheduledMaintenanceEnabled = scheduledDeviceMaintenanceEnabled;
        }
        // Objects.equals boxes the stored int, so 7 and 7 compare as equal.
        if (scheduledDeviceMaintenanceHour != null && !Objects.equals(scheduledDeviceMaintenanceHour, this.deviceScheduledMaintenanceHour)) {
            updated = true;
            this.deviceScheduledMaintenanceHour = scheduledDeviceMaintenanceHour;
        }
        if (missingDeviceThresholdEnabled != null && missingDeviceThresholdEnabled != this.missingDeviceThresholdEnabled) {
            updated = true;
            this.missingDeviceThresholdEnabled = missingDeviceThresholdEnabled;
        }
        if (missingDeviceThresholdHours != null && !Objects.equals(missingDeviceThresholdHours, this.missingDeviceThresholdHours)) {
            updated = true;
            this.missingDeviceThresholdHours = missingDeviceThresholdHours;
        }
        if (downloadOldestFirst != null && downloadOldestFirst != this.downloadOldestFilesFirst) {
            updated = true;
            this.downloadOldestFilesFirst = downloadOldestFirst;
        }
        if (defaultOwnerUsername != null && !StringUtil.areEqual(defaultOwnerUsername, this.defaultOwnerUsername)) {
            updated = true;
            this.defaultOwnerUsername = defaultOwnerUsername;
        }
        if (shutdownWhenCharged != null && shutdownWhenCharged != this.shutdownWhenCharged) {
            updated = true;
            this.shutdownWhenCharged = shutdownWhenCharged;
        }
        // No null guard: a null argument differs from a stored family, clears it and reports a
        // change.
        if (defaultDeviceProfileFamily != defaultDeviceProfile) {
            setDefaultDeviceProfileFamily(defaultDeviceProfile);
            updated = true;
        }
        if (unassignedRecordingEnabled != null && unassignedRecordingEnabled != this.unassignedRecordingEnabled) {
            updated = true;
            this.unassignedRecordingEnabled = unassignedRecordingEnabled;
        }
        // Also unguarded: null clears a stored username.
        if (!StringUtil.areEqual(unassignedRecordingUsername, this.unassignedRecordingUsername)) {
            updated = true;
            this.unassignedRecordingUsername = unassignedRecordingUsername;
        }
        if (includeAllButtonPressesInAuditLog != null && includeAllButtonPressesInAuditLog != this.includeAllButtonPressesInAuditLog) {
            updated = true;
            this.includeAllButtonPressesInAuditLog = includeAllButtonPressesInAuditLog;
        }
        return updated;
    }

    /**
     * Marked Transient, so the InitSettings given to setDefaults is never persisted. It is null
     * until setDefaults runs.
     */
    @Transient
    public InitSettings getInitSettings() {
        return initSettings;
    }

    /**
     * Derived on each call from the stored minutes and never persisted.
     */
    @Transient
    public long getSessionTimeoutMs() {
        // Converts minutes to milliseconds: 10 gives 10 × 60 × 1000 = 600000. The first product is
        // computed in int and then widened to long by 1000L.
        return getSessionTimeout() * 60 * 1000L;
    }

	public boolean isVdsCongestionWarningEnabled() {
		return vdsCongestionWarningEnabled;
	}

	public void setVdsCongestionWarningEnabled(boolean vdsCongestionWarningEnabled) {
		this.vdsCongestionWarningEnabled = vdsCongestionWarningEnabled;
	}

	public int getVdsCongestionWarningTimeHours() {
		return vdsCongestionWarningTimeHours;
	}

	public void setVdsCongestionWarningTimeHours(int vdsCongestionWarningTimeHours) {
		this.vdsCongestionWarningTimeHours = vdsCongestionWarningTimeHours;
	}

	public boolean isVdsAutoCancelEnabled() {
		return vdsAutoCancelEnabled;
	}

	public void setVdsAutoCancelEnabled(boolean vdsAutoCancelEnabled) {
		this.vdsAutoCancelEnabled = vdsAutoCancelEnabled;
	}

	public int getVdsAutoCancelTimeHours() {
		return vdsAutoCancelTimeHours;
	}

	public void setVdsAutoCancelTimeHours(int vdsAutoCancelTimeHours) {
		this.vdsAutoCancelTimeHours = vdsAutoCancelTimeHours;
	}

	/**
	 * The replication flags below are also written in bulk by updateVdsReplicationSettings.
	 */
	public boolean getVdsShareKeyConfiguration() {
		return vdsShareKeyConfiguration;
	}

	public void setVdsShareKeyConfiguration(boolean vdsShareKeyConfiguration) {
		this.vdsShareKeyConfiguration = vdsShareKeyConfiguration;
	}

	public boolean getVdsReplicateRoles() {
		return vdsReplicateRoles;
	}

	public void setVdsReplicateRoles(boolean vdsReplicateRoles) {
		this.vdsReplicateRoles = vdsReplicateRoles;
	}

	public boolean getVdsReplicateUsers() {
		return vdsReplicateUsers;
	}

	public void setVdsReplicateUsers(boolean vdsReplicateUsers) {
		this.vdsReplicateUsers = vdsReplicateUsers;
	}

	public boolean getVdsReplicateDeviceProfiles() {
		return vdsReplicateDeviceProfiles;
	}

	public void setVdsReplicateDeviceProfiles(boolean vdsReplicateDeviceProfiles) {
		this.vdsReplicateDeviceProfiles = vdsReplicateDeviceProfiles;
	}

	public boolean getVdsReplicateWifiProfiles() {
		return vdsReplicateWifiProfiles;
	}

	public void setVdsReplicateWifiProfiles(boolean vdsReplicateWifiProfiles) {
		this.vdsReplicateWifiProfiles = vdsReplicateWifiProfiles;
	}

	public boolean getVdsReplicateVehicleNetworkProfiles() {
		return vdsReplicateVehicleNetworkProfiles;
	}

	public void setVdsReplicateVehicleNetworkProfiles(boolean vdsReplicateVehicleNetworkProfiles) {
		this.vdsReplicateVehicleNetworkProfiles = vdsReplicateVehicleNetworkProfiles;
	}

	public boolean getVdsReplicateVideoDeletionPolicies() {
		return vdsReplicateVideoDeletionPolicies;
	}

	public void setVdsReplicateVideoDeletionPolicies(boolean vdsReplicateVideoDeletionPolicies) {
		this.vdsReplicateVideoDeletionPolicies = vdsReplicateVideoDeletionPolicies;
	}

	public boolean getVdsReplicateReportDeletionPolicies() {
		return vdsReplicateReportDeletionPolicies;
	}

	public void setVdsReplicateReportDeletionPolicies(boolean vdsReplicateReportDeletionPolicies) {
		this.vdsReplicateReportDeletionPolicies = vdsReplicateReportDeletionPolicies;
	}

	public boolean getVdsReplicateExportDeletionPolicies() {
		return vdsReplicateExportDeletionPolicies;
	}

	public void setVdsReplicateExportDeletionPolicies(boolean vdsReplicateExportDeletionPolicies) {
		this.vdsReplicateExportDeletionPolicies = vdsReplicateExportDeletionPolicies;
	}

	public boolean getVdsReplicateIncidentDeletionPolicies() {
		return vdsReplicateIncidentDeletionPolicies;
	}

	public void setVdsReplicateIncidentDeletionPolicies(boolean vdsReplicateIncidentDeletionPolicies) {
		this.vdsReplicateIncidentDeletionPolicies = vdsReplicateIncidentDeletionPolicies;
	}

	public boolean getVdsReplicateAuditLogsDeletionPolicies() {
		return vdsReplicateAuditLogsDeletionPolicies;
	}

	public void setVdsReplicateAuditLogsDeletionPolicies(boolean vdsReplicateAuditLogsDeletionPolicies) {
		this.vdsReplicateAuditLogsDeletionPolicies = vdsReplicateAuditLogsDeletionPolicies;
	}

	public boolean getVdsReplicateUserDefinedFields() {
		return vdsReplicateUserDefinedFields;
	}

	public void setVdsReplicateUserDefinedFields(boolean vdsReplicateUserDefinedFields) {
		this.vdsReplicateUserDefinedFields = vdsReplicateUserDefinedFields;
	}

	public boolean getVdsReplicateDeviceImages() {
		return vdsReplicateDeviceImages;
	}

	public void setVdsReplicateDeviceImages(boolean vdsReplicateDeviceImages) {
		this.vdsReplicateDeviceImages = vdsReplicateDeviceImages;
	}

	public boolean getVdsReplicateAgencyId() {
		return vdsReplicateAgencyId;
	}

	public void setVdsReplicateAgencyId(boolean vdsReplicateAgencyId) {
		this.vdsReplicateAgencyId = vdsReplicateAgencyId;
	}

	/** The name this server is known by: its host name. */
	@Transient
	public String getServerIdentifier() {
		return Hostname.getHostname();
	}

	/** The offload defaults identifier of the dock controller settings, or null when there are none. */
	@Transient
	public String getOffloadDefaultsIdentifier() {
		return dockControllerSettings != null ? dockControllerSettings.offloadDefaultsIdentifier : null;
	}

	/**
	 * Declared not-null and mapped through MapSettingsUserType. updateWebMapSettings is the
	 * change-detecting writer.
	 */
	@Type(MapSettings.MapSettingsUserType.class)
	@NotNull
	public MapSettings getMapSettings() {
		return mapSettings;
	}

	public void setMapSettings(MapSettings mapSettings) {
		this.mapSettings = mapSettings;
	}

	/**
	 * Nullable CLOB that updateWebLoginSettings stores as given.
	 */
	@JdbcTypeCode(SqlTypes.CLOB)
	@Column(nullable = true)
	public String getWebLoginWarning() {
		return webLoginWarning;
	}

	public void setWebLoginWarning(String loginWarning) {
		webLoginWarning = loginWarning;
	}

	/**
	 * Declared not-null. updateWebLoginSettings turns null into an empty string before storing.
	 */
	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getWebLoginUserAgreement() {
		return webLoginUserAgreement;
	}

	public void setWebLoginUserAgreement(String webLoginUserAgreement) {
		this.webLoginUserAgreement = webLoginUserAgreement;
	}

	public boolean getRequireUserAgreement() {
		return requireUserAgreement;
	}

	public void setRequireUserAgreement(boolean requireUserAgreement) {
		this.requireUserAgreement = requireUserAgreement;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getUserAgreementTitle() {
		return userAgreementTitle;
	}

	public void setUserAgreementTitle(String userAgreementTitle) {
		this.userAgreementTitle = userAgreementTitle;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getUserAgreementAcceptanceText() {
		return userAgreementAcceptanceText;
	}

	public void setUserAgreementAcceptanceText(String userAgreementAcceptanceText) {
		this.userAgreementAcceptanceText = userAgreementAcceptanceText;
	}

	/**
	 * Timestamp column set by updateWebLoginSettings to one second past the moment the agreement
	 * changed.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastUserAgreementChange() {
		return lastUserAgreementChange;
	}

	public void setLastUserAgreementChange(Date lastUserAgreementChange) {
		this.lastUserAgreementChange = lastUserAgreementChange;
	}

	/**
	 * Lazy reference to a Key entity through default_shareable_key_id. clone shares it with the
	 * original.
	 */
	@ManyToOne(targetEntity = Key.class, fetch = FetchType.LAZY)
	@JoinColumn(name = "default_shareable_key_id")
	public Key getDefaultShareableKey() {
		return defaultShareableKey;
	}

	public void setDefaultShareableKey(Key defaultShareableKey) {
		this.defaultShareableKey = defaultShareableKey;
	}

	/**
	 * Lazy reference through default_wifi_profile_id. The referenced entity is shared, not copied,
	 * by clone.
	 */
	@ManyToOne(targetEntity = WifiProfile.class, fetch = FetchType.LAZY)
	@JoinColumn(name = "default_wifi_profile_id")
	public WifiProfile getDefaultWifiProfile() {
		return defaultWifiProfile;
	}

	public void setDefaultWifiProfile(WifiProfile defaultWifiProfile) {
		this.defaultWifiProfile = defaultWifiProfile;
	}

	/**
	 * Lazy reference through default_vehicle_network_profile_id.
	 */
	@ManyToOne(targetEntity = VehicleNetworkProfile.class, fetch = FetchType.LAZY)
	@JoinColumn(name = "default_vehicle_network_profile_id")
	public VehicleNetworkProfile getDefaultVehicleNetworkProfile() {
		return defaultVehicleNetworkProfile;
	}

	public void setDefaultVehicleNetworkProfile(VehicleNetworkProfile defaultVehicleNetworkProfile) {
		this.defaultVehicleNetworkProfile = defaultVehicleNetworkProfile;
	}

	public boolean isRtspServerEnabled() {
		return rtspServerEnabled;
	}

	public void setRtspServerEnabled(boolean enabled) {
		this.rtspServerEnabled = enabled;
	}

	/**
	 * Declared not-null, and assigned as given by updateRtspSettings.
	 */
	@NotNull
	public RtspAuthMode getRtspAuthMode() {
		return rtspAuthMode;
	}

	public void setRtspAuthMode(RtspAuthMode rtspAuthMode) {
		this.rtspAuthMode = rtspAuthMode;
	}

	/**
	 * Nullable CLOB. An empty value makes updateRtspSettings clear the password.
	 */
	@JdbcTypeCode(SqlTypes.CLOB)
	@Column(nullable = true)
	public String getRtspServerUser() {
		return rtspServerUser;
	}

	public void setRtspServerUser(String rtspServerUser) {
		this.rtspServerUser = rtspServerUser;
	}

	public int getRtspServerPort() {
		return rtspServerPort;
	}

	public void setRtspServerPort(int rtspServerPort) {
		this.rtspServerPort = rtspServerPort;
	}

	/**
	 * Nullable CLOB. Only updateRtspSettings decides whether a new password replaces it.
	 */
	@JdbcTypeCode(SqlTypes.CLOB)
	@Column(nullable = true)
	public String getRtspServerPass() {
		return rtspServerPass;
	}

	public void setRtspServerPass(String rtspServerPass) {
		this.rtspServerPass = rtspServerPass;
	}

	/**
	 * Not-null column.
	 */
	@Column(nullable = false)
	public RtspVideoCodec getRtspVideoCodec() {
		return rtspVideoCodec;
	}

	public void setRtspVideoCodec(RtspVideoCodec rtspVideoCodec) {
		this.rtspVideoCodec = rtspVideoCodec;
	}

	@Column(nullable = false)
	public RtspAudioCodec getRtspAudioCodec() {
		return rtspAudioCodec;
	}

	public void setRtspAudioCodec(RtspAudioCodec rtspAudioCodec) {
		this.rtspAudioCodec = rtspAudioCodec;
	}

	/**
	 * Element collection in table rtsp_outputs, keyed by settings_id, with list order kept in the
	 * ordinal column. The setter replaces the list reference.
	 */
	@ElementCollection
	@JoinTable(name = "rtsp_outputs", joinColumns = @JoinColumn(name = "settings_id", nullable = false))
	@OrderColumn(name = "ordinal", nullable = false)
	public List<RtspOutput> getRtspOutputs() {
		return rtspOutputs;
	}

	public void setRtspOutputs(List<RtspOutput> outputs) {
		this.rtspOutputs = outputs;
	}

	/**
	 * Element collection in table rtsp_output_ips, with list order kept in the ordinal column.
	 */
	@ElementCollection
	@JoinTable(name = "rtsp_output_ips", joinColumns = @JoinColumn(name = "settings_id", nullable = false))
	@OrderColumn(name = "ordinal", nullable = false)
	public List<RtspOutputIp> getRtspOutputIps() {
		return rtspOutputIps;
	}

	public void setRtspOutputIps(List<RtspOutputIp> outputIps) {
		this.rtspOutputIps = outputIps;
	}

	/**
	 * Not stored. Read from InitSettings, like the other Transient RTSP getters below, so
	 * setDefaults must have run.
	 */
	@Transient
	public int getRtspOutputsPerIp() {
		// Throws NullPointerException if setDefaults has not provided InitSettings.
		return initSettings.getRtspOutputsPerIp();
	}

	@Transient
	public String getRtspGroupRegex() {
		return initSettings.getRtspGroupRegex();
	}

	@Transient
	public int getMaxRtspOutputs() {
		return initSettings.getMaxRtspOutputs();
	}

	@NotNull
	public RtspMultiDeviceMode getRtspMultiDeviceMode() {
		return rtspMultiDeviceMode;
	}

	public void setRtspMultiDeviceMode(RtspMultiDeviceMode mode) {
		rtspMultiDeviceMode = mode;
	}

	public boolean getRtspHistoricFootage() {
		return rtspHistoricFootage;
	}

	public void setRtspHistoricFootage(boolean rtspHistoricFootage) {
		this.rtspHistoricFootage = rtspHistoricFootage;
	}

	/**
	 * Delegated to InitSettings rather than stored.
	 */
	@Transient
	public RtspBlockFillMode getRtspBlockFillMode() {
		return initSettings.getRtspBlockFillMode();
	}

	@Transient
	public RtspBlockExpansionMode getRtspBlockExpansionMode() {
		return initSettings.getRtspBlockExpansionMode();
	}

	/**
	 * Delegated to InitSettings. The enum is declared here but no field stores it.
	 */
	@Transient
	public RtspChannelAssignmentMode getRtspChannelAssignmentMode() {
		return initSettings.getRtspChannelAssignmentMode();
	}

	/**
	 * Delegated to InitSettings.
	 */
	@Transient
	public int getRtspMaxBlockLimit() {
		return initSettings.getRtspMaxBlockLimit();
	}

	/**
	 * Delegated to InitSettings, like the other RTSP limits.
	 */
	@Transient
	public int getRtspDelayedDeassignLimitDays() {
		return initSettings.getRtspDelayedDeassignLimitDays();
	}

	public boolean isRtspAutoChannelAssignmentEnabled() {
		return rtspAutoChannelAssignmentEnabled;
	}

	public void setRtspAutoChannelAssignmentEnabled(boolean rtspAutoChannelAssignmentEnabled) {
		this.rtspAutoChannelAssignmentEnabled = rtspAutoChannelAssignmentEnabled;
	}

	public boolean isRtspBackChannelAudioEnabled() {
		return rtspBackChannelAudioEnabled;
	}

	public void setRtspBackChannelAudioEnabled(boolean rtspBackChannelAudioEnabled) {
		this.rtspBackChannelAudioEnabled = rtspBackChannelAudioEnabled;
	}

	public RtspAudioCodec getRtspBackChannelAudioCodec() {
		return rtspBackChannelAudioCodec;
	}

	public void setRtspBackChannelAudioCodec(RtspAudioCodec rtspBackChannelAudioCodec) {
		this.rtspBackChannelAudioCodec = rtspBackChannelAudioCodec;
	}

	/**
	 * Assigns every RTSP field unconditionally except the password and, when
	 * ignoreChangesToOutputs is true, the two output lists. Nothing is returned.
	 */
	public void updateRtspSettings(boolean rtspServerEnabled, RtspAuthMode rtspAuthMode, String rtspServerUser,
			String rtspServerPass, RtspVideoCodec rtspVideoCodec, RtspAudioCodec rtspAudioCodec,
			List<RtspOutput> outputs, List<RtspOutputIp> outputIps, RtspMultiDeviceMode rtspMultiDeviceMode,
			int rtspServerPort, boolean rtspHistoricFootage, boolean rtspAutoChannelAssignmentEnabled,
			boolean ignoreChangesToOutputs, boolean rtspBackChannelAudioEnabled,
			RtspAudioCodec rtspBackChannelAudioCodec) {
		// Written before the password rule below, which reads only the arguments, not this field.
		this.rtspServerEnabled = rtspServerEnabled;
		this.rtspAuthMode = rtspAuthMode;
		this.rtspServerUser = rtspServerUser;
		// An empty user clears the password whatever password was passed.
		if (StringUtil.isEmpty(rtspServerUser)) {
			this.rtspServerPass = null;
		} else if (StringUtil.isNotEmpty(rtspServerPass)) {
			// Reached only for a non-empty user and a non-empty password. A non-empty user with an
			// empty password keeps the stored one.
			this.rtspServerPass = rtspServerPass;
		}
		this.rtspVideoCodec = rtspVideoCodec;
		this.rtspAudioCodec = rtspAudioCodec;
		// Both lists are skipped together when ignoreChangesToOutputs is true, leaving the current
		// outputs and IPs in place.
		if (!ignoreChangesToOutputs) {
			setRtspOutputs(outputs);
		}
		// Tests the same flag as the step above, so the output IPs follow the outputs.
		if (!ignoreChangesToOutputs) {
			setRtspOutputIps(outputIps);
		}
		// The remaining values are assigned with no comparison.
		this.rtspMultiDeviceMode = rtspMultiDeviceMode;
		this.rtspServerPort = rtspServerPort;
		this.rtspHistoricFootage = rtspHistoricFootage;
		this.rtspAutoChannelAssignmentEnabled = rtspAutoChannelAssignmentEnabled;
		setRtspBackChannelAudioEnabled(rtspBackChannelAudioEnabled);
		setRtspBackChannelAudioCodec(rtspBackChannelAudioCodec);
	}

	/**
	 * serverLocale drives the derived forms locale, so both are written together.
	 */
	public void updateLocaleSettings(boolean useServerLocaleForLogin, String serverLocale) {
		this.useServerLocaleForLogin = useServerLocaleForLogin;
		this.serverLocale = serverLocale;
		// A null server locale gives en_US here.
		this.wgDefaultLocale = calculateWGDefaultLocale(serverLocale);
	}

	@NotNull
	public PlayQuality getDefaultPlaybackQuality() {
		return defaultPlayQuality;
	}

	/**
	 * Computed from the stored quality and not persisted.
	 */
	@Transient
	public PlayQuality getSafeDefaultPlaybackQuality() {
		// FULL_RES is replaced by HIGHEST. Every other quality, null included, is returned
		// unchanged.
		return defaultPlayQuality == PlayQuality.FULL_RES ? PlayQuality.HIGHEST : defaultPlayQuality;
	}

	public void setDefaultPlaybackQuality(PlayQuality defaultPlayQuality) {
		this.defaultPlayQuality = defaultPlayQuality;
	}

	/**
	 * Same effect as setDefaultPlaybackQuality, with no change detection.
	 */
	public void updatePlayerSettings(PlayQuality defaultPlayQuality) {
		this.defaultPlayQuality = defaultPlayQuality;
	}

	public boolean isExternalAppConfigEnabled() {
		return externalAppConfigEnabled;
	}

	public void setExternalAppConfigEnabled(boolean externalAppConfigEnabled) {
		this.externalAppConfigEnabled = externalAppConfigEnabled;
	}

	@NotNull
	public VideoDisplayMode getDashboardVideoDisplayMode() {
		return dashboardVideoDisplayMode;
	}

	public void setDashboardVideoDisplayMode(VideoDisplayMode dashboardVideoDisplayMode) {
		this.dashboardVideoDisplayMode = dashboardVideoDisplayMode;
	}

	/**
	 * Writes both dashboard values without comparing them.
	 */
	public void updateDashboardSettings(VideoDisplayMode dashboardVideoDisplayMode,
			VideoFileSortOrder dashboardVideoOrderByMode) {
		setDashboardVideoDisplayMode(dashboardVideoDisplayMode);
		setDashboardVideoOrderByMode(dashboardVideoOrderByMode);
	}

	@NotNull
	public VideoDisplayMode getSearchVideoDisplayMode() {
		return searchVideoDisplayMode;
	}

	public void setSearchVideoDisplayMode(VideoDisplayMode videoDisplayMode) {
		this.searchVideoDisplayMode = videoDisplayMode;
	}

	@NotNull
	public VideoFileSortOrder getSearchVideoOrderByMode() {
		return searchVideoOrderByMode;
	}

	public void setSearchVideoOrderByMode(VideoFileSortOrder searchVideoOrderByMode) {
		this.searchVideoOrderByMode = searchVideoOrderByMode;
	}

	/**
	 * Writes both search values without comparing them.
	 */
	public void updateSearchVideoSettings(VideoDisplayMode videoDisplayMode, VideoFileSortOrder videoOrderByMode) {
		setSearchVideoDisplayMode(videoDisplayMode);
		setSearchVideoOrderByMode(videoOrderByMode);
	}

	/**
	 * Not-null column, written by updateLoginTwoFactorAuthenticationSettings.
	 */
	@Column(nullable = false)
	public TwoFactorAuthenticationType getTwoFactorAuthenticationType() {
		return twoFactorAuthenticationType;
	}

	public void setTwoFactorAuthenticationType(TwoFactorAuthenticationType authenticationType) {
		twoFactorAuthenticationType = authenticationType;
	}

	/**
	 * Mapped through its user type and may be null. clone copies it only when present.
	 */
	@Type(LoginByEmailSettings.LoginByEmailSettingsUserType.class)
	public LoginByEmailSettings getLoginByEmailSettings() {
		return loginByEmailSettings;
	}

	public void setLoginByEmailSettings(LoginByEmailSettings loginByEmailSettings) {
		this.loginByEmailSettings = loginByEmailSettings;
	}

	public boolean getShowQrCodeBootstrapScreen() {
		return showQrCodeBootstrapScreen;
	}

	public void setShowQrCodeBootstrapScreen(boolean showQRCodeBootstrapScreen) {
		this.showQrCodeBootstrapScreen = showQRCodeBootstrapScreen;
	}

	protected void setFirmwareAutoUpgradeEnabled(boolean firmwareAutoUpgradeEnabled) {
		this.firmwareAutoUpgradeEnabled = firmwareAutoUpgradeEnabled;
	}

	public boolean isFirmwareAutoUpgradeEnabled() {
		return firmwareAutoUpgradeEnabled;
	}

	protected void setFirmwareVehicleAutoUpgradeEnabled(boolean firmwareVehicleAutoUpgradeEnabled) {
		this.firmwareVehicleAutoUpgradeEnabled = firmwareVehicleAutoUpgradeEnabled;
	}

	public boolean isFirmwareVehicleAutoUpgradeEnabled() {
		return firmwareVehicleAutoUpgradeEnabled;
	}

	/**
	 * Public setter, unlike the protected setters of the other firmware values.
	 */
	public void setDcAutoUpgradeEnabled(boolean dcAutoUpgradeEnabled) {
		this.dcAutoUpgradeEnabled = dcAutoUpgradeEnabled;
	}

	public boolean isDcAutoUpgradeEnabled() {
		return dcAutoUpgradeEnabled;
	}

	protected void setDcAutoUpgradeWindowStartTime(int dcAutoUpgradeWindowStartTime) {
		this.dcAutoUpgradeWindowStartTime = dcAutoUpgradeWindowStartTime;
	}

	public int getDcAutoUpgradeWindowStartTime() {
		return dcAutoUpgradeWindowStartTime;
	}

	protected void setDcAutoUpgradeWindowEndTime(int dcAutoUpgradeWindowEndTime) {
		this.dcAutoUpgradeWindowEndTime = dcAutoUpgradeWindowEndTime;
	}

	public int getDcAutoUpgradeWindowEndTime() {
		return dcAutoUpgradeWindowEndTime;
	}

	protected void setEcAutoUpgradeEnabled(boolean ecAutoUpgradeEnabled) {
		this.ecAutoUpgradeEnabled = ecAutoUpgradeEnabled;
	}

    public boolean isEcAutoUpgradeEnabled() {
        return ecAutoUpgradeEnabled;
    }

    protected void setFirmwareUseLatestByDefault(boolean firmwareUseLatestByDefault) {
        this.firmwareUseLatestByDefault = firmwareUseLatestByDefault;
    }

    public boolean getFirmwareUseLatestByDefault() {
        return this.firmwareUseLatestByDefault;
    }

    /**
     * Lazy reference with a nullable join column. clone shares the entity.
     */
    @ManyToOne(targetEntity = ClearanceServiceAuth.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "clearance_service_default_id", nullable = true)
    public ClearanceServiceAuth getDefaultClearanceServiceAuth() {
        return defaultClearanceServiceAuth;
    }

    public void setDefaultClearanceServiceAuth(ClearanceServiceAuth defaultClearanceServiceAuth) {
        this.defaultClearanceServiceAuth = defaultClearanceServiceAuth;
    }

    public boolean getVdsSynchroniseSiteClocks() {
        return vdsSynchroniseSiteClocks;
    }

    public void setVdsSynchroniseSiteClocks(boolean vdsSynchroniseSiteClocks) {
        this.vdsSynchroniseSiteClocks = vdsSynchroniseSiteClocks;
    }

    /**
     * Declared not-null. updateThumbnailExpressions assigns its argument directly, null included.
     */
    @NotNull
    @JdbcTypeCode(SqlTypes.CLOB)
    public String getThumbnailExpressionAudio() {
        return thumbnailExpressionAudio;
    }

    protected void setThumbnailExpressionAudio(String thumbnailExpressionAudio) {
        this.thumbnailExpressionAudio = thumbnailExpressionAudio;
    }

    @NotNull
    @JdbcTypeCode(SqlTypes.CLOB)
    public String getThumbnailExpressionPdf() {
        return thumbnailExpressionPdf;
    }

    protected void setThumbnailExpressionPdf(String thumbnailExpressionPdf) {
        this.thumbnailExpressionPdf = thumbnailExpressionPdf;
    }

    @NotNull
    @JdbcTypeCode(SqlTypes.CLOB)
    public String getThumbnailExpressionOther() {
        return thumbnailExpressionOther;
    }

    protected void setThumbnailExpressionOther(String thumbnailExpressionOther) {
        this.thumbnailExpressionOther = thumbnailExpressionOther;
    }

    /**
     * Updates all thumbnail expressions and the thumbnail watermark settings.
     *
     * @return true if any of them were changed
     */
    public boolean updateThumbnailExpressions(Settings otherSettings) {
        // Passes the other object's expressions and its thumbnail watermark settings by reference,
        // so afterwards both Settings share the same watermark instance.
        return updateThumbnailExpressions(otherSettings.thumbnailExpressionAudio,
                otherSettings.thumbnailExpressionPdf,
                otherSettings.thumbnailExpressionOther,
                otherSettings.thumbnailWatermarkSettings);
    }

    /**
     * Updates all thumbnail expressions and the thumbnail watermark settings.
     *
     * @return true if any of them were changed
     */
    public boolean updateThumbnailExpressions(String audioExpression, String pdfExpression,
                                              String otherExpression,
                                              ThumbnailWatermarkSettings thumbnailWatermarkSettings) {
        // Computed before the assignments below, which always run, so equal inputs are rewritten
        // but reported as unchanged.
        boolean updated = !StringUtil.areEqual(audioExpression, thumbnailExpressionAudio) ||
                          !StringUtil.areEqual(pdfExpression, thumbnailExpressionPdf) ||
                          !StringUtil.areEqual(otherExpression, thumbnailExpressionOther) ||
                          !ObjectUtil.areEqual(thumbnailWatermarkSettings, this.thumbnailWatermarkSettings);
        // Written even when unchanged, and null arguments are stored as null.
        thumbnailExpressionAudio = audioExpression;
        thumbnailExpressionPdf = pdfExpression;
        thumbnailExpressionOther = otherExpression;
        // Goes through the setter, with no comparison of its own.
        setThumbnailWatermarkSettings(thumbnailWatermarkSettings);
        return updated;
    }

    @NotNull
    public boolean getGroupIncidentClipsByRecording() {
        return groupIncidentClipsByRecording;
    }

    public void setGroupIncidentClipsByRecording(boolean groupIncidentClipsByRecording) {
        this.groupIncidentClipsByRecording = groupIncidentClipsByRecording;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getIncidentLabelField() {
        return incidentLabelField;
    }

    public void setIncidentLabelField(String field) {
        this.incidentLabelField = field;
    }

    /**
     * Sets both values with no change detection.
     */
    public void updateIncidentUiSettings(boolean groupIncidentClipsByRecording, String incidentLabelField) {
        setGroupIncidentClipsByRecording(groupIncidentClipsByRecording);
        setIncidentLabelField(incidentLabelField);
    }

    public boolean getShowTvmEventsPanel() {
        return showTvmEventsPanel;
    }

    public void setShowTvmEventsPanel(boolean show) {
        showTvmEventsPanel = show;
    }

    public boolean getTvmGlobalWallEnabled() {
        return this.tvmGlobalWallEnabled;
    }

    public void setTvmGlobalWallEnabled(boolean enabled) {
        this.tvmGlobalWallEnabled = enabled;
    }

    public boolean getTvmUserWallEnabled() {
        return this.tvmUserWallEnabled;
    }

    public void setTvmUserWallEnabled(boolean enabled) {
        this.tvmUserWallEnabled = enabled;
    }

    /**
     * Returns a copy whose mutable parts can be edited without reaching the original.
     */
    @Override
    public Settings clone() {
        // Filled from the shallow copy below.
        Settings result;
        try {
            // Copies every field reference first. The steps below then replace the mutable ones.
            // Entity references such as the default key, WiFi profile, export profile, device
            // group and clearance auth stay shared, as does initSettings.
            result = (Settings) super.clone();
        } catch (CloneNotSupportedException e) {
            // Settings implements Cloneable, so this exception cannot occur; it is rethrown as
            // Error instead of being declared.
            throw new Error(e);
        }
        // Reassigns the same string reference the shallow copy already holds.
        result.timeZone = this.timeZone;
        // Stream.toList returns an unmodifiable list, so the clone's outputs can be replaced
        // through setRtspOutputs but not added to in place. Null elements stay null.
        result.rtspOutputs = this.rtspOutputs.stream().map(o -> o != null ? o.clone() : null).toList();
        // Same element-wise copy into an unmodifiable list as for the outputs.
        result.rtspOutputIps = this.rtspOutputIps.stream().map(o -> o != null ? o.clone() : null).toList();
        if (result.deletionPolicy != null) {
            // clonePolicy keeps deletion-policy edits on the copy from reaching the original,
            // since the update methods mutate the policy in place.
            result.deletionPolicy = result.deletionPolicy.clonePolicy();
        }
        if (result.themeConfig != null) {
            // From here on, each embedded settings object is copied through
            // ObjectUtil.serialisedCopy. In-place edits on the copy, for example through
            // updateGridCoreSettings, therefore stay off the original.
            result.themeConfig  = ObjectUtil.serialisedCopy(result.themeConfig);
        }
        if (result.ccVaultV2Config != null) {
            result.ccVaultV2Config = ObjectUtil.serialisedCopy(result.ccVaultV2Config);
        }
        if (result.mobileAppSettings != null) {
            result.mobileAppSettings = ObjectUtil.serialisedCopy(result.mobileAppSettings);
        }
        if (result.companionAppSettings != null) {
            result.companionAppSettings = ObjectUtil.serialisedCopy(result.companionAppSettings);
        }
        if (result.ivrConfig != null) {
            result.ivrConfig = ObjectUtil.serialisedCopy(result.ivrConfig);
        }
        if (result.ccPatrolInCarConfig != null) {
            result.ccPatrolInCarConfig = ObjectUtil.serialisedCopy(result.ccPatrolInCarConfig);
        }
        if (result.aiRedactionSettings != null) {
            result.aiRedactionSettings = ObjectUtil.serialisedCopy(result.aiRedactionSettings);
        }
        if (result.assistedTranscriptionSettings != null) {
            result.assistedTranscriptionSettings = ObjectUtil.serialisedCopy(result.assistedTranscriptionSettings);
        }
        if (result.userImportSettings != null) {
            result.userImportSettings = ObjectUtil.serialisedCopy(result.userImportSettings);
        }
        if (result.realmsSettings != null) {
            result.realmsSettings = ObjectUtil.serialisedCopy(result.realmsSettings);
        }
        if (result.autoIncidentCreationSettings != null) {
            result.autoIncidentCreationSettings = ObjectUtil.serialisedCopy(result.autoIncidentCreationSettings);
        }
        if (result.oAuth2Settings != null) {
            result.oAuth2Settings = ObjectUtil.serialisedCopy(result.oAuth2Settings);
        }
        if (result.antivirusPolicySettings != null) {
            result.antivirusPolicySettings = ObjectUtil.serialisedCopy(result.antivirusPolicySettings);
        }
        if (result.gridCoreSettings != null) {
            result.gridCoreSettings = ObjectUtil.serialisedCopy(result.gridCoreSettings);
        }
        if (result.timecodeTrackBurninConfig != null) {
            result.timecodeTrackBurninConfig = ObjectUtil.serialisedCopy(result.timecodeTrackBurninConfig);
        }
        if (result.selfServiceSettings != null) {
            result.selfServiceSettings = ObjectUtil.serialisedCopy(result.selfServiceSettings);
        }
        if (result.emailProperties != null) {
            result.emailProperties  = ObjectUtil.serialisedCopy(result.emailProperties);
        }
        if (result.importExportConfig != null) {
            result.importExportConfig  = ObjectUtil.serialisedCopy(result.importExportConfig);
        }
        if (result.previewFeatureSettings != null) {
            result.previewFeatureSettings = ObjectUtil.serialisedCopy(result.previewFeatureSettings);
        }
        // Tests the original's field, which holds the same reference as the copy's after the
        // shallow copy.
        if (loginByEmailSettings != null) {
            result.loginByEmailSettings = ObjectUtil.serialisedCopy(result.loginByEmailSettings);
        }
        if (result.apiKeySettings != null) {
            result.apiKeySettings = ObjectUtil.serialisedCopy(result.apiKeySettings);
        }
        if (result.autoFileMetadataFile != null) {
            result.autoFileMetadataFile  = ObjectUtil.serialisedCopy(result.autoFileMetadataFile);
        }
        if (result.webServerConfig != null) {
            result.webServerConfig  = ObjectUtil.serialisedCopy(result.webServerConfig);
        }
        if (result.dockControllerSettings != null) {
            result.dockControllerSettings  = ObjectUtil.serialisedCopy(result.dockControllerSettings);
        }
        if (result.agencyId != null) {
            // The identifier is copied the same serialising way as the settings objects around it.
            result.agencyId = ObjectUtil.serialisedCopy(result.agencyId);
        }
        if (result.ccAwareConfig != null) {
            result.ccAwareConfig  = ObjectUtil.serialisedCopy(result.ccAwareConfig);
        }
        if (result.usbTransferConfig != null) {
            result.usbTransferConfig = ObjectUtil.serialisedCopy(result.usbTransferConfig);
        }
        if (result.watermarkSettings != null) {
            result.watermarkSettings = ObjectUtil.serialisedCopy(result.watermarkSettings);
        }
        if (result.videoDownloaderProtection != null) {
            result.videoDownloaderProtection = ObjectUtil.serialisedCopy(result.videoDownloaderProtection);
        }
        if (result.thumbnailWatermarkSettings != null) {
            result.thumbnailWatermarkSettings = ObjectUtil.serialisedCopy(result.thumbnailWatermarkSettings);
        }
        if (result.vmaSecurityConfig != null) {
            result.vmaSecurityConfig = ObjectUtil.serialisedCopy(result.vmaSecurityConfig);
        }
        if (result.rfidSettings != null) {
            result.rfidSettings = ObjectUtil.serialisedCopy(result.rfidSettings);
        }
        if (result.mapSettings != null) {
            result.mapSettings = ObjectUtil.serialisedCopy(result.mapSettings);
        }
        if (result.msiPortalSettings != null) {
            result.msiPortalSettings = ObjectUtil.serialisedCopy(result.msiPortalSettings);
        }
        if (result.pendoAnalyticsSettings != null) {
            result.pendoAnalyticsSettings = ObjectUtil.serialisedCopy(result.pendoAnalyticsSettings);
        }
        if (result.pendoAnalyticsSiteEnrolmentState != null) {
            result.pendoAnalyticsSiteEnrolmentState = ObjectUtil.serialisedCopy(result.pendoAnalyticsSiteEnrolmentState);
        }
        if (result.externalNotifications != null) {
            result.externalNotifications = ObjectUtil.serialisedCopy(result.externalNotifications);
        }
        if (result.imageAnalysisSettings != null) {
            result.imageAnalysisSettings = ObjectUtil.serialisedCopy(result.imageAnalysisSettings);
        }
        if (result.recordingReviewCycleConfig != null) {
            result.recordingReviewCycleConfig = ObjectUtil.serialisedCopy(result.recordingReviewCycleConfig);
        }
        // The copy keeps the same identity fields inherited from HibernateEntity, since those are
        // copied by the shallow step.
        return result;
    }

    /**
     * Transient and computed from webServerConfig on each call.
     */
    @Transient
    public Optional<String> getPublicWebUri() {
        // webServerConfig is dereferenced without a null check; its getter is declared not-null.
        return webServerConfig.getWebPublicUri();
    }

    public boolean getFileSpaceFootageThresholdEnabled() {
        return fileSpaceFootageThresholdEnabled;
    }

    public void setFileSpaceFootageThresholdEnabled(boolean fileSpaceFootageThresholdEnabled) {
        this.fileSpaceFootageThresholdEnabled = fileSpaceFootageThresholdEnabled;
    }

    public Integer getFileSpaceFootageThreshold() {
        return fileSpaceFootageThreshold;
    }

    public void setFileSpaceFootageThreshold(Integer fileSpaceFootageThreshold) {
        this.fileSpaceFootageThreshold = fileSpaceFootageThreshold;
    }

    public boolean getFileSpaceExportThresholdEnabled() {
        return fileSpaceExportThresholdEnabled;
    }

    public void setFileSpaceExportThresholdEnabled(boolean fileSpaceExportThresholdEnabled) {
        this.fileSpaceExportThresholdEnabled = fileSpaceExportThresholdEnabled;
    }

    public Integer getFileSpaceExportThreshold() {
        return fileSpaceExportThreshold;
    }

    public void setFileSpaceExportThreshold(Integer fileSpaceExportThreshold) {
        this.fileSpaceExportThreshold = fileSpaceExportThreshold;
    }

    public boolean getFileSpaceBackupThresholdEnabled() {
        return fileSpaceBackupThresholdEnabled;
    }

    public void setFileSpaceBackupThresholdEnabled(boolean fileSpaceBackupThresholdEnabled) {
        this.fileSpaceBackupThresholdEnabled = fileSpaceBackupThresholdEnabled;
    }

    public Integer getFileSpaceBackupThreshold() {
        return fileSpaceBackupThreshold;
    }

    public void setFileSpaceBackupThreshold(Integer fileSpaceBackupThreshold) {
        this.fileSpaceBackupThreshold = fileSpaceBackupThreshold;
    }

    /**
     * Mapped through ThemeConfigUserType, with a default supplied on read.
     */
    @Type(ThemeConfig.ThemeConfigUserType.class)
    public ThemeConfig getThemeConfig() {
        // A null stored theme yields a new default ThemeConfig on each call without storing it, so
        // edits to that object are lost unless it is set back.
        return themeConfig != null ? themeConfig : new ThemeConfig();
    }

    public void setThemeConfig(ThemeConfig config) {
        themeConfig = config;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    @Column(nullable = true)
    public String getDefaultAnonymousLinkEmail() {
        return defaultAnonymousLinkEmail;
    }

    public void setDefaultAnonymousLinkEmail(String defaultAnonymousLinkEmail) {
        this.defaultAnonymousLinkEmail = defaultAnonymousLinkEmail;
    }

    /**
     * The expiry is in seconds, with zero meaning no expiry, per the field comment.
     */
    @NotNull
    public int getDefaultAnonymousLinkExpiryTime() {
        return defaultAnonymousLinkExpiryTime;
    }

    public void setDefaultAnonymousLinkExpiryTime(int defaultAnonymousLinkExpiryTime) {
        this.defaultAnonymousLinkExpiryTime = defaultAnonymousLinkExpiryTime;
    }

    public int getDefaultAnonymousLinkPermissions() {
        return defaultAnonymousLinkPermissions;
    }

    public void setDefaultAnonymousLinkPermissions(int defaultAnonymousLinkPermissions) {
        this.defaultAnonymousLinkPermissions = defaultAnonymousLinkPermissions;
    }

    /**
     * Deprecated getter mapped to column o_auth2settings. Its lowercase o prefix gives the bean
     * property name oAuth2Settings.
     */
    @Type(OAuth2Settings.OAuth2SettingsUserType.class)
    @Column(name = "o_auth2settings")
    @Deprecated
    public OAuth2Settings getoAuth2Settings() {
        return oAuth2Settings;
    }

    public void setoAuth2Settings(OAuth2Settings oAuth2Settings) {
        this.oAuth2Settings = oAuth2Settings;
    }

    /**
     * Declared not-null and mapped through TimecodeTrackConfigUserType.
     */
    @Type(TimecodeTrackConfigUserType.class)
    @NotNull
    public TimecodeTrackConfigAdto getTimecodeTrackConfig() {
        return timecodeTrackBurninConfig;
    }

    public void setTimecodeTrackConfig(TimecodeTrackConfigAdto config) {
        timecodeTrackBurninConfig = config;
    }

    /**
     * The column keeps the escalation_ name while the Java name says elevation.
     */
    @Column(name = "escalation_timeout_minutes")
    public Integer getElevationTimeoutMinutes() {
        return elevationTimeoutMinutes;
    }

    public void setElevationTimeoutMinutes(Integer elevationTimeoutMinutes) {
        this.elevationTimeoutMinutes = elevationTimeoutMinutes;
    }

    /**
     * Not-null column escalation_requires_password.
     */
    @NotNull
    @Column(name = "escalation_requires_password")
    public boolean getElevationRequiresPassword() {
        return elevationRequiresPassword;
    }

    public void setElevationRequiresPassword(boolean elevationRequiresPassword) {
        this.elevationRequiresPassword = elevationRequiresPassword;
    }

    /**
     * Column ccvault_v2_config, mapped through its user type. isCCVaultConfigEnabled reads it with
     * a null check.
     */
    @Type(CCVaultV2Config.CCVaultV2ConfigUserType.class)
    @Column(name = "ccvault_v2_config")
    public CCVaultV2Config getCcVaultV2Config()
    {
    	return ccVaultV2Config;
    }

    public void setCcVaultV2Config(CCVaultV2Config ccVaultV2Config)
    {
        this.ccVaultV2Config = ccVaultV2Config;
    }

    /**
     * Mapped through CCAwareConfigUserType and may be null.
     */
    @Type(CCAwareConfig.CCAwareConfigUserType.class)
    public CCAwareConfig getCcAwareConfig()
    {
        return ccAwareConfig;
    }

    public void setCcAwareConfig(CCAwareConfig ccAwareConfig)
    {
        this.ccAwareConfig = ccAwareConfig;
    }

    /**
     * Declared not-null and mapped through its user type.
     */
    @Type(MobileAppSettings.MobileAppSettingsUserType.class)
    @NotNull
    public MobileAppSettings getMobileAppSettings()
    {
        return mobileAppSettings;
    }

    /**
     * Assigns the mobile app settings field, whatever the parameter is named.
     */
    public void setMobileAppSettings(MobileAppSettings companionAppSettings)
    {
        this.mobileAppSettings = companionAppSettings;
    }

    @Type(CompanionAppSettings.CompanionAppSettingsUserType.class)
    public CompanionAppSettings getCompanionAppSettings()
    {
        return companionAppSettings;
    }

    public void setCompanionAppSettings(CompanionAppSettings companionAppSettings)
    {
        this.companionAppSettings = companionAppSettings;
    }

    @Type(IvrConfig.IvrConfigUserType.class)
    public IvrConfig getIvrConfig()
    {
        return ivrConfig;
    }

    public void setIvrConfig(IvrConfig ivrConfig)
    {
        this.ivrConfig = ivrConfig;
    }

    @Type(CCPatrolInCarConfig.CCPatrolConfigUserType.class)
    public CCPatrolInCarConfig getCcPatrolInCarConfig()
    {
        return ccPatrolInCarConfig;
    }

    public void setCcPatrolInCarConfig(CCPatrolInCarConfig ccPatrolInCarConfig)
    {
        this.ccPatrolInCarConfig = ccPatrolInCarConfig;
    }

    /**
     * Nullable CLOB that keeps the vault configuration text as received.
     */
    @JdbcTypeCode(SqlTypes.CLOB)
    @Column(nullable = true)
    public String getCcPatrolVaultConfig()
    {
        return ccPatrolVaultConfig;
    }

    public void setCcPatrolVaultConfig(String ccPatrolVaultConfig)
    {
        this.ccPatrolVaultConfig = ccPatrolVaultConfig;
    }

    public String getBoundaryServiceListenAddress()
    {
        return boundaryServiceListenAddress;
    }

    public void setBoundaryServiceListenAddress(String boundaryServiceListenAddress)
    {
        this.boundaryServiceListenAddress = boundaryServiceListenAddress;
    }

    public int getBoundaryServiceListenPort()
    {
        return boundaryServiceListenPort;
    }

    public void setBoundaryServiceListenPort(int boundaryServiceListenPort)
    {
        this.boundaryServiceListenPort = boundaryServiceListenPort;
    }

    /**
     * Sets the address and port the boundary service listens on. Returns true if either changed.
     */
    @Transient
    public boolean updateBoundaryServiceSettings(String listenAddress, int listenPort)
    {
        // True if either the address or the port changed.
        boolean changes = false;
        // StringUtil.areEqual handles the address comparison, including null values.
        if (!StringUtil.areEqual(boundaryServiceListenAddress, listenAddress)) {
            boundaryServiceListenAddress = listenAddress;
            changes = true;
        }
        // Primitive port compared directly.
        if (boundaryServiceListenPort != listenPort) {
            boundaryServiceListenPort = listenPort;
            changes = true;
        }
        return changes;
    }

    /**
     * Mapped through its user type, with lazy creation on read.
     */
    @Type(AiRedactionSettings.AiRedactionSettingsUserType.class)
    public AiRedactionSettings getAiRedactionSettings()
    {
        // Lazily replaces null with a new AiRedactionSettings and keeps it, so this getter changes
        // state on its first read.
        if (this.aiRedactionSettings == null)
            this.aiRedactionSettings = new AiRedactionSettings();

        return aiRedactionSettings;
    }

    public void setAiRedactionSettings(AiRedactionSettings aiRedactionSettings)
    {
        this.aiRedactionSettings = aiRedactionSettings;
    }

    /**
     * Declared not-null and mapped through its user type.
     */
    @Type(AssistedTranscriptionSettings.AssistedTranscriptionSettingsUserType.class)
    @NotNull
    public AssistedTranscriptionSettings getAssistedTranscriptionSettings()
    {
        return assistedTranscriptionSettings;
    }

    public void setAssistedTranscriptionSettings(AssistedTranscriptionSettings assistedTranscriptionSettings)
    {
        this.assistedTranscriptionSettings = assistedTranscriptionSettings;
    }

    /**
     * Declared not-null and mapped through its user type.
     */
    @Type(UserImportSettings.UserImportSettingsUserType.class)
    @NotNull
    public UserImportSettings getUserImportSettings()
    {
        return userImportSettings;
    }

    public void setUserImportSettings(UserImportSettings userImportSettings)
    {
        this.userImportSettings = userImportSettings;
    }

    /**
     * Derived on each call and not persisted.
     */
    @Transient
    public boolean isCCVaultConfigEnabled()
    {
		// False when no config is stored; otherwise the config's enabled flag.
		return this.getCcVaultV2Config()!=null && this.getCcVaultV2Config().enabled;
    }

    /**
     * Mapped through DevagentConfigurationAdtoUserType. updateDeviceProfileConfigSettings may set
     * it to null.
     */
    @Type(DevagentConfigurationAdtoUserType.class)
    public DevagentConfigurationAdto getStreamingServerConfig() {
        return streamingServerConfig;
    }

    public void setStreamingServerConfig(DevagentConfigurationAdto streamingServerConfig) {
        this.streamingServerConfig = streamingServerConfig;
    }

    @NotNull
	public VideoFileSortOrder getDashboardVideoOrderByMode()
	{
		return dashboardVideoOrderByMode;
	}

	public void setDashboardVideoOrderByMode(VideoFileSortOrder dashboardVideoOrderByMode)
	{
		this.dashboardVideoOrderByMode = dashboardVideoOrderByMode;
	}

    @Type(SelfServiceSettings.SelfServiceSettingsUserType.class)
    public SelfServiceSettings getSelfServiceSettings()
    {
        return selfServiceSettings;
    }

    public void setSelfServiceSettings(SelfServiceSettings selfServiceSettings)
    {
        this.selfServiceSettings = selfServiceSettings;
    }

    /**
     * Column email_properties, with a default supplied on read.
     */
    @Type(EmailProperties.EmailPropertiesUserType.class)
    @Column(name = "email_properties")
    public EmailProperties getEmailProperties()
    {
        // A null stored value yields EmailProperties.getDefault() without storing it.
        return emailProperties == null ? EmailProperties.getDefault() : emailProperties;
    }

    public void setEmailProperties(EmailProperties emailProperties)
    {
        this.emailProperties = emailProperties;
    }

    @Type(ExternalNotifications.ExternalNotificationsUserType.class)
    public ExternalNotifications getExternalNotifications()
    {
        // A null stored value yields a new instance on each call, which is not stored.
        return externalNotifications != null ? externalNotifications : new ExternalNotifications();
    }

    public void setExternalNotifications(ExternalNotifications externalNotifications)
    {
        this.externalNotifications = externalNotifications;
    }

    /**
     * Declared not-null. updateAuthenticationSettings replaces it wholesale.
     */
    @Type(RealmsSettings.RealmsSettingsUserType.class)
    @NotNull
    public RealmsSettings getRealmsSettings()
    {
        return realmsSettings;
    }

    public void setRealmsSettings(RealmsSettings realmsSettings)
    {
        this.realmsSettings = realmsSettings;
    }

    /**
     * Mapped through its user type and may be null.
     */
    @Type(AutoIncidentCreationSettings.AutoIncidentCreationSettingsUserType.class)
    public AutoIncidentCreationSettings getAutoIncidentCreationSettings()
    {
        return autoIncidentCreationSettings;
    }

    public void setAutoIncidentCreationSettings(AutoIncidentCreationSettings autoIncidentCreationSettings)
    {
        this.autoIncidentCreationSettings = autoIncidentCreationSettings;
    }

    /**
     * Delegates with the other object's instance by reference, so both Settings then share it.
     */
    public boolean updateAutoIncidentCreationSettings(final Settings otherSettings)
    {
        // Reads the field directly rather than through the other object's getter.
        return updateAutoIncidentCreationSettings(otherSettings.autoIncidentCreationSettings);
    }

    /**
     * Assigns the new settings every time and returns whether they differed.
     */
    public boolean updateAutoIncidentCreationSettings(final AutoIncidentCreationSettings autoIncidentCreationSettings)
    {
        // The comparison only decides the return value.
        boolean updated = !ObjectUtil.areEqual(autoIncidentCreationSettings, this.autoIncidentCreationSettings);
        // Runs even when unchanged, so equal settings replace the stored reference.
        setAutoIncidentCreationSettings(autoIncidentCreationSettings);
        return updated;
    }

    @Type(ImportExportConfig.ImportExportConfigUserType.class)
    public ImportExportConfig getImportExportConfig()
    {
        return importExportConfig;
    }

    public void setImportExportConfig(ImportExportConfig importExportConfig)
    {
        this.importExportConfig = importExportConfig;
    }

    public boolean getPartialChargeBattery()
    {
        return partialChargeBattery;
    }

    public void setPartialChargeBattery(boolean partialChargeBattery)
    {
        this.partialChargeBattery = partialChargeBattery;
    }

    public boolean isDeviceExpectConnectivityOnCharger()
    {
        return deviceExpectConnectivityOnCharger;
    }

    public void setDeviceExpectConnectivityOnCharger(boolean deviceExpectConnectivityOnCharger)
    {
        this.deviceExpectConnectivityOnCharger = deviceExpectConnectivityOnCharger;
    }

    public int getDeviceConnectionLossRestartTime()
    {
        return deviceConnectionLossRestartTime;
    }

    public void setDeviceConnectionLossRestartTime(int deviceConnectionLossRestartTime)
    {
        this.deviceConnectionLossRestartTime = deviceConnectionLossRestartTime;
    }

    /**
     * Declared not-null. updateWatermarkSettings replaces it only on a difference.
     */
    @Type(WatermarkSettings.WatermarkSettingsUserType.class)
    @NotNull
    public WatermarkSettings getWatermarkSettings()
    {
        return watermarkSettings;
    }

    public void setWatermarkSettings(WatermarkSettings watermarkSettings)
    {
        this.watermarkSettings = watermarkSettings;
    }

    @Type(ThumbnailWatermarkSettings.ThumbnailWatermarkSettingsUserType.class)
    @NotNull
    public ThumbnailWatermarkSettings getThumbnailWatermarkSettings()
    {
        return thumbnailWatermarkSettings;
    }

    public void setThumbnailWatermarkSettings(ThumbnailWatermarkSettings thumbnailWatermarkSettings)
    {
        this.thumbnailWatermarkSettings = thumbnailWatermarkSettings;
    }

    /**
     * Declared not-null, with no user type on the getter.
     */
    @NotNull
    public VideoDownloaderProtection getVideoDownloaderProtection()
    {
        return videoDownloaderProtection;
    }

    public void setVideoDownloaderProtection(VideoDownloaderProtection videoDownloaderProtection)
    {
        this.videoDownloaderProtection = videoDownloaderProtection;
    }

    /**
     * Declared not-null and mapped through its user type.
     */
    @Type(AntivirusPolicySettings.AntivirusPolicySettingsUserType.class)
    @NotNull
    public AntivirusPolicySettings getAntivirusPolicySettings()
    {
        return antivirusPolicySettings;
    }

    public void setAntivirusPolicySettings(AntivirusPolicySettings antivirusPolicySettings)
    {
        this.antivirusPolicySettings = antivirusPolicySettings;
    }

    /**
     * Needs newSettings to be non-null, and may rewrite its API key.
     */
    @Transient
    public boolean updateAntivirusPolicy(AntivirusPolicySettings newSettings)
    {
        // Set by any differing field below, or when nothing is stored yet.
        boolean changes = false;

        // With stored settings, compares field by field. With none, the new settings are taken as
        // they are, API key included.
        if (this.antivirusPolicySettings != null)
        {
            // Compared before the API key, with the URL compared through StringUtil.areEqual.
            if (this.antivirusPolicySettings.opswatEnabled != newSettings.opswatEnabled)
            {
                changes = true;
            }
            if (!StringUtil.areEqual(newSettings.opswatApiUrl, this.antivirusPolicySettings.opswatApiUrl))
            {
                changes = true;
            }
            // a missing API key keeps the stored one
            if (newSettings.opswatApiKey == null || StringUtil.areEqual(newSettings.opswatApiKey, this.antivirusPolicySettings.opswatApiKey))
            {
                // Writes the stored key into the caller's object, so if another field changed, the
                // replacement below still carries the stored key.
                newSettings.opswatApiKey = this.antivirusPolicySettings.opswatApiKey;
            }
            else
            {
                // A different non-null key counts as a change.
                changes = true;
            }
            // The scan size and both scan modes are compared with !=.
            if (newSettings.opswatScanMaxSize != this.antivirusPolicySettings.opswatScanMaxSize)
            {
                changes = true;
            }
            if (newSettings.opswatScanModeMedia != this.antivirusPolicySettings.opswatScanModeMedia)
            {
                changes = true;
            }
            if (newSettings.opswatScanModeNonMedia != this.antivirusPolicySettings.opswatScanModeNonMedia)
            {
                changes = true;
            }
        }
        else
        {
            // No stored settings, so the new ones are taken regardless of content.
            changes = true;
        }

        if (changes)
        {
            // Stores the caller's object itself, not a copy.
            this.setAntivirusPolicySettings(newSettings);
        }

        return changes;
    }

    public boolean isShiftLongFieldTrips()
    {
        return shiftLongFieldTrips;
    }

    public void setShiftLongFieldTrips(boolean shiftLongFieldTrips)
    {
        this.shiftLongFieldTrips = shiftLongFieldTrips;
    }

    public int getMaxShiftTimeMinutes()
    {
        return maxShiftTimeMinutes;
    }

    public void setMaxShiftTimeMinutes(int maxShiftTimeMinutes)
    {
        this.maxShiftTimeMinutes = maxShiftTimeMinutes;
    }

    public boolean isUnassignedRecordingEnabled()
    {
        return unassignedRecordingEnabled;
    }

    public void setUnassignedRecordingEnabled(boolean unassignedRecordingEnabled)
    {
        this.unassignedRecordingEnabled = unassignedRecordingEnabled;
    }

    public String getUnassignedRecordingUsername()
    {
        return unassignedRecordingUsername;
    }

    public void setUnassignedRecordingUsername(String unassignedRecordingUsername)
    {
        this.unassignedRecordingUsername = unassignedRecordingUsername;
    }

    public boolean isIncludeAllButtonPressesInAuditLog()
    {
        return includeAllButtonPressesInAuditLog;
    }

    public void setIncludeAllButtonPressesInAuditLog(boolean includeAllButtonPressesInAuditLog)
    {
        this.includeAllButtonPressesInAuditLog = includeAllButtonPressesInAuditLog;
    }

    /**
     * Plain int with no update method other than the setter.
     */
    public int getVideosScheduledDeletedInSecs()
    {
        return videosScheduledDeletedInSecs;
    }

    public void setVideosScheduledDeletedInSecs(int videosScheduledDeletedInSecs)
    {
        this.videosScheduledDeletedInSecs = videosScheduledDeletedInSecs;
    }

    // stored as a CLOB (java.sql.Types.CLOB == 2005)
    @JdbcTypeCode(2005)
    @NotNull
    public String getBluetoothMacAddressRange()
    {
        return bluetoothMacAddressRange;
    }

    public void setBluetoothMacAddressRange(String bluetoothMacAddressRange)
    {
        this.bluetoothMacAddressRange = bluetoothMacAddressRange;
    }

    /**
     * Column grid_master_settings differs from the property name.
     */
    @Column(name = "grid_master_settings")
    @Type(GridCoreSettings.GridCoreSettingsUserType.class)
    @NotNull
    public GridCoreSettings getGridCoreSettings()
    {
        return gridCoreSettings;
    }

    public void setGridCoreSettings(GridCoreSettings gridCoreSettings)
    {
        this.gridCoreSettings = gridCoreSettings;
    }

    /**
     * Edits gridCoreSettings in place, so it must be non-null. Every argument is applied when it
     * differs, null strings included.
     */
    public boolean updateGridCoreSettings(final boolean enabled,
                                          final String password,
                                          final String databaseHost,
                                          final String databaseAcceptAddresses,
                                          final String csp,
                                          final boolean enableLegacyWorkers,
                                          final boolean awaitActiveRestart)
    {
        // True once any field below is written.
        boolean updated = false;

        // The primitive flag is compared directly.
        if (gridCoreSettings.enabled != enabled) {
            gridCoreSettings.enabled = enabled;
            updated = true;
        }
        // A null password differs from a stored one and clears it.
        if (!StringUtil.areEqual(gridCoreSettings.password, password)) {
            gridCoreSettings.password = password;
            updated = true;
        }
        if (!StringUtil.areEqual(gridCoreSettings.workerDatabaseHost, databaseHost)) {
            gridCoreSettings.workerDatabaseHost = databaseHost;
            updated = true;
        }
        if (!StringUtil.areEqual(gridCoreSettings.databaseAcceptAddresses, databaseAcceptAddresses)) {
            gridCoreSettings.databaseAcceptAddresses = databaseAcceptAddresses;
            updated = true;
        }
        if (!StringUtil.areEqual(gridCoreSettings.csp, csp)) {
            gridCoreSettings.csp = csp;
            updated = true;
        }
        if (gridCoreSettings.enableLegacyWorkers != enableLegacyWorkers) {
            gridCoreSettings.enableLegacyWorkers = enableLegacyWorkers;
            updated = true;
        }
        if (gridCoreSettings.awaitActiveRestart != awaitActiveRestart) {
            gridCoreSettings.awaitActiveRestart = awaitActiveRestart;
            updated = true;
        }

        return updated;
    }

    /**
     * Declared not-null and mapped through its user type.
     */
    @Type(PreviewFeatureSettings.PreviewFeatureSettingsUserType.class)
    @NotNull
    public PreviewFeatureSettings getPreviewFeatureSettings()
    {
        return previewFeatureSettings;
    }

    public void setPreviewFeatureSettings(PreviewFeatureSettings previewFeatureSettings)
    {
        this.previewFeatureSettings = previewFeatureSettings;
    }

    /**
     * Applies seven preview flags and returns true if any changed.
     */
    public boolean updatePreviewFeatureSettings(
            final boolean enableVideoEncoder,
            final boolean enableApxRadioIntegration,
            final boolean enableExperimentalUi,
            final boolean enableWgRemoteRecord,
            final boolean enableGcpStorage,
            final boolean enableMediaSearchOnMap,
            final boolean enableAssistedTranscriptionSettings)
    {
        // Edits the stored preview settings in place through the getter, so a null stored object
        // throws before any flag is compared.
        PreviewFeatureSettings previewFeatures = getPreviewFeatureSettings();
        boolean updated = false;

        if (previewFeatures.enableVideoEncoder != enableVideoEncoder) {
            previewFeatures.enableVideoEncoder = enableVideoEncoder;
            updated = true;
        }
        if (previewFeatures.enableApxRadioIntegration != enableApxRadioIntegration) {
            previewFeatures.enableApxRadioIntegration = enableApxRadioIntegration;
            updated = true;
        }
        if (previewFeatures.enableExperimentalUi != enableExperimentalUi) {
            previewFeatures.enableExperimentalUi = enableExperimentalUi;
            updated = true;
        }
        if (previewFeatures.enableWgRemoteRecord != enableWgRemoteRecord) {
            previewFeatures.enableWgRemoteRecord = enableWgRemoteRecord;
            updated = true;
        }
        if (previewFeatures.enableGcpStorage != enableGcpStorage) {
            previewFeatures.enableGcpStorage = enableGcpStorage;
            updated = true;
        }
        if (previewFeatures.enableMediaSearchOnMap != enableMediaSearchOnMap) {
            previewFeatures.enableMediaSearchOnMap = enableMediaSearchOnMap;
            updated = true;
        }
        if (previewFeatures.enableAssistedTranscriptionSettings != enableAssistedTranscriptionSettings) {
            previewFeatures.enableAssistedTranscriptionSettings = enableAssistedTranscriptionSettings;
            updated = true;
        }

        return updated;
    }

    /**
     * Built fresh on each call and not persisted.
     */
    @Transient
    public CustomField.CustomFieldGroupPermissionSet getCustomFieldGroupPermissionSet()
    {
        // Uses the default anonymous link permission bits as the permission set.
        return new CustomField.CustomFieldGroupPermissionSet(defaultAnonymousLinkPermissions);
    }

    public boolean isDeviceFootageSigningEnabled()
    {
        return deviceFootageSigningEnabled;
    }

    public void setDeviceFootageSigningEnabled(boolean deviceFootageSigningEnabled)
    {
        this.deviceFootageSigningEnabled = deviceFootageSigningEnabled;
    }

  public boolean isDeviceMaintenanceDockedEnabled() {
    return deviceMaintenanceDockedEnabled;
  }

  public void setDeviceMaintenanceDockedEnabled(boolean deviceMaintenanceDockedEnabled) {
    this.deviceMaintenanceDockedEnabled = deviceMaintenanceDockedEnabled;
  }

  public boolean isDeviceScheduledMaintenanceEnabled() {
    return deviceScheduledMaintenanceEnabled;
  }

  public void setDeviceScheduledMaintenanceEnabled(boolean deviceScheduledMaintenanceEnabled) {
    this.deviceScheduledMaintenanceEnabled = deviceScheduledMaintenanceEnabled;
  }

  /**
   * Plain int, with no range check in the setter.
   */
  public int getDeviceScheduledMaintenanceHour() {
    return deviceScheduledMaintenanceHour;
  }

  public void setDeviceScheduledMaintenanceHour(int deviceScheduledMaintenanceHour) {
    this.deviceScheduledMaintenanceHour = deviceScheduledMaintenanceHour;
  }

  public boolean isMissingDeviceThresholdEnabled() {
    return missingDeviceThresholdEnabled;
  }

  public void setMissingDeviceThresholdEnabled(boolean missingDeviceThresholdEnabled) {
    this.missingDeviceThresholdEnabled = missingDeviceThresholdEnabled;
  }

  public int getMissingDeviceThresholdHours() {
    return missingDeviceThresholdHours;
  }

  public void setMissingDeviceThresholdHours(int missingDeviceThresholdHours) {
    this.missingDeviceThresholdHours = missingDeviceThresholdHours;
  }

  /**
   * Same effect as setApiKeySettings: replaces the reference without comparing.
   */
  public void updateApiKeySettings(ApiKeySettings apiKeySettings) {
    this.apiKeySettings = apiKeySettings;
  }

  @Type(ApiKeySettings.ApiKeySettingsUserType.class)
  @NotNull
  public ApiKeySettings getApiKeySettings() {
    return apiKeySettings;
  }

  public void setApiKeySettings(ApiKeySettings apiKeySettings) {
    this.apiKeySettings = apiKeySettings;
  }

  /**
   * Applies both values whenever they differ, null included, so passing null clears a stored
   * password.
   */
  public boolean updateDeviceSecurity(String newAdminPasswordEncrypted,
    String newAdminPasswordHashed) {
    // True if either value changed.
    boolean updated = false;

    // Unlike updateDeviceProfileConfigSettings, there is no null skip here.
    if (!StringUtil.areEqual(newAdminPasswordEncrypted, deviceSecurityAdminPasswordEncrypted)) {
      deviceSecurityAdminPasswordEncrypted = newAdminPasswordEncrypted;
      updated = true;
    }

    if (!StringUtil.areEqual(newAdminPasswordHashed, deviceSecurityAdminPasswordHashed)) {
      deviceSecurityAdminPasswordHashed = newAdminPasswordHashed;
      updated = true;
    }

    return updated;
  }

  @JdbcTypeCode(SqlTypes.CLOB)
  @NotNull
  public String getDeviceSecurityAdminPasswordEncrypted() {
    return deviceSecurityAdminPasswordEncrypted;
  }

  public void setDeviceSecurityAdminPasswordEncrypted(String adminPasswordEncrypted) {
    deviceSecurityAdminPasswordEncrypted = adminPasswordEncrypted;
  }

  @JdbcTypeCode(SqlTypes.CLOB)
  @NotNull
  public String getDeviceSecurityAdminPasswordHashed() {
    return deviceSecurityAdminPasswordHashed;
  }

  public void setDeviceSecurityAdminPasswordHashed(String adminPasswordHashed) {
    deviceSecurityAdminPasswordHashed = adminPasswordHashed;
  }

  public boolean getEnabledFips() {
    return enabledFips;
  }

  public void setEnabledFips(boolean enabled) {
    enabledFips = enabled;
  }

  /**
   * Reads only the FIPS flag from the DTO, and adto must be non-null.
   */
  public boolean updateCryptographySettings(CryptographyAdto adto) {
    boolean updated = false;

    // The primitive flag is compared directly.
    if (enabledFips != adto.enabledFips) {
      updated = true;
      this.setEnabledFips(adto.enabledFips);
    }
    return updated;
  }

  public boolean getEnableDeviceGroups() {
    return enableDeviceGroups;
  }

  public void setEnableDeviceGroups(boolean enableDeviceGroups) {
    this.enableDeviceGroups = enableDeviceGroups;
  }

  @Type(DockControllerSettings.DockControllerSettingsUserType.class)
  @NotNull
  public DockControllerSettings getDockControllerSettings() {
    return dockControllerSettings;
  }

  public void setDockControllerSettings(DockControllerSettings dockControllerSettings) {
    this.dockControllerSettings = dockControllerSettings;
  }

  /**
   * Declared not-null and stored through UuidUserType.
   */
  @Type(UuidUserType.class)
  @NotNull
  public UUID getAgencyId() {
    return agencyId;
  }

  public void setAgencyId(UUID agencyId) {
    this.agencyId = agencyId;
  }

  @JdbcTypeCode(SqlTypes.CLOB)
  @NotNull
  public String getDefaultOwnerUsername() {
    return defaultOwnerUsername;
  }

  public void setDefaultOwnerUsername(String defaultOwnerUsername) {
    this.defaultOwnerUsername = defaultOwnerUsername;
  }

  @Type(UsbTransferConfig.UsbTransferConfigUserType.class)
  public UsbTransferConfig getUsbTransferConfig() {
    return usbTransferConfig;
  }

  public void setUsbTransferConfig(UsbTransferConfig usbTransferConfig) {
    this.usbTransferConfig = usbTransferConfig;
  }

  /**
   * Declared not-null and mapped as a CLOB. Only the setter writes it.
   */
  @JdbcTypeCode(SqlTypes.CLOB)
  @NotNull
  public String getParGroupKeyEncrypted() {
    return parGroupKeyEncrypted;
  }

  public void setParGroupKeyEncrypted(String parGroupKeyEncrypted) {
    this.parGroupKeyEncrypted = parGroupKeyEncrypted;
  }

  /**
   * Normalises the incoming settings, then replaces the stored ones only if they differ.
   */
  @Transient
  public boolean updateDockControllerSettings(DockControllerSettings newSettings) {
    // The default is fetched for its switchToVmModeTimeout value only.
    DockControllerSettings def = DockControllerSettings.getDefault();
    // Zero stands for unset: it is replaced by the default before comparing, which rewrites the
    // caller's object. A request with 0 therefore matches stored settings that hold the default.
    if (newSettings.switchToVmModeTimeout == 0) {
      newSettings.switchToVmModeTimeout = def.switchToVmModeTimeout;
    }

    // Compared after the substitution, so the stored value never holds zero from this path.
    boolean changes = !ObjectUtil.areEqual(newSettings, dockControllerSettings);
    if (changes) {
      this.setDockControllerSettings(newSettings);
    }
    return changes;
  }

  /**
   * Replaces the watermark settings only when they differ, and returns whether they did.
   */
  @Transient
  public boolean updateWatermarkSettings(WatermarkSettings newWatermarkSettings) {
    boolean changes = !ObjectUtil.areEqual(newWatermarkSettings, watermarkSettings);
    if (changes) {
      this.setWatermarkSettings(newWatermarkSettings);
    }
    return changes;
  }

  /**
   * Same compare-then-replace pattern as for the video watermark.
   */
  @Transient
  public boolean updateThumbnailWatermarkSettings(
    ThumbnailWatermarkSettings newWatermarkSettings) {
    boolean changes = !ObjectUtil.areEqual(newWatermarkSettings, thumbnailWatermarkSettings);
    if (changes) {
      this.setThumbnailWatermarkSettings(newWatermarkSettings);
    }
    return changes;
  }

  public boolean isShutdownWhenCharged() {
    return shutdownWhenCharged;
  }

  public void setShutdownWhenCharged(boolean shutdownWhenCharged) {
    this.shutdownWhenCharged = shutdownWhenCharged;
  }

  @NotNull
  @Type(VmaSecurityConfig.VmaSecurityConfigUserType.class)
  public VmaSecurityConfig getVmaSecurityConfig() {
    return vmaSecurityConfig;
  }

  public void setVmaSecurityConfig(VmaSecurityConfig vmaSecurityConfig) {
    this.vmaSecurityConfig = vmaSecurityConfig;
  }

  @NotNull
  @Type(RfidSettings.RfidSettingsUserType.class)
  public RfidSettings getRfidSettings() {
    return rfidSettings;
  }

  public void setRfidSettings(RfidSettings rfidSettings) {
    this.rfidSettings = rfidSettings;
  }

  /**
   * Column default_device_profile. updateDevicesSettings can set it to null despite the not-null
   * annotation.
   */
  @NotNull
  @Column(name = "default_device_profile")
  public DeviceProfileFamily getDefaultDeviceProfileFamily() {
    return defaultDeviceProfileFamily;
  }

  public void setDefaultDeviceProfileFamily(DeviceProfileFamily defaultDeviceProfileFamily) {
    this.defaultDeviceProfileFamily = defaultDeviceProfileFamily;
  }

  @NotNull
  @Type(MsiPortalSettings.MsiPortalSettingsUserType.class)
  public MsiPortalSettings getMsiPortalSettings() {
    return msiPortalSettings;
  }

  public void setMsiPortalSettings(MsiPortalSettings msiPortalSettings) {
    this.msiPortalSettings = msiPortalSettings;
  }

  /**
   * Edits the stored portal settings in place, creating them when missing.
   */
  @Transient
  public boolean updateMsiPortalSettings(String tokenEndpoint, String endpoint, String clientId,
                                         String clientSecret, String pendoConfigEndpoint) {
    // Set by creation or by any differing field.
    boolean updated = false;
    // Creating the object counts as a change, even if every argument then matches its empty
    // fields.
    if (msiPortalSettings == null) {
      msiPortalSettings = new MsiPortalSettings();
      updated = true;
    }
    // Endpoint, client id and config endpoint are applied whenever they differ, null included.
    if (!StringUtil.areEqual(msiPortalSettings.tokenEndpoint, tokenEndpoint)) {
      msiPortalSettings.tokenEndpoint = tokenEndpoint;
      updated = true;
    }
    if (!StringUtil.areEqual(msiPortalSettings.endpoint, endpoint)) {
      msiPortalSettings.endpoint = endpoint;
      updated = true;
    }
    if (!StringUtil.areEqual(msiPortalSettings.clientId, clientId)) {
      msiPortalSettings.clientId = clientId;
      updated = true;
    }
    // an empty secret or the "-(noChange)-" placeholder keeps the stored secret
    if (!StringUtil.isEmpty(clientSecret)
      && !StringUtil.areEqual(msiPortalSettings.clientSecret, clientSecret)
      && !(clientSecret.equals("-(noChange)-"))) {
      // Only a non-empty, different, non-placeholder secret replaces the stored one.
      msiPortalSettings.clientSecret = clientSecret;
      updated = true;
    }
    if (!StringUtil.areEqual(msiPortalSettings.pendoConfigEndpoint, pendoConfigEndpoint)) {
      msiPortalSettings.pendoConfigEndpoint = pendoConfigEndpoint;
      updated = true;
    }
    return updated;
  }

  @NotNull
  @Type(PendoAnalyticsSettings.PendoAnalyticsSettingsUserType.class)
  public PendoAnalyticsSettings getPendoAnalyticsSettings() {
    return pendoAnalyticsSettings;
  }

  public void setPendoAnalyticsSettings(PendoAnalyticsSettings pendoAnalyticsSettings) {
    this.pendoAnalyticsSettings = pendoAnalyticsSettings;
  }

  public AnalyticsEnrolmentState getPendoAnalyticsSiteEnrolmentState() {
    return pendoAnalyticsSiteEnrolmentState;
  }

  public void setPendoAnalyticsSiteEnrolmentState(
    AnalyticsEnrolmentState pendoAnalyticsSiteEnrolmentState) {
    this.pendoAnalyticsSiteEnrolmentState = pendoAnalyticsSiteEnrolmentState;
  }

  @ManyToOne(targetEntity = DeviceGroup.class, fetch = FetchType.LAZY)
  @JoinColumn(name = "default_device_group_id")
  public DeviceGroup getDefaultDeviceGroup() {
    return defaultDeviceGroup;
  }

  public void setDefaultDeviceGroup(DeviceGroup defaultDeviceGroup) {
    this.defaultDeviceGroup = defaultDeviceGroup;
  }

  @JdbcTypeCode(SqlTypes.CLOB)
  public String getTimeZone() {
    return this.timeZone;
  }

  public void setTimeZone(String systemTimeZone) {
    this.timeZone = systemTimeZone;
  }

  @NotNull
  @Type(ImageAnalysisSettings.ImageAnalysisSettingsUserType.class)
  public ImageAnalysisSettings getImageAnalysisSettings() {
    return imageAnalysisSettings;
  }

  public void setImageAnalysisSettings(ImageAnalysisSettings imageAnalysisSettings) {
    this.imageAnalysisSettings = imageAnalysisSettings;
  }

  /**
   * Builds the candidate first, compares it field by field with the stored settings, and replaces
   * the stored object only if something differs.
   */
  @Transient
  public boolean updateImageAnalysisSettings(boolean enabled, String host, String username,
                                             String password) {
    // Set by a missing stored object or by any differing value.
    boolean updated = false;
    // The candidate holds the new password for now. The branch below may swap in the stored one.
    ImageAnalysisSettings newSettings = ImageAnalysisSettings.of(enabled, host, username, password);
    // Missing settings are replaced by an empty instance to compare against, and that alone counts
    // as a change. The candidate later overwrites it.
    if (imageAnalysisSettings == null) {
      imageAnalysisSettings = new ImageAnalysisSettings();
      updated = true;
    }
    // These checks only flag a difference. The candidate already carries the new values.
    if (imageAnalysisSettings.enabled != enabled) {
      updated = true;
    }
    if (!StringUtil.areEqual(imageAnalysisSettings.host, host)) {
      updated = true;
    }
    if (!StringUtil.areEqual(imageAnalysisSettings.username, username)) {
      updated = true;
    }
    // an empty password or the "-(noChange)-" placeholder keeps the stored password
    if (!StringUtil.isEmpty(password)
      && !StringUtil.areEqual(imageAnalysisSettings.password, password)
      && !(password.equals("-(noChange)-"))) {
      updated = true;
    } else {
      // Also reached when the password equals the stored one. Either way the candidate carries the
      // stored password, so an unchanged password survives a change to the other fields.
      newSettings.password = imageAnalysisSettings.password;
    }
    // Nothing is written when no field differs.
    if (updated) {
      // Replaces the whole object with the candidate.
      this.imageAnalysisSettings = newSettings;
    }
    return updated;
  }

  @NotNull
  @Type(RecordingReviewCycleConfig.RecordingReviewCycleConfigUserType.class)
  public RecordingReviewCycleConfig getRecordingReviewCycleConfig() {
    return recordingReviewCycleConfig;
  }

  public void setRecordingReviewCycleConfig(
    RecordingReviewCycleConfig recordingReviewCycleConfig) {
    this.recordingReviewCycleConfig = recordingReviewCycleConfig;
  }

  /**
   * Edits the stored config in place field by field. newConfig must be non-null.
   */
  public boolean updateRecordingReviewCycleConfig(RecordingReviewCycleConfigAdto newConfig) {
    // Set only by differing fields below.
    boolean updated = false;
    // Creating a missing config does not by itself count as a change.
    if (recordingReviewCycleConfig == null) {
      recordingReviewCycleConfig = new RecordingReviewCycleConfig();
    }
    // Primitive and enum fields are compared with !=.
    if (recordingReviewCycleConfig.isEnabled != newConfig.isEnabled) {
      recordingReviewCycleConfig.isEnabled = newConfig.isEnabled;
      updated = true;
    }
    if (recordingReviewCycleConfig.userReviewTarget != newConfig.userReviewTarget) {
      recordingReviewCycleConfig.userReviewTarget = newConfig.userReviewTarget;
      updated = true;
    }
    if (recordingReviewCycleConfig.cycleType != newConfig.cycleType) {
      recordingReviewCycleConfig.cycleType = newConfig.cycleType;
      updated = true;
    }
    // Compared raw but stored truncated to the start of the day, so an incoming value carrying a
    // time of day differs from what is stored and is reported as changed.
    if (!Objects.equals(recordingReviewCycleConfig.cycleStartDate, newConfig.cycleStartDate)) {
      recordingReviewCycleConfig.cycleStartDate =
        newConfig.cycleStartDate == null
          ? null
          : RecordingReviewCycleDateHelper.truncateToStartOfDay(newConfig.cycleStartDate);
      updated = true;
    }
    if (recordingReviewCycleConfig.startDayOfWeek != newConfig.startDayOfWeek) {
      recordingReviewCycleConfig.startDayOfWeek = newConfig.startDayOfWeek;
      updated = true;
    }
    if (recordingReviewCycleConfig.startDayOfMonth != newConfig.startDayOfMonth) {
      recordingReviewCycleConfig.startDayOfMonth = newConfig.startDayOfMonth;
      updated = true;
    }
    if (recordingReviewCycleConfig.cycleFrequency != newConfig.cycleFrequency) {
      recordingReviewCycleConfig.cycleFrequency = newConfig.cycleFrequency;
      updated = true;
    }
    if (recordingReviewCycleConfig.enableMediaDuration != newConfig.enableMediaDuration) {
      recordingReviewCycleConfig.enableMediaDuration = newConfig.enableMediaDuration;
      updated = true;
    }

    // Duration bounds go through ObjectUtil.areEqual, so null bounds are compared as well.
    if (!ObjectUtil.areEqual(recordingReviewCycleConfig.minRecordingDuration,
      newConfig.minRecordingDuration)) {
      recordingReviewCycleConfig.minRecordingDuration = newConfig.minRecordingDuration;
      updated = true;
    }
    if (!ObjectUtil.areEqual(recordingReviewCycleConfig.maxRecordingDuration,
      newConfig.maxRecordingDuration)) {
      recordingReviewCycleConfig.maxRecordingDuration = newConfig.maxRecordingDuration;
      updated = true;
    }

    // Objects.equals treats two nulls as equal.
    if (!Objects.equals(recordingReviewCycleConfig.advancedFilter, newConfig.advancedFilter)) {
      recordingReviewCycleConfig.advancedFilter = newConfig.advancedFilter;
      updated = true;
    }

    return updated;
  }


  // ArcGIS geocoding: the service URL and the client credentials of its token endpoint.
  private String arcGisAuthUrl;
  /**
   * No AuditField on these four fields. Their column names are set on the getters.
   */
  private String arcGisClientId;
  /**
   * Redacted from JSON output, like the other secrets.
   */
  @JsonRedact
  private String arcGisClientSecret;
  /**
   * Written together with the other three by updateArcGisSettings.
   */
  private String arcGisServerUrl;

  /**
   * Column arc_gis_auth_url, set through the protected setter.
   */
  @Column(name = "arc_gis_auth_url")
  public String getArcGisAuthUrl() {
    return arcGisAuthUrl;
  }

  /**
   * Protected, so outside code writes these through updateArcGisSettings.
   */
  protected void setArcGisAuthUrl(String arcGisAuthUrl) {
    this.arcGisAuthUrl = arcGisAuthUrl;
  }

  @Column(name = "arc_gis_client_id")
  public String getArcGisClientId() {
    return arcGisClientId;
  }

  protected void setArcGisClientId(String arcGisClientId) {
    this.arcGisClientId = arcGisClientId;
  }

  @Column(name = "arc_gis_client_secret")
  public String getArcGisClientSecret() {
    return arcGisClientSecret;
  }

  protected void setArcGisClientSecret(String arcGisClientSecret) {
    this.arcGisClientSecret = arcGisClientSecret;
  }

  @Column(name = "arc_gis_server_url")
  public String getArcGisServerUrl() {
    return arcGisServerUrl;
  }

  protected void setArcGisServerUrl(String arcGisServerUrl) {
    this.arcGisServerUrl = arcGisServerUrl;
  }

  /**
   * The ArcGIS geocoding service and the client credentials of its token endpoint, as the map
   * settings page edits them.
   */
  @Transient
  public void updateArcGisSettings(String serverUrl, String authUrl, String clientId, String clientSecret) {
    // Writes all four values as given, null included, with no change detection.
    setArcGisServerUrl(serverUrl);
    setArcGisAuthUrl(authUrl);
    setArcGisClientId(clientId);
    setArcGisClientSecret(clientSecret);
  }

  // How footage is fetched from devices; stored by ordinal, HTTP by default.
  private DownloadProtocol downloadProtocol;

  /**
   * May be null; nothing in this file supplies a default.
   */
  public DownloadProtocol getDownloadProtocol() {
    return downloadProtocol;
  }

  /**
   * Protected, with no public update method in this file.
   */
  protected void setDownloadProtocol(DownloadProtocol downloadProtocol) {
    this.downloadProtocol = downloadProtocol;
  }

  /**
   * The VM security settings as the agents' side reads them: the same stored column
   * (vma_security_config) in the VmSecurityConfig form, mode by mode name.
   */
  @Transient
  public VmSecurityConfig getVmSecurityConfig() {
    // New object on each call. With no stored config it is returned with its own defaults.
    VmSecurityConfig result = new VmSecurityConfig();
    // Without a stored config, the fields below are never set.
    if (vmaSecurityConfig != null) {
      result.enabled = vmaSecurityConfig.enabled;
      // Each strictness value is converted through VmSecurityMode.from.
      result.clientStrictness = VmSecurityConfig.VmSecurityMode.from(vmaSecurityConfig.clientStrictness);
      result.serverStrictness = VmSecurityConfig.VmSecurityMode.from(vmaSecurityConfig.serverStrictness);
    }
    return result;
  }

  /** How often the companion app updates, from its settings' interval in days. */
  @Transient
  public Duration getCompanionAppUpdateInterval() {
    // Converts a day count to whole seconds: an interval of 1.5 gives 1.5 × SECS_PER_DAY seconds,
    // rounded by Math.round. companionAppSettings must be non-null.
    return Duration.ofSeconds(Math.round(companionAppSettings.companionAppUpdateInterval * CompanionAppSettings.SECS_PER_DAY));
  }
}
