package com.albenex.pss.manager.model;
import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.ccvault2.CCVaultV2Config;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.selfservice.SelfServiceSettings;
import com.albenex.pss.manager.model.watermarks.ThumbnailWatermarkSettings;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdtoUserType;
import com.albenex.pss.mediaserver.VideoDownloaderProtection;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

@Entity
public class Settings extends HibernateEntity implements Cloneable
{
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
     * asXML marks this field for recording in the audit entry as XML.
     */
    @AuditField(asXML = true, eventType = AuditEntry.EventType.USER_IMPORT_SETTINGS_UPDATED)
    private UserImportSettings userImportSettings;

    @AuditField(eventType = AuditEntry.EventType.VIDEO_LIST_SETTINGS_UPDATED)
    private VideoFileSortOrder dashboardVideoOrderByMode;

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
    private boolean partialChargeBattery;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean deviceExpectConnectivityOnCharger;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private int deviceConnectionLossRestartTime;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean shiftLongFieldTrips;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private int maxShiftTimeMinutes;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean unassignedRecordingEnabled;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private String unassignedRecordingUsername;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean includeAllButtonPressesInAuditLog;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private String bluetoothMacAddressRange;

    @AuditField(eventType = AuditEntry.EventType.GRID_CORE_SETTINGS_UPDATED)
    private GridCoreSettings gridCoreSettings;

    @AuditField(eventType = AuditEntry.EventType.PREVIEW_FEATURES_UPDATED)
    private PreviewFeatureSettings previewFeatureSettings;

    /**
     * Persisted through a custom Hibernate user type into the named column. Changing either the
     * type or the column name affects how existing rows are read.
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

    @Type(CCAwareConfig.CCAwareConfigUserType.class)
    public CCAwareConfig getCcAwareConfig()
    {
        return ccAwareConfig;
    }

    public void setCcAwareConfig(CCAwareConfig ccAwareConfig)
    {
        this.ccAwareConfig = ccAwareConfig;
    }

    @Type(MobileAppSettings.MobileAppSettingsUserType.class)
    @NotNull
    public MobileAppSettings getMobileAppSettings()
    {
        return mobileAppSettings;
    }

    /**
     * The parameter name differs from the field; the value is stored as mobileAppSettings.
     */
    public void setMobileAppSettings(MobileAppSettings companionAppSettings)
    {
        this.mobileAppSettings = companionAppSettings;
    }

    /**
     * Unlike the other getters, this one creates and keeps a default when the field is null. A
     * read can therefore change the entity's state, and the new object is persisted on the next
     * flush of a managed entity.
     */
    @Type(AiRedactionSettings.AiRedactionSettingsUserType.class)
    public AiRedactionSettings getAiRedactionSettings()
    {
        if (this.aiRedactionSettings == null)
            this.aiRedactionSettings = new AiRedactionSettings();

        return aiRedactionSettings;
    }

    public void setAiRedactionSettings(AiRedactionSettings aiRedactionSettings)
    {
        this.aiRedactionSettings = aiRedactionSettings;
    }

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

    @Transient
    public boolean isCCVaultConfigEnabled()
    {
		// Null-safe check: a missing config counts as disabled. The getter is called twice, so a
		// subclass override must return the same object both times.
		return this.getCcVaultV2Config()!=null && this.getCcVaultV2Config().enabled;
    }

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

    @Type(EmailProperties.EmailPropertiesUserType.class)
    @Column(name = "email_properties")
    public EmailProperties getEmailProperties()
    {
        // The default is returned but not stored, so the field stays null. Changes made to the
        // returned default are lost unless it is passed back through the setter.
        return emailProperties == null ? EmailProperties.getDefault() : emailProperties;
    }

    public void setEmailProperties(EmailProperties emailProperties)
    {
        this.emailProperties = emailProperties;
    }

    @Type(ExternalNotifications.ExternalNotificationsUserType.class)
    public ExternalNotifications getExternalNotifications()
    {
        // A fresh empty instance is handed out on each call while the field is null and is never
        // kept. Mutating it has no lasting effect; use the setter to store a value.
        return externalNotifications != null ? externalNotifications : new ExternalNotifications();
    }

    public void setExternalNotifications(ExternalNotifications externalNotifications)
    {
        this.externalNotifications = externalNotifications;
    }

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
     * Takes the field from the other Settings directly, so its null is copied across as null.
     * otherSettings itself must not be null.
     */
    public boolean updateAutoIncidentCreationSettings(final Settings otherSettings)
    {
        return updateAutoIncidentCreationSettings(otherSettings.autoIncidentCreationSettings);
    }

    /**
     * The change flag is computed before the setter runs, because the old value is needed for the
     * comparison. The value is assigned even when equal, so a caller relying on the result should
     * not expect the reference to be left untouched.
     */
    public boolean updateAutoIncidentCreationSettings(final AutoIncidentCreationSettings autoIncidentCreationSettings)
    {
        boolean updated = !ObjectUtil.areEqual(autoIncidentCreationSettings, this.autoIncidentCreationSettings);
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

    /**
     * Named get rather than is, unlike the other boolean properties here. Property-based binding
     * relies on this exact name.
     */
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

    @NotNull
    public VideoDownloaderProtection getVideoDownloaderProtection()
    {
        return videoDownloaderProtection;
    }

    public void setVideoDownloaderProtection(VideoDownloaderProtection videoDownloaderProtection)
    {
        this.videoDownloaderProtection = videoDownloaderProtection;
    }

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
     * Compares the stored antivirus policy field by field and replaces it with newSettings only
     * when something differs, returning whether it did. newSettings must not be null, since its
     * fields are read unguarded. When nothing is stored yet, any input counts as a change and is
     * taken as given.
     */
    @Transient
    public boolean updateAntivirusPolicy(AntivirusPolicySettings newSettings)
    {
        boolean changes = false;

        if (this.antivirusPolicySettings != null)
        {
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
                // The stored key is copied into newSettings before the other fields are checked.
                // So even when no change is found and newSettings is not stored, the caller's
                // object now carries the existing key. A null or equal key is never counted as a
                // change.
                newSettings.opswatApiKey = this.antivirusPolicySettings.opswatApiKey;
            }
            else
            {
                // Only a non-null key that differs from the stored one counts as a change. A null
                // key can therefore never clear a stored key through this method.
                changes = true;
            }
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
            changes = true;
        }

        // The whole newSettings object replaces the stored one, so any field not compared above is
        // taken along with a compared change. If nothing compared differs, those other fields are
        // dropped too.
        if (changes)
        {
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
     * The column keeps the name grid_master_settings while the property is gridCoreSettings.
     * Renaming the column breaks reads of existing rows.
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
     * Copies each argument into the existing GridCoreSettings in place and returns true if any of
     * them differed. It reads gridCoreSettings directly, so a null value fails here. Because the
     * stored object is mutated rather than replaced, any other holder of the same reference sees
     * the new values.
     */
    public boolean updateGridCoreSettings(final boolean enabled,
                                          final String password,
                                          final String databaseHost,
                                          final String databaseAcceptAddresses,
                                          final String csp,
                                          final boolean enableLegacyWorkers,
                                          final boolean awaitActiveRestart)
    {
        boolean updated = false;

        if (gridCoreSettings.enabled != enabled) {
            gridCoreSettings.enabled = enabled;
            updated = true;
        }
        // Strings are compared with StringUtil.areEqual rather than ==, so equal text in a
        // different instance is not counted as a change.
        if (!StringUtil.areEqual(gridCoreSettings.password, password)) {
            gridCoreSettings.password = password;
            updated = true;
        }
        // The databaseHost parameter is stored in the workerDatabaseHost field.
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
     * Works like updateGridCoreSettings: it mutates the stored PreviewFeatureSettings in place and
     * reports whether any flag changed. The getter does not create a default, so a null value
     * fails on the first comparison.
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

    @Transient
    public CustomField.CustomFieldGroupPermissionSet getCustomFieldGroupPermissionSet()
    {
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
}
