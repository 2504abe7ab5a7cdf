package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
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
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.validation.constraints.NotNull;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.hibernate.annotations.Type;

@Entity
public class Settings extends HibernateEntity implements Cloneable {
    /**
     * Ignored by auditing, so replacing the init settings writes no audit entry.
     */
    @AuditField(ignore = true)
    private InitSettings initSettings;
    @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
    private Integer filesystemWarningLevelPercent;
    /**
     * Ignored by auditing here. The deletion policy is changed in place through the update methods
     * below, not by swapping this reference.
     */
    @AuditField(ignore = true)
    private DeletionPolicy deletionPolicy;
    @AuditField(ignore = true)
    private ScheduledReport incidentRetentionScheduledReport;
    @AuditField(eventType = AuditEntry.EventType.PLAYBACK_POLICY_UPDATED)
    private Integer playbackReasonRequiredSecsSinceRecorded;
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private long downloadThrottleSize;
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean enableMothballedDownloads;
    @AuditField(eventType = AuditEntry.EventType.CC_SETTINGS_UPDATED)
    private CCAwareConfig ccAwareConfig;
    @AuditField(eventType = AuditEntry.EventType.MOBILE_APP_SETTINGS_UPDATED)
    private MobileAppSettings mobileAppSettings;
    @AuditField(eventType = AuditEntry.EventType.AI_REDACTION_SETTINGS_UPDATED)
    private AiRedactionSettings aiRedactionSettings;
    @AuditField(eventType = AuditEntry.EventType.ASSISTED_TRANSCRIPTION_SETTINGS_UPDATED)
    private AssistedTranscriptionSettings assistedTranscriptionSettings;
    /**
     * Unlike the other audited fields, this value is rendered as XML in the audit record.
     */
    @AuditField(asXML = true, eventType = AuditEntry.EventType.USER_IMPORT_SETTINGS_UPDATED)
    private UserImportSettings userImportSettings;
    /**
     * The four video list fields share one event type, so editing any of them is logged under the
     * same event.
     */
    @AuditField(eventType = AuditEntry.EventType.VIDEO_LIST_SETTINGS_UPDATED)
    private VideoDisplayMode dashboardVideoDisplayMode;
    @AuditField(eventType = AuditEntry.EventType.VIDEO_LIST_SETTINGS_UPDATED)
    private VideoFileSortOrder dashboardVideoOrderByMode;
    @AuditField(eventType = AuditEntry.EventType.VIDEO_LIST_SETTINGS_UPDATED)
    private VideoDisplayMode searchVideoDisplayMode;
    @AuditField(eventType = AuditEntry.EventType.VIDEO_LIST_SETTINGS_UPDATED)
    private VideoFileSortOrder searchVideoOrderByMode;
    @AuditField(eventType = AuditEntry.EventType.CLEARANCE_AUTH_SETTINGS_UPDATED)
    private ClearanceServiceAuth defaultClearanceServiceAuth;
    @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
    private boolean fileSpaceFootageThresholdEnabled;
    @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
    private Integer fileSpaceFootageThreshold;
    @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
    private boolean fileSpaceExportThresholdEnabled;
    @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
    private Integer fileSpaceExportThreshold;
    @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
    private boolean fileSpaceBackupThresholdEnabled;
    @AuditField(eventType = AuditEntry.EventType.STORAGE_WARNING_UPDATED)
    private Integer fileSpaceBackupThreshold;
    @AuditField(eventType = AuditEntry.EventType.THUMBNAIL_EXPRESSION_SETTINGS_UPDATED)
    private String thumbnailExpressionAudio;
    @AuditField(eventType = AuditEntry.EventType.THUMBNAIL_EXPRESSION_SETTINGS_UPDATED)
    private String thumbnailExpressionPdf;
    @AuditField(eventType = AuditEntry.EventType.THUMBNAIL_EXPRESSION_SETTINGS_UPDATED)
    private String thumbnailExpressionOther;
    @AuditField(eventType = AuditEntry.EventType.THEME_CONFIG_UPDATED)
    private ThemeConfig themeConfig;
    @AuditField(eventType = AuditEntry.EventType.AUTHENTICATION_SETTINGS_UPDATED)
    private OAuth2Settings oAuth2Settings;
    @AuditField(eventType = AuditEntry.EventType.ROLE_ELEVATION_SETTINGS_UPDATED)
    private boolean elevationRequiresPassword;
    @AuditField(eventType = AuditEntry.EventType.ROLE_ELEVATION_SETTINGS_UPDATED)
    private Integer elevationTimeoutMinutes;
    @AuditField(eventType = AuditEntry.EventType.TIMECODE_TRACK_SETTINGS_UPDATED)
    private TimecodeTrackConfigAdto timecodeTrackBurninConfig;
    @AuditField(eventType = AuditEntry.EventType.STREAMING_SERVER_CONFIG_UPDATED)
    private DevagentConfigurationAdto streamingServerConfig;
    @AuditField(eventType = AuditEntry.EventType.EMAIL_PROPERTIES_UPDATED)
    private EmailProperties emailProperties;
    @AuditField(eventType = AuditEntry.EventType.EXTERNAL_NOTIFICATIONS_UPDATED)
    private ExternalNotifications externalNotifications;
    @AuditField(eventType = AuditEntry.EventType.SELF_SERVICE_SETTINGS_UPDATED)
    private SelfServiceSettings selfServiceSettings;
    @AuditField(eventType = AuditEntry.EventType.REALM_SETTINGS_UPDATED)
    private RealmsSettings realmsSettings;
    @AuditField(eventType = AuditEntry.EventType.AUTO_INCIDENT_CREATION_SETTINGS_UPDATED)
    private AutoIncidentCreationSettings autoIncidentCreationSettings;
    @AuditField(eventType = AuditEntry.EventType.WATERMARK_SETTINGS_UPDATED)
    private WatermarkSettings watermarkSettings;
    @AuditField(eventType = AuditEntry.EventType.THUMBNAIL_WATERMARK_SETTINGS_UPDATED)
    private ThumbnailWatermarkSettings thumbnailWatermarkSettings;
    @AuditField(eventType = AuditEntry.EventType.PLAYBACK_POLICY_UPDATED)
    private VideoDownloaderProtection videoDownloaderProtection;
    @AuditField(eventType = AuditEntry.EventType.ANTIVIRUS_SETTINGS_UPDATED)
    private AntivirusPolicySettings antivirusPolicySettings;
    @AuditField(eventType = AuditEntry.EventType.IMPORT_EXPORT_CONFIG_UPDATED)
    private ImportExportConfig importExportConfig;
    @AuditField(eventType = AuditEntry.EventType.DELETION_POLICY_UPDATE)
    private int videosScheduledDeletedInSecs;
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private String bluetoothMacAddressRange;
    @AuditField(eventType = AuditEntry.EventType.GRID_CORE_SETTINGS_UPDATED)
    private GridCoreSettings gridCoreSettings;
    @AuditField(eventType = AuditEntry.EventType.PREVIEW_FEATURES_UPDATED)
    private PreviewFeatureSettings previewFeatureSettings;
    @AuditField(eventType = AuditEntry.EventType.GROUP_INCIDENT_CLIPS_BY_RECORDING)
    private boolean groupIncidentClipsByRecording;
    @AuditField(eventType = AuditEntry.EventType.INCIDENT_SETTINGS_UPDATED)
    private String incidentLabelField;
    @AuditField(eventType = AuditEntry.EventType.WEB_SERVER_UPDATED)
    private boolean serverUseWebSocketFeeds;
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean downloadOldestFilesFirst;
    @AuditField(eventType = AuditEntry.EventType.API_KEY_SETTINGS_UPDATED)
    private ApiKeySettings apiKeySettings;
    /**
     * Both device security password fields are redacted from JSON output, and changes to them are
     * still audited under the device security event.
     */
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SECURITY_UPDATED)
    @JsonRedact
    private String deviceSecurityAdminPasswordEncrypted;
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SECURITY_UPDATED)
    @JsonRedact
    private String deviceSecurityAdminPasswordHashed;
    @AuditField(eventType = AuditEntry.EventType.VEHICLE_NETWORK_PROFILE_UPDATED)
    private VehicleNetworkProfile defaultVehicleNetworkProfile;
    @AuditField(eventType = AuditEntry.EventType.CRYPTOGRAPHY_UPDATED)
    private boolean enabledFips;
    @AuditField(eventType = AuditEntry.EventType.WEB_SERVER_UPDATED)
    private WebServerConfig webServerConfig;
    /**
     * Uses an explicit UI bundle key for the audit text instead of the default one for this event
     * type.
     */
    @AuditField(eventType = AuditEntry.EventType.DOCKCONTROLLER_SETTINGS, key = UiBundle.Key.auditEnableDeviceGroups)
    private boolean enableDeviceGroups;
    @AuditField(eventType = AuditEntry.EventType.DOCKCONTROLLER_SETTINGS)
    private DockControllerSettings dockControllerSettings;
    @AuditField(eventType = AuditEntry.EventType.TVM_SETTINGS_UPDATED)
    private boolean showTvmEventsPanel;
    @AuditField(eventType = AuditEntry.EventType.TVM_SETTINGS_UPDATED)
    private boolean tvmGlobalWallEnabled;
    @AuditField(eventType = AuditEntry.EventType.TVM_SETTINGS_UPDATED)
    private boolean tvmUserWallEnabled;
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private UUID agencyId;
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private String defaultOwnerUsername;
    @AuditField(eventType = AuditEntry.EventType.USB_TRANSFER_SETTINGS_UPDATED)
    private UsbTransferConfig usbTransferConfig;
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private String parGroupKeyEncrypted;
    @AuditField(eventType = AuditEntry.EventType.VMA_SECURITY_UPDATED)
    private VmaSecurityConfig vmaSecurityConfig;
    @AuditField(eventType = AuditEntry.EventType.RFID_SETTINGS_UPDATED)
    private RfidSettings rfidSettings;
    @AuditField(eventType = AuditEntry.EventType.MSI_PORTAL_SETTINGS_UPDATED)
    private MsiPortalSettings msiPortalSettings;
    @AuditField(eventType = AuditEntry.EventType.PENDO_SETTINGS_UPDATED)
    private PendoAnalyticsSettings pendoAnalyticsSettings;
    @AuditField(eventType = AuditEntry.EventType.PENDO_SETTINGS_UPDATED)
    private AnalyticsEnrolmentState pendoAnalyticsSiteEnrolmentState;
    @AuditField(eventType = AuditEntry.EventType.DEFAULT_WIFI_DOCK_UPDATED)
    private DeviceGroup defaultDeviceGroup;
    @AuditField(eventType = AuditEntry.EventType.TIMEZONE_SETTINGS_UPDATED)
    private String timeZone;
    @AuditField(eventType = AuditEntry.EventType.IMAGE_ANALYSIS_SETTINGS_UPDATED)
    private ImageAnalysisSettings imageAnalysisSettings;
    @AuditField(eventType = AuditEntry.EventType.RECORDING_REVIEW_CYCLE_CONFIG_UPDATED)
    private RecordingReviewCycleConfig recordingReviewCycleConfig;

    /**
     * No-argument constructor for the persistence provider. An instance built this way has a null
     * deletion policy until it is loaded, so the update methods would throw a NullPointerException
     * on it.
     */
    protected Settings() {}

    /**
     * The given policy becomes the object that every later update method mutates. Passing null
     * makes those methods throw.
     */
    public Settings(DeletionPolicy deletionPolicy) {
        this.deletionPolicy = deletionPolicy;
    }

    /**
     * Only stores the given InitSettings reference. No other field is reset or filled in here.
     */
    public void setDefaults(InitSettings initSettings) {
        this.initSettings = initSettings;
    }

    /**
     * Must not be null when validated. It is stored through the DeletionPolicy user type rather
     * than as a separate entity.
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
     * One-to-one link to a ScheduledReport, held in the incident_retention_report_id column. A
     * null value clears the link.
     */
    @OneToOne(targetEntity = ScheduledReport.class)
    @JoinColumn(name = "incident_retention_report_id")
    public ScheduledReport getIncidentRetentionScheduledReport() {
        return incidentRetentionScheduledReport;
    }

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
     * Copies the contents of updatedPolicy into the existing policy instead of replacing the
     * reference, so the instance passed to the constructor stays the live one. The report is
     * replaced even when it is null.
     */
    public void updateDeletionPolicy(DeletionPolicy updatedPolicy, ScheduledReport incidentRetentionScheduledReport) {
        deletionPolicy.copyFrom(updatedPolicy);
        setIncidentRetentionScheduledReport(incidentRetentionScheduledReport);
    }

    /**
     * Touches only the export fields. The rest of the policy keeps its current values.
     */
    public void updateExportsDeletionPolicy(boolean autoDeleteExports, long keepExportsForSecs) {
        deletionPolicy.setAutoDeleteExports(autoDeleteExports);
        deletionPolicy.setKeepExportsForSecs(keepExportsForSecs);
    }

    /**
     * Sets both the rolling retention in seconds and the annual minimum in years. This method does
     * not check whether the two agree.
     */
    public void updateAuditLogsDeletionPolicy(boolean autoDeleteAuditLogs, long keepAuditLogsForSecs, boolean autoAnnualDeleteAuditLogs,
            int keepAuditLogsForAtLeastYears) {
        deletionPolicy.setAutoDeleteAuditLogs(autoDeleteAuditLogs);
        deletionPolicy.setKeepAuditLogsForSecs(keepAuditLogsForSecs);
        deletionPolicy.setAutoAnnualDeleteAuditLogs(autoAnnualDeleteAuditLogs);
        deletionPolicy.setKeepAuditLogsForAtLeastYears(keepAuditLogsForAtLeastYears);
    }

    /**
     * Sets the incident retention part of the policy from raw request values.
     */
    public void updateIncidentsDeletionPolicyUsesAdvancedConfig(String configurationType, boolean notifyWhenIncidentsNearDeletion,
            String selectedCategoryForProtection, long incidentRetentionLongPeriod,
            LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> incidentCategorySpecificDeletionProtections,
            Map<String, IncidentDeleteRestriction> incidentCategoryDefaultDeletionProtections, IncidentDeleteRestriction incidentRetentionPeriod) {
        // Enum valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for null. Because this line runs first, bad input leaves the policy
        // untouched.
        deletionPolicy.setIncidentRetentionConfigurationType(IncidentDeletionPolicy.ConfigurationType.valueOf(configurationType));
        deletionPolicy.setNotifyWhenIncidentsNearDeletion(notifyWhenIncidentsNearDeletion);
        deletionPolicy.setSelectedIncidentCategory(selectedCategoryForProtection);
        // The long period arrives in seconds and is stored as a Duration. For example, 2592000
        // becomes a duration of 30 days.
        deletionPolicy.setIncidentRetentionLongPeriod(Duration.of(incidentRetentionLongPeriod, ChronoUnit.SECONDS));
        // The maps are handed over as given, and LinkedHashMap keeps the category order of the
        // caller.
        deletionPolicy.setIncidentCategorySpecificDeletionPolicies(incidentCategorySpecificDeletionProtections);
        deletionPolicy.setIncidentCategoryDefaultDeletionPolicies(incidentCategoryDefaultDeletionProtections);
        deletionPolicy.setIncidentRetentionPeriod(incidentRetentionPeriod);
    }

    /**
     * Overwrites every footage deletion field from the arguments in the order listed. If one
     * setter throws, the earlier ones have already been applied, so this update is not
     * all-or-nothing. Durations are taken in seconds. For example, 604800 means seven days.
     */
    public void updateFootageDeletionPolicy(long keepForSecsAfterRecord, long keepForSecsAfterDownload,
            long keepForSecsAfterRemovedFromIncident, long keepForSecsAfterDeleteRequested, boolean keepNonExportedFootage,
            boolean keepRecordingFootage, boolean forceDeleteFootage, long forceDeleteSecsAfterRecord, boolean enableBookmarkedDeletions,
            boolean autoDeleteBookmarkedfootage, long keepBookmarkedForSecsAfterRecord, boolean autoDeleteRecordDate,
            boolean autoDeleteOffloadDate, boolean protectFootageAfterRemovedFromIncident, boolean protectFootageAfterDeleteRequested,
            boolean protectByCategory, String selectedCategory,
            LinkedHashMap<String, Map<String, MediaCategoryRestriction>> mediaCategorySpecificDeletionPolicies,
            Map<String, MediaCategoryRestriction> defaultPolicies) {
        // All the seconds values are passed through unchanged. No range or sign check is made
        // here.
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
        // The protectByCategory flag switches the media policy to category-based auto deletion.
        deletionPolicy.setMediaUsingCategoryBasedAutoDeletion(protectByCategory);
        deletionPolicy.setSelectedMediaCategory(selectedCategory);
        deletionPolicy.setMediaCategorySpecificDeletionPolicies(mediaCategorySpecificDeletionPolicies);
        deletionPolicy.setMediaCategoryDefaultDeletionPolicies(defaultPolicies);
    }

    /**
     * May be null, since the field is a boxed Integer.
     */
    public Integer getFilesystemWarningLevelPercent() {
        return filesystemWarningLevelPercent;
    }

    protected void setFilesystemWarningLevelPercent(Integer filesystemWarningLevelPercent) {
        this.filesystemWarningLevelPercent = filesystemWarningLevelPercent;
    }

    /**
     * A primitive long, so this is 0 rather than null when unset.
     */
    public long getDownloadThrottleSize() {
        return downloadThrottleSize;
    }

    protected void setDownloadThrottleSize(long downloadThrottleSize) {
        this.downloadThrottleSize = downloadThrottleSize;
    }

    /**
     * The getter uses a "get" prefix on a boolean, and property access depends on this exact
     * accessor name.
     */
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
     * Display modes for the dashboard and search video lists.
     */
    public enum VideoDisplayMode {
        LIST, GALLERY, NONE, LARGE
    }

    /**
     * Must not be null when validated, and it is stored through its own user type.
     */
    @Type(WebServerConfig.WebServerConfigUserType.class)
    @NotNull
    public WebServerConfig getWebServerConfig() {
        return webServerConfig;
    }

}
