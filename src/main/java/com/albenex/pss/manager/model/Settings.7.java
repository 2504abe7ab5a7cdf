package com.albenex.pss.manager.model;
import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.ccvault2.CCVaultV2Config;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.watermarks.ThumbnailWatermarkSettings;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigUserType;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;
import org.hibernate.type.SqlTypes;

@Entity
public class Settings extends HibernateEntity implements Cloneable {

    /**
     * Audit annotations group fields by event type. Changing a field here determines which audit
     * event is recorded when its value changes.
     */
    @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
    private boolean ecAutoUpgradeEnabled;

    @AuditField(eventType = AuditEntry.EventType.FIRMWARE_SETTINGS_UPDATED)
    private boolean firmwareUseLatestByDefault;

    public boolean isEcAutoUpgradeEnabled() {
        return ecAutoUpgradeEnabled;
    }

    /**
     * Protected, so code outside this class and its subclasses cannot set this flag through this
     * method.
     */
    protected void setFirmwareUseLatestByDefault(boolean firmwareUseLatestByDefault) {
        this.firmwareUseLatestByDefault = firmwareUseLatestByDefault;
    }

    public boolean getFirmwareUseLatestByDefault() {
        return this.firmwareUseLatestByDefault;
    }

    /**
     * Optional, lazily loaded reference. Reading it outside an open session may fail for a proxy
     * that has not been loaded.
     */
    @ManyToOne(targetEntity = ClearanceServiceAuth.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "clearance_service_default_id", nullable = true)
    public ClearanceServiceAuth getDefaultClearanceServiceAuth() {
        return defaultClearanceServiceAuth;
    }
    
    public void setDefaultClearanceServiceAuth(ClearanceServiceAuth defaultClearanceServiceAuth) {
        this.defaultClearanceServiceAuth = defaultClearanceServiceAuth;
    }

    @AuditField(eventType = AuditEntry.EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsSynchroniseSiteClocks;

    public boolean getVdsSynchroniseSiteClocks() {
        return vdsSynchroniseSiteClocks;
    }

    public void setVdsSynchroniseSiteClocks(boolean vdsSynchroniseSiteClocks) {
        this.vdsSynchroniseSiteClocks = vdsSynchroniseSiteClocks;
    }

    @NotNull
    @JdbcTypeCode(SqlTypes.CLOB)
    public String getThumbnailExpressionAudio() {
        return thumbnailExpressionAudio;
    }

    /**
     * The setters for the expressions are protected. Outside callers change them through
     * updateThumbnailExpressions, which also reports whether anything changed.
     */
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
        // Change detection runs before any field is assigned, so each comparison sees the current
        // value. Moving the assignments above this line would make the method always return false.
        boolean updated = !StringUtil.areEqual(audioExpression, thumbnailExpressionAudio) ||
                          !StringUtil.areEqual(pdfExpression, thumbnailExpressionPdf) ||
                          !StringUtil.areEqual(otherExpression, thumbnailExpressionOther) ||
                          !ObjectUtil.areEqual(thumbnailWatermarkSettings, this.thumbnailWatermarkSettings);
        thumbnailExpressionAudio = audioExpression;
        thumbnailExpressionPdf = pdfExpression;
        thumbnailExpressionOther = otherExpression;
        // The watermark goes through its setter, while the three expressions are assigned
        // directly.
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
     * Sets both incident UI values in one call. No change detection is done here, unlike
     * updateThumbnailExpressions.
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
     * Produces a copy that can be edited without touching the original. super.clone() copies
     * fields shallowly, so every mutable member below is replaced with its own copy. A new mutable
     * field that is missing from this method stays shared between the original and the clone.
     */
    @Override
    public Settings clone() {
        Settings result;
        try {
            // This cannot fail, because the class implements Cloneable. The catch only satisfies
            // the checked exception, and reaching it is treated as an Error.
            result = (Settings) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
        // The clone already holds this value after super.clone(). The assignment repeats it for
        // clarity.
        result.timeZone = this.timeZone;
        // Lists are rebuilt element by element, so the clone can never add to or remove from the
        // original's list. The result is unmodifiable, because Stream.toList() returns an
        // unmodifiable list. Null entries are kept as null, and non-null entries are cloned one by
        // one.
        result.rtspOutputs = this.rtspOutputs.stream().map(o -> o != null ? o.clone() : null).toList();
        result.rtspOutputIps = this.rtspOutputIps.stream().map(o -> o != null ? o.clone() : null).toList();
        // Deletion policies supply their own copy method rather than going through serialisation.
        if (result.deletionPolicy != null) {
            result.deletionPolicy = result.deletionPolicy.clonePolicy();
        }
        if (result.themeConfig != null) {
            // Nested settings objects are deep-copied by serialising and deserialising them. Each
            // of these types must therefore stay serialisable for clone() to work. A null field is
            // left null instead of being copied.
            result.themeConfig  = ObjectUtil.serialisedCopy(result.themeConfig);
        }
        if (result.ccVaultV2Config != null) {
            result.ccVaultV2Config = ObjectUtil.serialisedCopy(result.ccVaultV2Config);
        }
        if (result.mobileAppSettings != null) {
            result.mobileAppSettings = ObjectUtil.serialisedCopy(result.mobileAppSettings);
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
        // Copied by serialisation like the settings objects above. This keeps the clone
        // independent even if the value's type is mutable.
        if (result.agencyId != null) {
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
        // The list fields are assumed to be non-null. They start as empty lists, and null lists
        // would make the stream calls above throw.
        return result;
    }

    /**
     * Derived from the web server configuration and not stored as a column. It has no null guard,
     * so webServerConfig must be set before this is called.
     */
    @Transient
    public Optional<String> getPublicWebUri() {
        return webServerConfig.getWebPublicUri();
    }

    public boolean getFileSpaceFootageThresholdEnabled() {
        return fileSpaceFootageThresholdEnabled;
    }
    public void setFileSpaceFootageThresholdEnabled(boolean fileSpaceFootageThresholdEnabled) {
        this.fileSpaceFootageThresholdEnabled = fileSpaceFootageThresholdEnabled;
    }

    /**
     * Boxed Integer, so null is possible when no threshold has been set. The matching enabled flag
     * is kept separately.
     */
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
     * Persisted through a custom Hibernate user type rather than as separate columns.
     */
    @Type(ThemeConfig.ThemeConfigUserType.class)
    public ThemeConfig getThemeConfig() {
        // A null stored theme is never returned. Callers get a new default ThemeConfig instead.
        // That default is not stored, so changes made to it are lost unless it is passed back
        // through setThemeConfig.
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
     * The value is a primitive int, so it can never be null. It defaults to 0 when unset.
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
     * The column name is given explicitly because the lowercase "o" prefix would otherwise produce
     * a different derived name. The property is deprecated, but it is still persisted and cloned.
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
     * The getter and setter names differ from the field timecodeTrackBurninConfig. Property access
     * uses these names, not the field's.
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
     * The property is named elevation, but it maps to the existing escalation column. Renaming
     * either side would break the mapping.
     */
    @Column(name = "escalation_timeout_minutes")
    public Integer getElevationTimeoutMinutes() {
        return elevationTimeoutMinutes;
    }

    public void setElevationTimeoutMinutes(Integer elevationTimeoutMinutes) {
        this.elevationTimeoutMinutes = elevationTimeoutMinutes;
    }

    /**
     * Mapped to the escalation column, like the timeout above.
     */
    @NotNull
    @Column(name = "escalation_requires_password")
    public boolean getElevationRequiresPassword() {
        return elevationRequiresPassword;
    }

    public void setElevationRequiresPassword(boolean elevationRequiresPassword) {
        this.elevationRequiresPassword = elevationRequiresPassword;
    }

    // Persistent properties

    @AuditField(ignore = true)
    private DeletionPolicy deletionPolicy;

    @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
    private AutoFileMetadataFile autoFileMetadataFile;

    @AuditField(eventType = AuditEntry.EventType.WEB_MAP_SETTINGS_UPDATED)
    private MapSettings mapSettings;

    @AuditField(eventType = AuditEntry.EventType.TWO_FACTOR_AUTHENTICATION_SETTINGS_UPDATED)
    private LoginByEmailSettings loginByEmailSettings;

    /**
     * Initialised to an empty list, not null. clone() relies on this because it streams the list
     * without a null check.
     */
    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private List<RtspOutput> rtspOutputs = new ArrayList<>();

    @AuditField(eventType = AuditEntry.EventType.RTSP_SETTINGS_UPDATED)
    private List<RtspOutputIp> rtspOutputIps = new ArrayList<>();

    @AuditField(eventType = AuditEntry.EventType.CC_SETTINGS_UPDATED)
    private CCVaultV2Config ccVaultV2Config;

    @AuditField(eventType = AuditEntry.EventType.CC_SETTINGS_UPDATED)
    private CCAwareConfig ccAwareConfig;

    @AuditField(eventType = AuditEntry.EventType.MOBILE_APP_SETTINGS_UPDATED)
    private MobileAppSettings mobileAppSettings;

    @AuditField(eventType = AuditEntry.EventType.AI_REDACTION_SETTINGS_UPDATED)
    private AiRedactionSettings aiRedactionSettings;

    @AuditField(eventType = AuditEntry.EventType.ASSISTED_TRANSCRIPTION_SETTINGS_UPDATED)
    private AssistedTranscriptionSettings assistedTranscriptionSettings;

    /**
     * Audited in XML form, unlike the other fields.
     */
    @AuditField(asXML = true, eventType = AuditEntry.EventType.USER_IMPORT_SETTINGS_UPDATED)
    private UserImportSettings userImportSettings;

    /**
     * This field backs the lazy association declared on the getter above.
     */
    @AuditField(eventType = AuditEntry.EventType.CLEARANCE_AUTH_SETTINGS_UPDATED)
    private ClearanceServiceAuth defaultClearanceServiceAuth;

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

    /**
     * Field name differs from the accessor pair getTimecodeTrackConfig and setTimecodeTrackConfig.
     */
    @AuditField(eventType = AuditEntry.EventType.TIMECODE_TRACK_SETTINGS_UPDATED)
    private TimecodeTrackConfigAdto timecodeTrackBurninConfig;

    @AuditField(eventType = AuditEntry.EventType.EMAIL_PROPERTIES_UPDATED)
    private EmailProperties emailProperties;

    @AuditField(eventType = AuditEntry.EventType.WATERMARK_SETTINGS_UPDATED)
    private WatermarkSettings watermarkSettings;

    @AuditField(eventType = AuditEntry.EventType.THUMBNAIL_WATERMARK_SETTINGS_UPDATED)
    private ThumbnailWatermarkSettings thumbnailWatermarkSettings;

    @AuditField(eventType = AuditEntry.EventType.GROUP_INCIDENT_CLIPS_BY_RECORDING)
    private boolean groupIncidentClipsByRecording;

    @AuditField(eventType = AuditEntry.EventType.INCIDENT_SETTINGS_UPDATED)
    private String incidentLabelField;

    /**
     * The three TVM flags share one audit event type, so a change to any of them is reported under
     * the same event.
     */
    @AuditField(eventType = AuditEntry.EventType.TVM_SETTINGS_UPDATED)
    private boolean showTvmEventsPanel;

    @AuditField(eventType = AuditEntry.EventType.TVM_SETTINGS_UPDATED)
    private boolean tvmGlobalWallEnabled;

    @AuditField(eventType = AuditEntry.EventType.TVM_SETTINGS_UPDATED)
    private boolean tvmUserWallEnabled;
}
