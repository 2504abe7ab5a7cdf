/*
 * Loads and creates the single site-wide settings record. get first calls load, which fetches the
 * one row, applies defaults from InitSettings and forces lazy associations to load: keys, wifi and
 * vehicle network profiles, RTSP outputs with their devices and operators, the export profile,
 * clearance auth and the device group. If no row exists, get builds a fully populated default
 * Settings from InitSettings and the Site and saves it. The inherited no-argument load is blocked
 * so that every read receives InitSettings. getGridPassword reads the row directly, with no
 * defaults or initialisation.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.hibernate.SingletonDAO;
import com.albenex.pss.manager.logic.deletionpolicy.DeletionPolicyLogic;
import com.albenex.pss.manager.model.AiRedactionSettings;
import com.albenex.pss.manager.model.AntivirusPolicySettings;
import com.albenex.pss.manager.model.ApiKeySettings;
import com.albenex.pss.manager.model.AssistedTranscriptionSettings;
import com.albenex.pss.manager.model.AutoFileMetadataFile;
import com.albenex.pss.manager.model.AutoIncidentCreationSettings;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DockControllerSettings;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.ExternalNotifications;
import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.model.ImportExportConfig;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.LoginByEmailSettings;
import com.albenex.pss.manager.model.MapSettings;
import com.albenex.pss.manager.model.MobileAppSettings;
import com.albenex.pss.manager.model.PendoAnalyticsSettings;
import com.albenex.pss.manager.model.PreviewFeatureSettings;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.RfidSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.ThemeConfig;
import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.model.UserImportSettings;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycleConfig;
import com.albenex.pss.manager.model.vds.DefaultWebServerConfigProvider;
import com.albenex.pss.manager.model.watermarks.ThumbnailWatermarkSettings;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.webserver.api.TimecodeTrackSettingsResource;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.VideoDownloaderProtection;
import com.albenex.pss.util.Log;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.UUID;

import org.hibernate.Hibernate;

public class SettingsDao extends SingletonDAO<Settings> {
    /**
     * Used only by getGridPassword, to report a missing row or missing grid core settings.
     */
    private static final Log LOG = Log.makeLog();
    /**
     * Equals 86400. Multiplied by 7 below, it gives 604800 seconds for anonymous link expiry and
     * scheduled video deletion; it is also passed as-is in the firmware settings.
     */
    private static final int SECS_PER_DAY = 60 * 60 * 24;
    
    public SettingsDao(DataSourceIdentity connectionId) {
        super(Settings.class, connectionId);
    }

    /**
     * Throws on every call so the inherited load cannot skip the InitSettings defaults; callers go
     * through get(initSettings, site).
     */
    @Override
    @Deprecated
    public Settings load() {
        throw new UnsupportedOperationException("Use load(initSettings) instead.");
    }

    private Settings load(InitSettings initSettings) {
        // The empty callback adds no predicates, so this matches whatever single row the table
        // holds; when there is none, null is returned and no defaults are applied.
        Settings settings = findUniqueByCriteria(buildCriteriaQuery((builder, q, root, predicates) -> { }));
        if (settings != null) {
            // Defaults are applied to every loaded row, not only to newly created ones.
            settings.setDefaults(initSettings);
            Hibernate.initialize(settings.getDefaultShareableKey());
            Hibernate.initialize(settings.getDefaultWifiProfile());
            Hibernate.initialize(settings.getDefaultVehicleNetworkProfile());
            // The collection is initialised before it is iterated; null elements are skipped, and
            // each output's device and operator are loaded as well.
            Hibernate.initialize(settings.getRtspOutputs());
            settings.getRtspOutputs().forEach(ro -> {
                if (ro != null) {
                    Hibernate.initialize(ro.getDevice());
                    Hibernate.initialize(ro.getOperator());
                }
            });
            Hibernate.initialize(settings.getRtspOutputIps());
            // The default wifi profile is optional, so its networks are loaded only when it is
            // set.
            if (settings.getDefaultWifiProfile() != null) {
                Hibernate.initialize(settings.getDefaultWifiProfile().getNetworks());
            }
            Hibernate.initialize(settings.getIncidentAutoExportProfile());
            Hibernate.initialize(settings.getDefaultClearanceServiceAuth());
            Hibernate.initialize(settings.getDefaultDeviceGroup());
        }
        return settings;
    }

    /**
     * Returns the existing settings, or on first run creates, populates and saves a default
     * record. The site supplies the auto-accept agreement flag and the default central manager,
     * and together with initSettings it builds the web server configuration.
     */
    public Settings get(InitSettings initSettings, Site site) {
        Settings settings = load(initSettings);
        if (settings == null) {
            // Starts from a default deletion policy plus the InitSettings defaults. Each later
            // call fills one settings area, and the positional arguments must match each update
            // method's parameter order.
            settings = new Settings(DeletionPolicyLogic.createDefaultDeletionPolicy());
            settings.setDefaults(initSettings);

            settings.setVdsAutoFetchFootage(Settings.AutoFetchFootageMode.NONE);
            // Backup and device settings use fixed literal defaults; the device settings also take
            // the site's auto-accept agreement flag and the brand's external-app default.
            settings.updateBackupSettings(Settings.BackupMode.ENABLED, 3_600_000L, 4, 3, false);
            settings.updateDevicesSettings(site.autoAcceptAgreement(), false, 0, DeviceAssignmentMode.SINGLE, Brand.getEnableExternalAppDefault(),
            		false, 520_000_000L, true, null, false, 900, false, 720,
            		"", null, null, "Default Operator", true, true, 2, true, 2160, false, DeviceProfileFamily.VB_400, false, "", false);
            settings.updateFirmwareSettings(true, true, 0, SECS_PER_DAY, true, true, true);
            settings.setVdsCentralManager(site.getDefaultCentralManager());
            settings.updateVdsSiteSettings(false, null, null, InitSettings.DEFAULT_WEBSERVER_SSL, null, null, null);

            DefaultWebServerConfigProvider defaultWebServerConfigBuilder =
                    new DefaultWebServerConfigProvider(initSettings, site);
            // The provider's get(true) result becomes the VDS server configuration.
            settings.updateVdsServerSettings(defaultWebServerConfigBuilder.get(true), true);
            settings.updateVdsAutoFetchSettings(true, Settings.AutoFetchFootageMode.NONE, true, 24, false, 48);
            settings.updateReportSettings(90, LocalTime.of(8, 0), null, true, false);
            // The export path and name are read back from this settings object at this point
            // rather than passed in.
            settings.updateExportSettings(Settings.AutoExportMode.NONE, settings.autoFileExportPath(), settings.autoFileExportName(),
                    null, true, false, null, false, AutoFileMetadataFile.getDefault());
            settings.updateWebMapSettings(MapSettings.getDefault());
            settings.updateLocaleSettings(true, "en");
            settings.updatePlayerSettings(PlayQuality.HIGHEST);
            // The RTSP server port comes from initSettings; the same default also repairs existing
            // rows in the else branch below.
            settings.updateRtspSettings(false, Settings.RtspAuthMode.NONE, null, null, Settings.RtspVideoCodec.H264,
                    Settings.RtspAudioCodec.G711_ULAW, new ArrayList<>(), new ArrayList<>(), Settings.RtspMultiDeviceMode.OFF,
                    initSettings.getDefaultRtspServerPort(), false, false, false, false, Settings.RtspAudioCodec.G711_ULAW);
            settings.updateDashboardSettings(Settings.VideoDisplayMode.GALLERY, VideoFileSortOrder.STARTTIME_DESC);
            settings.updateSearchVideoSettings(Settings.VideoDisplayMode.LARGE, VideoFileSortOrder.STARTTIME_DESC);
            settings.updateWebLoginSettings(null, false, "", "", "", null, null, null,  null);
            settings.updateLoginTwoFactorAuthenticationSettings(TwoFactorAuthenticationType.PER_ROLE, LoginByEmailSettings.getDefault());
            settings.updateAuthenticationSettings(RealmsSettings.getEmpty());
            // The doubled escapes keep the quotes and the backslash-n inside the stored expression
            // text, which joins labels with fileName and formatInterval(duration).
            settings.updateThumbnailExpressions("\"Audio\\n\" + fileName + \"\\n\" + formatInterval(duration)",
                    "\"PDF\\n\" + fileName", "fileName", new ThumbnailWatermarkSettings());
            settings.setTimecodeTrackConfig(TimecodeTrackSettingsResource.createDefault());
            settings.setMobileAppSettings(MobileAppSettings.getDefault());
            settings.setAiRedactionSettings(AiRedactionSettings.getDefault());
            settings.setAssistedTranscriptionSettings(AssistedTranscriptionSettings.getDefault());
            settings.updateAutoIncidentCreationSettings(AutoIncidentCreationSettings.getDefault());
            settings.setUserImportSettings(UserImportSettings.getDefault());
            settings.updateAntivirusPolicy(AntivirusPolicySettings.getDefault(initSettings.getDefaultOpswatApiUrl()));
            settings.setEmailProperties(EmailProperties.getDefault());
            settings.setImportExportConfig(ImportExportConfig.getDefault());
            settings.setDefaultAnonymousLinkExpiryTime(SECS_PER_DAY * 7);
            settings.setDefaultAnonymousLinkPermissions(0);
            settings.setVideosScheduledDeletedInSecs(SECS_PER_DAY * 7);
            settings.setThemeConfig(new ThemeConfig());
            settings.setGridCoreSettings(GridCoreSettings.getDefault(false));
            settings.setPreviewFeatureSettings(PreviewFeatureSettings.getDefault());
            settings.setGroupIncidentClipsByRecording(true);
            settings.setApiKeySettings(new ApiKeySettings());
            settings.setDeviceSecurityAdminPasswordEncrypted("");
            settings.setDeviceSecurityAdminPasswordHashed("");
            settings.setEnableDeviceGroups(false);
            settings.updateDockControllerSettings(DockControllerSettings.getDefault());
            // UUID.fromString throws IllegalArgumentException if the local basestation's uuid
            // string is not in UUID form.
            settings.setAgencyId(UUID.fromString(Basestation.LOCAL.getUuid()));
            settings.updateVdsReplicationSettings(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
            settings.updateWatermarkSettings(new WatermarkSettings());
            settings.setVideoDownloaderProtection(VideoDownloaderProtection.DEFAULT);
            settings.setParGroupKeyEncrypted("");
            settings.setVmaSecurityConfig(new VmaSecurityConfig());
            settings.setRfidSettings(new RfidSettings());
            settings.updateMsiPortalSettings(null, null, null, null, null);
            settings.setPendoAnalyticsSettings(new PendoAnalyticsSettings());
            settings.setPendoAnalyticsSiteEnrolmentState(AnalyticsEnrolmentState.NotSpecified);
            settings.setExternalNotifications(new ExternalNotifications());
            settings.updateImageAnalysisSettings(false, null, null, null);
            settings.setTimeZone(initSettings.getSystemTimeZone());
            settings.setRecordingReviewCycleConfig(new RecordingReviewCycleConfig());

            // Only the newly built record is saved here; the existing-row branch changes its
            // object without calling save.
            save(settings);
        } else if (settings.getRtspServerPort() == 0) {
            settings.setRtspServerPort(initSettings.getDefaultRtspServerPort());
        }
        return settings;
    }

    /**
     * Returns null, and logs an error, when there is no settings row or no grid core settings. A
     * null password from getPassword is returned without logging, so callers cannot tell these
     * three cases apart.
     */
    public String getGridPassword() {
        Settings settings = findUniqueByCriteria(buildCriteriaQuery((builder, q, root, predicates) -> { }));

        if (settings != null) {
            GridCoreSettings gridCoreSettings = settings.getGridCoreSettings();

            if (gridCoreSettings != null) {
                return gridCoreSettings.getPassword();
            }
            LOG.error("Could not retrieve grid core settings from settings");
        }
        else{
            LOG.error("Could not retrieve settings from database");
        }
        return null;
    }
}
