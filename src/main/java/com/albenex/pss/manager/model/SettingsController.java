/*
 * Keeps the server's current Settings row, the VdsSettings derived from it and the file space
 * collection in volatile fields, so any thread can read them without locking; most getters pass
 * straight through to the current row. To change the settings, a caller takes lockForUpdate, edits
 * the copy from getNew, saves it, calls newSettingsSaved with the saved row and then closes the
 * lock. File spaces follow the same order with lockForFileSpaceUpdate and
 * newFileSpaceCollectionSaved, under a separate lock, so either update can run while the other is
 * held. Readers never block and keep seeing the old objects until the matching saved method runs.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceCollection;
import com.albenex.pss.manager.webserver.api.dto.MapSettingsAdto;
import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.ccvault2.CCVaultV2Config;
import com.albenex.pss.manager.logic.ivr.CCPatrolInCarConfig;
import com.albenex.pss.manager.logic.ivr.IvrConfig;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycleConfig;
import com.albenex.pss.manager.model.selfservice.SelfServiceSettings;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the server's current Settings (the database row), its VdsSettings and the file spaces,
 * and hands them out read-only. Changes go through lockForUpdate, which gives an editable copy
 * and serialises updates, or lockForFileSpaceUpdate for the file spaces; once the change has been
 * saved the lock is told, and the controller then serves the saved values.
 */
public class SettingsController {

    /**
     * Held while Settings are being changed: getOld is the current settings and getNew an editable
     * copy. Closing the lock releases it.
     */
    public class SettingsUpdateLock implements AutoCloseable {
        /**
         * The row that was current when the lock was taken. It is the same object get() returned
         * at that moment, not a copy, so it must stay unchanged.
         */
        private final Settings oldSettings;
        private final Settings newSettings;

        /**
         * Only lockForUpdate creates this, and it already holds settingsLock when it does, so no
         * other update lock is open while the current row is read and cloned.
         */
        private SettingsUpdateLock() {
            oldSettings = settings;
            // Because getNew is a clone, edits to it stay invisible to readers of get() until
            // newSettingsSaved publishes the saved row; how deep the copy goes depends on
            // Settings.clone.
            newSettings = settings.clone();
        }

        public Settings getOld() {
            return oldSettings;
        }

        public Settings getNew() {
            return newSettings;
        }

        /**
         * Makes the saved settings the current ones.
         */
        public void newSettingsSaved(Settings saved, InitSettings initSettings) {
            // Nothing here checks that the lock is still held or that saved came from getNew. Call
            // this after the save has committed and before close; calling it earlier would let
            // readers see a row that is not yet stored.
            settings = saved;
            // VdsSettings is derived from the saved row and the given InitSettings, so it has to
            // be rebuilt on every settings change. The two volatile writes are separate steps, so
            // a reader between them sees the new row with the old VdsSettings.
            vdsSettings = VdsSettings.from(saved, initSettings);
        }

        /** True while the current thread holds the settings lock. */
        public boolean isLocked() {
            return settingsLock.isHeldByCurrentThread();
        }

        @Override
        public void close() {
            // Each lockForUpdate needs exactly one close, from the same thread. Closing on a
            // thread that does not hold settingsLock makes ReentrantLock throw
            // IllegalMonitorStateException. Using the lock in try-with-resources keeps this
            // pairing.
            settingsLock.unlock();
        }
    }

    /**
     * Held while the file spaces are being changed: getOldFileSpaceCollection is the current
     * collection, getNewFileSpaceCollection the one being built from it.
     */
    public class FileSpaceUpdateLock implements AutoCloseable {
        /**
         * The collection that was current when the lock was taken, still shared with readers of
         * getFileSpaceCollection.
         */
        private final FileSpaceCollection oldCollection;
        private final FileSpaceCollection newCollection;

        private FileSpaceUpdateLock() {
            oldCollection = fileSpaceCollection;
            // The new collection gets a fresh ArrayList holding the same FileSpace references. The
            // lists are separate, but the FileSpace objects are shared with the current
            // collection, so changing one of them in place is seen by readers at once.
            newCollection = new FileSpaceCollection(new ArrayList<>(fileSpaceCollection.getFileSpaces()));
        }

        public FileSpaceCollection getOldFileSpaceCollection() {
            return oldCollection;
        }

        public FileSpaceCollection getNewFileSpaceCollection() {
            return newCollection;
        }

        /**
         * Makes the saved file spaces the current ones.
         */
        public void newFileSpaceCollectionSaved(FileSpaceCollection saved) {
            // Unlike newSettingsSaved, this rebuilds nothing derived. getFileSpaces reads through
            // the new collection from the next call on.
            fileSpaceCollection = saved;
        }

        @Override
        public void close() {
            // Releases fileSpaceLock only; settingsLock, if this thread holds it, stays held.
            fileSpaceLock.unlock();
        }
    }

    /**
     * Reentrant: a thread that already holds settingsLock can call lockForUpdate again without
     * blocking. It then needs one close per call before another thread can update.
     */
    private final ReentrantLock settingsLock = new ReentrantLock();
    private final ReentrantLock fileSpaceLock = new ReentrantLock();

    /**
     * Volatile, so a reference published by newSettingsSaved or newFileSpaceCollectionSaved
     * reaches other threads without a lock. Each getter reads the field once, so a caller that
     * calls several getters can get values from two different rows if an update lands between the
     * calls.
     */
    private volatile Settings settings;
    private volatile VdsSettings vdsSettings;
    private volatile FileSpaceCollection fileSpaceCollection;

    /**
     * None of the arguments is checked. A null Settings makes every delegating getter throw
     * NullPointerException, and lockForUpdate throws it from the clone after releasing the lock
     * again.
     */
    public SettingsController(Settings settings, VdsSettings vdsSettings, FileSpaceCollection fileSpaceCollection) {
        this.settings = settings;
        this.vdsSettings = vdsSettings;
        this.fileSpaceCollection = fileSpaceCollection;
    }

    /**
     * Blocks until no other thread holds settingsLock.
     */
    public SettingsUpdateLock lockForUpdate() {
        settingsLock.lock();
        try {
            return new SettingsUpdateLock();
        } catch (RuntimeException | Error e) {
            settingsLock.unlock();
            throw e;
        }
    }

    public FileSpaceUpdateLock lockForFileSpaceUpdate() {
        fileSpaceLock.lock();
        try {
            return new FileSpaceUpdateLock();
        } catch (RuntimeException | Error e) {
            fileSpaceLock.unlock();
            throw e;
        }
    }

    /**
     * The current settings row; it must not be changed (use lockForUpdate).
     */
    public Settings get() {
        return settings;
    }

    public VdsSettings vdsSettings() {
        return vdsSettings;
    }

    /**
     * Returns whichever collection is current at the call. After newFileSpaceCollectionSaved that
     * is the saved one, never a collection still being built under the lock.
     */
    public FileSpaceCollection getFileSpaceCollection() {
        return fileSpaceCollection;
    }

    public List<FileSpace> getFileSpaces() {
        // Goes through the current collection on each call, so two calls on either side of an
        // update can return the lists of different collections.
        return fileSpaceCollection.getFileSpaces();
    }

    public int boundaryServerListenPort() {
        return settings.getBoundaryServiceListenPort();
    }

    public String boundaryServiceListenAddress() {
        return settings.getBoundaryServiceListenAddress();
    }

    public boolean canDownloadReportAsCsv() {
        return settings.isReportsDownloadAsCsv();
    }

    public boolean canDownloadReportAsZip() {
        return settings.isReportsDownloadAsZip();
    }

    public boolean deviceDiscoveryEnabled() {
        return settings.isDeviceDiscoveryEnabled();
    }

    public long downloadThrottleSize() {
        return settings.getDownloadThrottleSize();
    }

    public boolean serverUseWebSocketFeeds() {
        return settings.getServerUseWebSocketFeeds();
    }

    /**
     * The public host name of the web server, or null if none is configured.
     */
    public String serverWebPublicHostIfAny() {
        // Read from vdsSettings instead of the row, so it changes only when newSettingsSaved
        // rebuilds VdsSettings.
        return vdsSettings.webserverPublicHost();
    }

    public boolean isCentralManager() {
        return settings.isVdsCentralManager();
    }

    /**
     * Same source as getPublicWebUri, with an empty Optional turned into null.
     */
    public String getPublicWebUriOrNull() {
        return settings.getPublicWebUri().orElse(null);
    }

    public String getCcPatrolVaultConfigJson() {
        return settings.getCcPatrolVaultConfig();
    }

    public Duration getCompanionAppConfigExpiryInterval() {
        // Read through the row's InitSettings instead of from a getter of the row itself.
        return settings.getInitSettings().getCompanionAppConfigExpiryInterval();
    }

    public Integer getElevationPrivilegeTimeout() {
        return settings.getElevationTimeoutMinutes();
    }

    public boolean getEscalationRequiresPassword() {
        return settings.getElevationRequiresPassword();
    }

    public boolean getPartialCharge() {
        return settings.getPartialChargeBattery();
    }

    public boolean getShutdownWhenCharged() {
        return settings.isShutdownWhenCharged();
    }

    public String getWgDefaultLocale() {
        return settings.getWGDefaultLocale();
    }

    public PreviewFeatureSettings getPreviewFeaturesSettings() {
        return settings.getPreviewFeatureSettings();
    }

    public UserImportSettings getUserImportToolSettings() {
        return settings.getUserImportSettings();
    }

    public PlayQuality getPlayerQuality() {
        return settings.getDefaultPlaybackQuality();
    }

    /**
     * Recordings made before this time need a reason to be played; null when no reason is ever
     * needed.
     */
    public Instant getPlaybackReasonRequiredRecordingTimeThreshold() {
        Integer secs = settings.getPlaybackReasonRequiredSecsSinceRecorded();
        // Worked out from the clock at each call, so the threshold moves forward with time. With
        // 86400 seconds set, a call at noon gives noon of the day before, and recordings made
        // before that need a reason.
        return secs == null ? null : Instant.now().minusSeconds(secs);
    }

    public TimecodeTrackConfigAdto getTimecodeTrackConfig() {
        return settings.getTimecodeTrackConfig();
    }

    /**
     * Returns the same value as getTimecodeTrackConfig, both taken from
     * settings.getTimecodeTrackConfig().
     */
    public TimecodeTrackConfigAdto getTimecodeTrackConfigAdto() {
        return settings.getTimecodeTrackConfig();
    }

    public MapSettingsAdto getMapSettings() {
        // Converts the row's MapSettings with toAdto on each call; the three map getters below
        // read the same MapSettings directly.
        return settings.getMapSettings().toAdto();
    }

    public MapSettings.MapProvider getMapsProvider() {
        return settings.getMapSettings().getProvider();
    }

    public MapSettings.MapProvider getMapsLookupProvider() {
        return settings.getMapSettings().getLookupProvider();
    }

    public boolean hasMapSupport() {
        return settings.getMapSettings().hasMapSupport();
    }

    public boolean isFipsEnabledAndLicenced() {
        // Both conditions must hold. With FIPS enabled in the row but PssOptionalFeature.hasFips
        // false, the result is false.
        return settings.getEnabledFips() && PssOptionalFeature.hasFips();
    }

    public boolean isRtspServerEnabledAndLicensed() {
        // isRtspServerEnabled gives the setting alone; this also requires
        // PssOptionalFeature.hasStreaming.
        return settings.isRtspServerEnabled() && PssOptionalFeature.hasStreaming();
    }

    /**
     * True when recordings are exported automatically and the export mode chosen is licensed.
     */
    public boolean isAutoExportAndLicensed() {
        // FILE_EXPORT needs no licence, and the other two modes each need their own feature; any
        // other mode gives false. A null mode makes the switch throw NullPointerException.
        switch (settings.getAutoFileExportMode()) {
            case FILE_EXPORT:
                return true;
            case CLEARANCE_EXPORT:
                return PssOptionalFeature.hasClearance();
            case MIDDLEWARE_EXPORT:
                return PssOptionalFeature.hasMiddlewareExport();
            default:
                return false;
        }
    }

    public String getServerIdentifier() {
        return settings.getServerIdentifier();
    }

    public String getOffloadDefaultsIdentifier() {
        return settings.getOffloadDefaultsIdentifier();
    }

    public DownloadProtocol getDownloadProtocol() {
        return settings.getDownloadProtocol();
    }

    /**
     * Returns the same value as getGridCoreSettings.
     */
    public GridCoreSettings getGridMasterSettings() {
        return settings.getGridCoreSettings();
    }

    public VmSecurityConfig getVmSecurityConfig() {
        return settings.getVmSecurityConfig();
    }

    public String getVehicleAdminPasswordEncrypted() {
        return settings.getDeviceSecurityAdminPasswordEncrypted();
    }

    public String getVehicleAdminPasswordHashed() {
        return settings.getDeviceSecurityAdminPasswordHashed();
    }

    public boolean getVdsReplicateAgencyId() {
        return settings.getVdsReplicateAgencyId();
    }

    public Duration getCompanionAppUpdateInterval() {
        // Unlike getCompanionAppConfigExpiryInterval, this comes straight from the row and not
        // from its InitSettings.
        return settings.getCompanionAppUpdateInterval();
    }

    public BackupSettings backupSettings() {
        return settings.backupSettings();
    }

    public UUID getAgencyId() {
        return settings.getAgencyId();
    }

    public AntivirusPolicySettings getAntivirusPolicySettings() {
        return settings.getAntivirusPolicySettings();
    }

    public ApiKeySettings getApiKeySettings() {
        return settings.getApiKeySettings();
    }

    public AssistedTranscriptionSettings getAssistedTranscriptionSettings() {
        return settings.getAssistedTranscriptionSettings();
    }

    public Settings.AutoExportMode getAutoFileExportMode() {
        return settings.getAutoFileExportMode();
    }

    public String getAutoFileExportName() {
        return settings.getAutoFileExportName();
    }

    public String getAutoFileExportPath() {
        return settings.getAutoFileExportPath();
    }

    /** The settings of the metadata file written beside automatically exported files; off when never set. */
    public AutoFileMetadataFile autoFileMetadataFile() {
        // The fallback is a new object on each call and is not stored in the row, so changing it
        // changes nothing that gets saved.
        AutoFileMetadataFile file = settings.getAutoFileMetadataFile();
        return file != null ? file : new AutoFileMetadataFile();
    }

    public AutoIncidentCreationSettings getAutoIncidentCreationSettings() {
        return settings.getAutoIncidentCreationSettings();
    }

    public boolean getCanOverrideDvdMedia() {
        return settings.getCanOverrideDvdMedia();
    }

    public CCAwareConfig getCcAwareConfig() {
        return settings.getCcAwareConfig();
    }

    public CCPatrolInCarConfig getCcPatrolInCarConfig() {
        return settings.getCcPatrolInCarConfig();
    }

    public CCVaultV2Config getCcVaultV2Config() {
        return settings.getCcVaultV2Config();
    }

    public CompanionAppSettings getCompanionAppSettings() {
        return settings.getCompanionAppSettings();
    }

    public Settings.VideoDisplayMode getDashboardVideoDisplayMode() {
        return settings.getDashboardVideoDisplayMode();
    }

    public int getDcAutoUpgradeWindowEndTime() {
        return settings.getDcAutoUpgradeWindowEndTime();
    }

    public int getDcAutoUpgradeWindowStartTime() {
        return settings.getDcAutoUpgradeWindowStartTime();
    }

    public String getDefaultAnonymousLinkEmail() {
        return settings.getDefaultAnonymousLinkEmail();
    }

    public int getDefaultAnonymousLinkExpiryTime() {
        return settings.getDefaultAnonymousLinkExpiryTime();
    }

    public ClearanceServiceAuth getDefaultClearanceServiceAuth() {
        return settings.getDefaultClearanceServiceAuth();
    }

    public DeviceAssignmentMode getDefaultDeviceAssignmentMode() {
        return settings.getDefaultDeviceAssignmentMode();
    }

    public DeviceGroup getDefaultDeviceGroup() {
        return settings.getDefaultDeviceGroup();
    }

    public ExportJob.ExportDvdMedia getDefaultDvdMedia() {
        return settings.getDefaultDvdMedia();
    }

    public String getDefaultOwnerUsername() {
        return settings.getDefaultOwnerUsername();
    }

    public DeletionPolicy getDeletionPolicy() {
        return settings.getDeletionPolicy();
    }

    public int getDeviceScheduledMaintenanceHour() {
        return settings.getDeviceScheduledMaintenanceHour();
    }

    public boolean getDownloadOldestFilesFirst() {
        return settings.getDownloadOldestFilesFirst();
    }

    public EmailProperties getEmailProperties() {
        return settings.getEmailProperties();
    }

    public boolean getEnableMothballedDownloads() {
        return settings.getEnableMothballedDownloads();
    }

    public ExternalNotifications getExternalNotifications() {
        return settings.getExternalNotifications();
    }

    public Integer getFileSpaceBackupThreshold() {
        return settings.getFileSpaceBackupThreshold();
    }

    public boolean getFileSpaceBackupThresholdEnabled() {
        return settings.getFileSpaceBackupThresholdEnabled();
    }

    public Integer getFileSpaceExportThreshold() {
        return settings.getFileSpaceExportThreshold();
    }

    public boolean getFileSpaceExportThresholdEnabled() {
        return settings.getFileSpaceExportThresholdEnabled();
    }

    public Integer getFileSpaceFootageThreshold() {
        return settings.getFileSpaceFootageThreshold();
    }

    public boolean getFileSpaceFootageThresholdEnabled() {
        return settings.getFileSpaceFootageThresholdEnabled();
    }

    public boolean getFirmwareUseLatestByDefault() {
        return settings.getFirmwareUseLatestByDefault();
    }

    public GridCoreSettings getGridCoreSettings() {
        return settings.getGridCoreSettings();
    }

    public boolean getGroupIncidentClipsByRecording() {
        return settings.getGroupIncidentClipsByRecording();
    }

    public ImageAnalysisSettings getImageAnalysisSettings() {
        return settings.getImageAnalysisSettings();
    }

    public boolean getIncidentAutoExportEnabled() {
        return settings.getIncidentAutoExportEnabled();
    }

    public ScheduledReport getIncidentRetentionScheduledReport() {
        return settings.getIncidentRetentionScheduledReport();
    }

    public IvrConfig getIvrConfig() {
        return settings.getIvrConfig();
    }

    public Date getLastUserAgreementChange() {
        return settings.getLastUserAgreementChange();
    }

    public LoginByEmailSettings getLoginByEmailSettings() {
        return settings.getLoginByEmailSettings();
    }

    public int getMaxShiftTimeMinutes() {
        return settings.getMaxShiftTimeMinutes();
    }

    public String getParGroupKeyEncrypted() {
        return settings.getParGroupKeyEncrypted();
    }

    public PendoAnalyticsSettings getPendoAnalyticsSettings() {
        return settings.getPendoAnalyticsSettings();
    }

    public Optional<String> getPublicWebUri() {
        return settings.getPublicWebUri();
    }

    public RealmsSettings getRealmsSettings() {
        return settings.getRealmsSettings();
    }

    public RecordingReviewCycleConfig getRecordingReviewCycleConfig() {
        return settings.getRecordingReviewCycleConfig();
    }

    public int getReportsAutoDeleteMinAge() {
        return settings.getReportsAutoDeleteMinAge();
    }

    public boolean getRequireUserAgreement() {
        return settings.getRequireUserAgreement();
    }

    public RfidSettings getRfidSettings() {
        return settings.getRfidSettings();
    }

    public Settings.RtspAuthMode getRtspAuthMode() {
        return settings.getRtspAuthMode();
    }

    public Settings.RtspVideoCodec getRtspVideoCodec() {
        return settings.getRtspVideoCodec();
    }

    public Settings.RtspAudioCodec getRtspAudioCodec() {
        return settings.getRtspAudioCodec();
    }

    public List<RtspOutput> getRtspOutputs() {
        // Like every getter here, it hands out the current row's value, which callers must not
        // change; edits to the outputs go through the copy from lockForUpdate.
        return settings.getRtspOutputs();
    }

    public String getRtspServerPass() {
        return settings.getRtspServerPass();
    }

    public String getRtspServerUser() {
        return settings.getRtspServerUser();
    }

    public LocalTime getScheduledReportTime() {
        return settings.getScheduledReportTime();
    }

    public Settings.VideoDisplayMode getSearchVideoDisplayMode() {
        return settings.getSearchVideoDisplayMode();
    }

    public VideoFileSortOrder getSearchVideoOrderByMode() {
        return settings.getSearchVideoOrderByMode();
    }

    public SelfServiceSettings getSelfServiceSettings() {
        return settings.getSelfServiceSettings();
    }

    public String getServerLocale() {
        return settings.getServerLocale();
    }

    public int getSessionTimeout() {
        return settings.getSessionTimeout();
    }

    public long getSessionTimeoutMs() {
        return settings.getSessionTimeoutMs();
    }

    public boolean getShowQrCodeBootstrapScreen() {
        return settings.getShowQrCodeBootstrapScreen();
    }

    public ThemeConfig getThemeConfig() {
        return settings.getThemeConfig();
    }

    public String getTimeZone() {
        return settings.getTimeZone();
    }

    public TwoFactorAuthenticationType getTwoFactorAuthenticationType() {
        return settings.getTwoFactorAuthenticationType();
    }

    public UsbTransferConfig getUsbTransferConfig() {
        return settings.getUsbTransferConfig();
    }

    public boolean getUseServerLocaleForLogin() {
        return settings.getUseServerLocaleForLogin();
    }

    public String getUserAgreementAcceptanceText() {
        return settings.getUserAgreementAcceptanceText();
    }

    public String getUserAgreementTitle() {
        return settings.getUserAgreementTitle();
    }

    public Settings.AutoFetchFootageMode getVdsAutoFetchFootage() {
        return settings.getVdsAutoFetchFootage();
    }

    public boolean getVdsAutoFetchMetadata() {
        return settings.getVdsAutoFetchMetadata();
    }

    public boolean getVdsConnectToServer() {
        return settings.getVdsConnectToServer();
    }

    public boolean getVdsReplicateAuditLogsDeletionPolicies() {
        return settings.getVdsReplicateAuditLogsDeletionPolicies();
    }

    public boolean getVdsReplicateDeviceImages() {
        return settings.getVdsReplicateDeviceImages();
    }

    public boolean getVdsReplicateDeviceProfiles() {
        return settings.getVdsReplicateDeviceProfiles();
    }

    public boolean getVdsReplicateExportDeletionPolicies() {
        return settings.getVdsReplicateExportDeletionPolicies();
    }

    public boolean getVdsReplicateIncidentDeletionPolicies() {
        return settings.getVdsReplicateIncidentDeletionPolicies();
    }

    public boolean getVdsReplicateReportDeletionPolicies() {
        return settings.getVdsReplicateReportDeletionPolicies();
    }

    public boolean getVdsReplicateRoles() {
        return settings.getVdsReplicateRoles();
    }

    public boolean getVdsReplicateUserDefinedFields() {
        return settings.getVdsReplicateUserDefinedFields();
    }

    public boolean getVdsReplicateUsers() {
        return settings.getVdsReplicateUsers();
    }

    public boolean getVdsReplicateVehicleNetworkProfiles() {
        return settings.getVdsReplicateVehicleNetworkProfiles();
    }

    public boolean getVdsReplicateVideoDeletionPolicies() {
        return settings.getVdsReplicateVideoDeletionPolicies();
    }

    public boolean getVdsReplicateWifiProfiles() {
        return settings.getVdsReplicateWifiProfiles();
    }

    public boolean getVdsShareKeyConfiguration() {
        return settings.getVdsShareKeyConfiguration();
    }

    public int getVideosScheduledDeletedInSecs() {
        return settings.getVideosScheduledDeletedInSecs();
    }

    public VmaSecurityConfig getVmaSecurityConfig() {
        return settings.getVmaSecurityConfig();
    }

    public WatermarkSettings getWatermarkSettings() {
        return settings.getWatermarkSettings();
    }

    public String getWebLoginUserAgreement() {
        return settings.getWebLoginUserAgreement();
    }

    public String getWebLoginWarning() {
        return settings.getWebLoginWarning();
    }

    public OAuth2Settings getoAuth2Settings() {
        return settings.getoAuth2Settings();
    }

    public boolean isDcAutoUpgradeEnabled() {
        return settings.isDcAutoUpgradeEnabled();
    }

    public boolean isDeviceFootageSigningEnabled() {
        return settings.isDeviceFootageSigningEnabled();
    }

    public boolean isDeviceMaintenanceDockedEnabled() {
        return settings.isDeviceMaintenanceDockedEnabled();
    }

    public boolean isDeviceScheduledMaintenanceEnabled() {
        return settings.isDeviceScheduledMaintenanceEnabled();
    }

    public boolean isEcAutoUpgradeEnabled() {
        return settings.isEcAutoUpgradeEnabled();
    }

    public boolean isExportsHardwareAccelerated() {
        return settings.isExportsHardwareAccelerated();
    }

    public boolean isExternalAppConfigEnabled() {
        return settings.isExternalAppConfigEnabled();
    }

    public boolean isFirmwareAutoUpgradeEnabled() {
        return settings.isFirmwareAutoUpgradeEnabled();
    }

    public boolean isRtspAutoChannelAssignmentEnabled() {
        return settings.isRtspAutoChannelAssignmentEnabled();
    }

    /**
     * Ignores the licence; isRtspServerEnabledAndLicensed adds the streaming licence check.
     */
    public boolean isRtspServerEnabled() {
        return settings.isRtspServerEnabled();
    }

    public boolean isShiftLongFieldTrips() {
        return settings.isShiftLongFieldTrips();
    }

    /**
     * Reads the current row like the other getters. A caller that needs several values from one
     * consistent row should take get() once and read them all from that object.
     */
    public String getIncidentLabelField() {
        return settings.getIncidentLabelField();
    }
}
