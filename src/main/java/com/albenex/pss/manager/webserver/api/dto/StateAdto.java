/*
 * Collects, into plain public fields, a per-visit snapshot of session, permission, licensing and
 * configuration state, grouped into nested section objects for system info, special login steps,
 * dashboard, videos, incidents, exports, imports, reports, settings, devices, dock controllers,
 * TVM and compliance. setupPublic fills what is known before or without a login: user name,
 * locale, timeouts, help and the special login steps. setupForLogin then fills each section by
 * calling its init with the PssVisit, which answers every hasPermission check, together with
 * PssOptionalFeature licence flags and values read from the SettingsController. setupPublic must
 * run first, because setupForLogin reads the productionMode it sets, and inside setupForLogin the
 * videos and incidents sections must be filled before the dashboard copies flags from them.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.SpecialResourceBundleUtil;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DistanceUnits;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.MapSettings;
import com.albenex.pss.manager.model.PendoAnalyticsSettings;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.WifiNetwork;
import com.albenex.pss.manager.model.WifiNetworkBehaviour;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.FileSpaceEncryptionKey;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycleConfig;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.version.VmexComponent;
import com.albenex.pss.manager.webserver.api.IncidentAllowedActions;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.platform.PlatformInfo;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Sandbox;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Every section object is created with the instance, so a section field is never null even when
 * neither setup method has run; its flags then hold their Java defaults of false, zero or null.
 * Only disablePrint and disableCopyPaste start true, so an unfilled or public-only state keeps
 * printing and copying switched off.
 */
public class StateAdto {
  public boolean loggedIn;
  public boolean showHelp;
  public List<String> availableHelpLocales;
  public List<LocaleAdto> localeList;
  public boolean canEditNotifications;
  public UserNameAdto user;
  public StickyLoginStatusAdto.AutoLoginMode autoLogin;
  public String localAddressUrl;
  public String csrfToken;
  public boolean cvmPassthroughAuth;
  public boolean canChangeDisplayName;
  public String anonymousAccessRedirectPath;
  public Date previousLoginDate;
  public boolean canChangePassword;
  public boolean canViewUserWifiNetworks;
  public boolean canEditUserWifiNetworks;
  public boolean canProvisionMobileAppToSelf;
  public boolean canProvisionMobileApp;
  public boolean canProvisionCompanionApp;
  public boolean canDownloadAllWorkerLogs;
  public boolean canDownloadLogs;
  public boolean canDownloadAuditPdfLogs;
  public boolean canUsePendoAnalytics;
  public boolean canSeeAnalyticsUserEnrolmentState;
  public boolean canEditAnalyticsUserEnrolmentState;
  public AnalyticsEnrolmentState analyticsEnrolmentState;
  public boolean canSeeSearchByAnalyticsTrackingId;
  public boolean canProvisionVehicle;
  public boolean canSeeVehicle;
  public StateSystemInfoAdto systemInfo = new StateSystemInfoAdto();
  public StateSpecialLoginModeAdto specialLoginMode = new StateSpecialLoginModeAdto();
  public boolean canSeeVerificationStatus;
  public StateDashboardAdto dashboard = new StateDashboardAdto();
  public StateVideosAdto videos = new StateVideosAdto();
  public StateIncidentsAdto incidents = new StateIncidentsAdto();
  public StateExportsAdto exports = new StateExportsAdto();
  public StateCompAnalysesAdto compAnalyses = new StateCompAnalysesAdto();
  public StateAssetImportsAdto assetImports = new StateAssetImportsAdto();
  public StateReportsAdto reports = new StateReportsAdto();
  public StateAuditLogsAdto auditLogs = new StateAuditLogsAdto();
  public boolean allowFeed;
  public long ajaxTimeout;
  public long ajaxLongPollTimeout;
  public long sessionExpiryTime;
  public StateSettingsAdto settings = new StateSettingsAdto();
  public StateDevicesAdto devices = new StateDevicesAdto();
  public StateDockControllersAdto dockControllers = new StateDockControllersAdto();
  /**
   * Uses the dock controller section type, but setupForLogin overwrites its canSee and canManage
   * with device-group permissions after its init, while the remaining flags keep the dock
   * controller permission values.
   */
  public StateDockControllersAdto deviceGroupsControllers = new StateDockControllersAdto();
  public PlayQuality defaultPlayQuality;
  public boolean useMaps;
  public LocalTime scheduledReportTime;
  public MapSettings.MapProvider mapProvider;
  public MapSettings.MapProvider mapLookupProvider;
  public String googleMapsAPIKey;
  public String tileServerUrl;
  public String arcGisTileServerUrl;
  /**
   * Boxed rather than primitive, so it stays null until setupForLogin assigns it and the
   * public-only state carries no value here.
   */
  public Boolean arcGisAuthEnabled;
  public String nominatimServerUrl;
  public String nominatimApiKey;
  public GeoLocationAdto mapDefaultLocation;
  /**
   * Both start true and are cleared only in setupForLogin when the visit holds the print or copy
   * permission, so any state built without a login keeps these restrictions.
   */
  public boolean disablePrint = true;
  public boolean disableCopyPaste = true;
  public boolean developmentMode;
  public boolean productionMode;
  public String incidentNoun;
  public boolean devicesMayBeSources;
  public String sessionLocale;
  public String serverLocale;
  public DistanceUnits distanceUnits;
  public Map<String, String> playerKeyBinds;
  public Set<String> playerKeyBindsAlwaysPropagate;
  public boolean useWebSocketFeeds;
  public Object inCar = new Object();
  public StateTvmAdto tvm = new StateTvmAdto();
  public StateComplianceAdto compliance = new StateComplianceAdto();
  public List<PssRoleSummaryAdto> elevatedPrivilegeRoles;
  public PssRoleSummaryAdto elevatedPrivilegeRole;
  public Date privilegeTimeout;
  public LoginType loginType;
  public String wgDefaultLocale;
  public boolean canEditRoutineRecording;
  public boolean canSeeM500EHiddenFeatures;
  public boolean enableDeviceGroups;
  public boolean isPss4WirelessDockingEnabled;

  /**
   * Fills the part of the state that does not need a logged-in user and works for both anonymous
   * and signed-in visits. It takes the user from visit.getActualPssUser, which may be null, and
   * takes the timeouts, locale and settings from its arguments. It also fixes productionMode,
   * which setupForLogin later passes on to the devices section, so this method has to be called
   * before setupForLogin on the same instance.
   */
  public void setupPublic(PssVisit visit, SettingsController settings, int webServerAjaxTimeout, boolean isDevelopmentMode, boolean isProductionMode, String incidentNoun, boolean isUsingExternalDatabase, PlayQuality defaultPlayQuality, String ccVaultDeviceId, boolean showWebHelp, List<String> availableHelpLocales, List<LocaleAdto> localeList) {
    // Assigned before systemInfo.initPublic runs, because that method reads this flag to work out
    // externalPostgresServer; setting it afterwards would leave that flag false on the public
    // state.
    systemInfo.isUsingExternalDatabase = isUsingExternalDatabase;  //hint needed sooner
    systemInfo.initPublic(visit);
    // Only the QR bootstrap flag is set here; all other device flags wait for devices.init in
    // setupForLogin.
    devices.initPublic(settings.getShowQrCodeBootstrapScreen());
    PssUserOrGroup pssUser = visit.getActualPssUser();
    loggedIn = pssUser != null;
    // Help shows only when the brand includes web help and the caller's showWebHelp is also true;
    // either being false hides it.
    showHelp = Brand.getIncludeWebHelp() && showWebHelp;
    this.availableHelpLocales = availableHelpLocales;
    this.localeList = localeList;

    csrfToken = visit.getCsrfToken();
    // The visit's stored redirect path is cleared as it is read, so only the first state built
    // after it was stored carries the path.
    anonymousAccessRedirectPath = visit.getAndClearAnonymousAccessRedirectPath();
    // A known user gets a name object built from the user record; without one, a USER-type name
    // object is built from the audit entry's user name, with the remaining arguments null or
    // false.
    if (pssUser != null) {
      user = new UserNameAdto(pssUser);
    } else {
      user = new UserNameAdto(null, PssUserOrGroup.PssUserType.USER, visit.getAuditEntryUser().getUserName(), null, false);
    }

    ajaxTimeout = webServerAjaxTimeout;
    // The long-poll timeout is the plain timeout plus a fixed 60 s, so a poll that waits a full
    // minute still finishes inside it; for example an ajax timeout of 30000 ms gives 90000 ms.
    ajaxLongPollTimeout = 60000L + ajaxTimeout;
    developmentMode = isDevelopmentMode;
    productionMode = isProductionMode;

    // Capped at 300000 ms (five minutes): a configured 1800000 ms becomes 300000, while 120000 ms
    // passes through unchanged.
    sessionExpiryTime = Math.min(settings.getSessionTimeoutMs(), 300000L); //don't show absurdly long values
    sessionLocale = visit.getLocale();
    serverLocale = settings.getServerLocale();
    // For a special locale name the incident noun is not copied and the field stays null.
    if (!SpecialResourceBundleUtil.isSpecialLocaleName(sessionLocale)) {
      this.incidentNoun = incidentNoun;
    }
    // Devices may be sources when asset import is licensed or when devices are not licensed; it is
    // false only when devices are licensed and asset import is not.
    devicesMayBeSources = PssOptionalFeature.hasAssetImport() || !PssOptionalFeature.hasDevices();

    this.defaultPlayQuality = defaultPlayQuality;
    // Runs last, after the user and locale fields above, and fills the special login mode section
    // from the visit's bitmask, the settings and the vault device id.
    specialLoginMode.init(visit, settings, ccVaultDeviceId);
  }

  /**
   * Enables the feed only; every other field keeps whatever setupPublic or the defaults left in
   * it.
   */
  public void setupAnon() {
    allowFeed = true;
  }

  /**
   * Fills the logged-in parts of the state from the visit's permissions, licensed features and the
   * settings. The order of section calls matters: videos and incidents are initialised before
   * dashboard.init, which copies their canListMine and scheduled-deletion flags, and
   * deviceGroupsControllers.init runs before its canSee and canManage are overwritten.
   * productionMode must already have been set by setupPublic, or devices.init receives false.
   */
  public void setupForLogin(PssUserStats pssUserStats, PssVisit visit, String schemaFingerprint, boolean isGridCore, SettingsController settingsController, VdsSettings vdsSettings, boolean liveStatsEnabled, int bulkFetchLimit, boolean showOldImportWarning, Map<String, String> playerKeyBinds, Set<String> playerKeyBindsAlwaysPropagate, PlatformInfo platformInfo, boolean isUsingExternalDatabase, Settings.VideoDisplayMode dashboardVideoDisplayMode, Settings.VideoDisplayMode searchVideoDisplayMode, VideoFileSortOrder searchVideoOrderByMode, TwoFactorAuthenticationType twoFactorAuthenticationType, boolean canSeeHealthCheckButton, boolean playWholeRecordingFromVideoList, boolean useWebSocketFeeds, boolean canSeeVideoOriginFilter, boolean canIntegrateUserImportTool, boolean isArcGisAuthEnabled, TwoFactorAuthenticationType loginByEmailType, int vmCertificateDefaultExpiryDays, CustomFieldSet mediaFields, String wgDefaultLocale, boolean isCCVaultEnabled, boolean isCalipsaConfigured, boolean hasTrackingClipExportProfile, boolean canImportRemoteCertificate, boolean dockPreviewShowFeedStrategy, boolean vmaSecurityModeEnabled, boolean canSeeSaml, boolean deviceProfilesReplicatedFromCvm) {
    PssUserOrGroup pssUser = visit.getActualPssUser();
    allowFeed = true;
    cvmPassthroughAuth = visit.isCvmPassthroughAuth();
    boolean isCentralManager = settingsController.isCentralManager();

    // The watermark settings may be null; playback watermarking then counts as disabled, which
    // later gates canSuppressWatermarkInRedactor in the videos section.
    boolean playbackWatermarkEnabled = settingsController.getWatermarkSettings() != null && settingsController.getWatermarkSettings().enabled;

    // With no user stats the previous login date is null.
    previousLoginDate = pssUserStats != null ? pssUserStats.getPreviousLoginDate() : null;
    // Password change is offered only to a known user whose audit entry records a password login.
    canChangePassword = pssUser != null && visit.getAuditEntryUser().getLoggedOnWithPassword();
    // Besides the version and platform fields, this call assigns isUsingExternalDatabase again,
    // with the value passed to this method.
    systemInfo.init(visit, schemaFingerprint, vdsSettings, isCentralManager, isUsingExternalDatabase, isGridCore);
    // Each call to settingsController.get() fetches the settings model again; here and in the next
    // lines its init settings are handed to the videos, incidents and asset imports sections.
    videos.init(visit, settingsController, isCentralManager, bulkFetchLimit, showOldImportWarning, playWholeRecordingFromVideoList, canSeeVideoOriginFilter, playbackWatermarkEnabled, mediaFields, searchVideoDisplayMode, searchVideoOrderByMode, settingsController.get().getInitSettings());
    incidents.init(visit, settingsController.getVdsConnectToServer(), isCentralManager, settingsController.getGroupIncidentClipsByRecording(), isCalipsaConfigured, hasTrackingClipExportProfile, settingsController.get().getInitSettings(), settingsController);
    exports.init(visit);
    assetImports.init(visit, settingsController.get().getInitSettings());
    reports.init(visit, settingsController);
    auditLogs.init(visit);
    // At this point settings still names the StateSettingsAdto field; the local of the same name
    // declared below shadows it for the rest of the method.
    settings.init(visit, settingsController, liveStatsEnabled, platformInfo != null, isCentralManager, twoFactorAuthenticationType, canSeeHealthCheckButton, canIntegrateUserImportTool, loginByEmailType, vmCertificateDefaultExpiryDays, isCCVaultEnabled, canImportRemoteCertificate, vmaSecurityModeEnabled, canSeeSaml, deviceProfilesReplicatedFromCvm);
    // Must follow videos.init and incidents.init, because the dashboard copies canListMine from
    // both and canSeeScheduledDeleted from videos; called earlier it would copy false.
    dashboard.init(visit, videos, incidents, dashboardVideoDisplayMode, isGridCore);
    // productionMode here is the field set by setupPublic, not a parameter of this method.
    devices.init(visit, isCentralManager, productionMode, settingsController);
    dockControllers.init(visit, dockPreviewShowFeedStrategy);
    deviceGroupsControllers.init(visit, dockPreviewShowFeedStrategy);
    // From here on settings means the settings model, not the StateSettingsAdto field.
    Settings settings = settingsController.get();
    enableDeviceGroups = settings.getEnableDeviceGroups();
    // Overwrites what deviceGroupsControllers.init set from dock controller permissions, so it
    // must stay after that call; with device groups disabled both become false whatever the
    // permissions.
    deviceGroupsControllers.canSee =  settings.getEnableDeviceGroups() && visit.hasPermission(PssPermission.DEVICE_GROUPS_VIEW);
    deviceGroupsControllers.canManage =  settings.getEnableDeviceGroups() && visit.hasPermission(PssPermission.DEVICE_GROUPS_EDIT);

    this.playerKeyBinds = playerKeyBinds;
    this.playerKeyBindsAlwaysPropagate = playerKeyBindsAlwaysPropagate;
    autoLogin = visit.getAutoLogin();

    // The map fields are copied straight from the stored map settings; the model is read once
    // here.
    MapSettings m = settings.getMapSettings();
    useMaps = m.useMaps;
    mapProvider = m.mapProvider;
    mapLookupProvider = m.mapLookupProvider;
    googleMapsAPIKey = m.mapsApiKey;
    nominatimServerUrl = m.nominatimServerUrl;
    nominatimApiKey = m.nominatimApiKey;
    // Only the GEOPORTAIL provider takes its own tile server URL; any other provider, including
    // those with separate key or URL fields, gets the OSM tile server URL.
    tileServerUrl = m.mapProvider == MapSettings.MapProvider.GEOPORTAIL ? m.geoportailTileServerUrl : m.osmTileServerUrl;
    arcGisTileServerUrl = m.arcGisTileServerUrl;
    arcGisAuthEnabled = isArcGisAuthEnabled;
    mapDefaultLocation = m.mapDefaultLocation;
    distanceUnits = m.distanceUnits;

    // The TVM section receives its event age, panel and wall flags as plain values; it only
    // computes its two permission flags itself.
    tvm.init(visit, settings.getInitSettings().getTvmEventMaxAgeSeconds(), settings.getShowTvmEventsPanel(), settings.getInitSettings().getShowTvmPreviewPanel(), settings.getInitSettings().getTvmListShowLiveView(), settings.getTvmGlobalWallEnabled(), settings.getTvmUserWallEnabled());
    compliance.init(visit, settings.getRecordingReviewCycleConfig());

    // Clears the defaults of true only when the visit holds the print or copy permission.
    disablePrint = !visit.hasPermission(PssPermission.WEB_UI_PRINT);
    disableCopyPaste = !visit.hasPermission(PssPermission.WEB_UI_COPY);
    scheduledReportTime = settingsController.getScheduledReportTime();

    // The account Wi-Fi and self-provision flags need both a known user and the permission, so a
    // visit without a user gets false even with the permission.
    canViewUserWifiNetworks = pssUser != null && visit.hasPermission(PssPermission.ACCOUNT_WIFI_NETWORKS_VIEW);
    canEditUserWifiNetworks = pssUser != null && visit.hasPermission(PssPermission.ACCOUNT_WIFI_NETWORKS_EDIT);
    canProvisionMobileAppToSelf = pssUser != null && visit.hasPermission(PssPermission.MOBILE_APP_PROVISION_SELF);
    // Holding either the supervised or the all provision permission is enough.
    canProvisionMobileApp = pssUser != null && (visit.hasPermission(PssPermission.MOBILE_APP_PROVISION_SUPERVISED) || visit.hasPermission(PssPermission.MOBILE_APP_PROVISION_ALL));
    // Reads canProvisionMobileApp, so it must stay after that assignment.
    canProvisionCompanionApp = PssOptionalFeature.hasCompanionApp() && canProvisionMobileApp;
    canDownloadLogs = visit.hasPermission(PssPermission.DOWNLOAD_SYSTEM_LOG);
    canDownloadAuditPdfLogs = visit.hasPermission(PssPermission.DOWNLOAD_PDF_LOG);
    // Reads canDownloadLogs, so it must stay after it; worker logs are offered only on a grid
    // core.
    canDownloadAllWorkerLogs = canDownloadLogs && isGridCore;
    canProvisionVehicle = visit.hasPermission(PssPermission.VEHICLE_EDIT);
    canSeeVehicle = visit.hasPermission(PssPermission.VEHICLE_VIEW);
    // The analytics flags below are assigned only inside the following if; when the feature is not
    // licensed or not enabled they keep false and the enrolment state stays null.
    PendoAnalyticsSettings pendoAnalyticsSettings = settingsController.get().getPendoAnalyticsSettings();
    if(PssOptionalFeature.hasPendoAnalytics() && pendoAnalyticsSettings.enabled) {
      canUsePendoAnalytics = true;
      // Seeing the enrolment state needs both the user agreement requirement and the see option,
      // and editing further needs the edit option, so edit can never be true while see is false.
      canSeeAnalyticsUserEnrolmentState = pendoAnalyticsSettings.userAgreementRequired && pendoAnalyticsSettings.userCanSeeAnalyticsEnrolmentState;
      canEditAnalyticsUserEnrolmentState = canSeeAnalyticsUserEnrolmentState && pendoAnalyticsSettings.userCanEditAnalyticsEnrolmentState;
      // Without a known user the enrolment state is null even inside this block.
      analyticsEnrolmentState = pssUser != null ? pssUser.getAnalyticsEnrolmentState() : null;
      canSeeSearchByAnalyticsTrackingId = visit.hasPermission(PssPermission.USER_SEARCH_ANALYTICS_TRACKING_ID);
    }

    this.useWebSocketFeeds = useWebSocketFeeds;

    PssLoggedInUser liUser = visit.getLoggedInUser();
    // Without a logged-in user record both elevation fields stay null, while privilegeTimeout
    // below is always read from the visit.
    if (liUser != null) {
      // Each role needing elevation becomes a summary object, in the order the user record returns
      // them.
      elevatedPrivilegeRoles = liUser.getRolesRequiringElevation().stream().map(PssRoleSummaryAdto::new).collect(Collectors.toList());
      elevatedPrivilegeRole = liUser.getElevatedRole() == null ? null : new PssRoleSummaryAdto(liUser.getElevatedRole());
    }
    privilegeTimeout = visit.getElevationTimeout();
    loginType = visit.getLoginType();
    canChangeDisplayName = pssUser != null && visit.hasPermission(PssPermission.USER_CHANGE_DISPLAY_NAME);
    this.wgDefaultLocale = wgDefaultLocale;

    // A null security config means verification status is not shown.
    canSeeVerificationStatus = settingsController.getVmaSecurityConfig() != null && settingsController.getVmaSecurityConfig().isShowVerificationStatus();
    isPss4WirelessDockingEnabled = settingsController.get().getInitSettings().isPss4WirelessDockingEnabled();

    canEditRoutineRecording = PssOptionalFeature.hasRoutineRecording();
    canSeeM500EHiddenFeatures = settings.getInitSettings().canSeeM500EHiddenFeatures();
  }

  /**
   * The buttons of a recording appliance's live screen (IVR): each by its identifier, with its
   * label and whether it is active now. A client triggers a button by sending one back.
   */
  public static class IvrButtonsAdto {
    public List<IvrButtonAdto> buttons;

    public static class IvrButtonAdto {
      public String identifier;
      public String label;
      public boolean active;
    }
  }

  /**
   * Holds the TVM flags: two come from visit permissions, the rest are copied from the values
   * setupForLogin reads out of the settings.
   */
  public static class StateTvmAdto {
    public boolean canView;
    public boolean canViewWall;
    public int maxEventAgeSeconds;
    public boolean showEventsPanel;
    public boolean showPreviewPanel;
    public boolean listShowLiveView;
    public boolean globalWallEnabled;
    public boolean userWallEnabled;

    public void init(PssVisit visit, int maxEventAgeSeconds, boolean showEventsPanel, boolean showPreviewPanel, boolean listShowLiveView, boolean globalWallEnabled, boolean userWallEnabled) {
      canView = visit.hasPermission(PssPermission.TVM_MODE);
      canViewWall = visit.hasPermission(PssPermission.TVM_WALL_VIEW);
      this.maxEventAgeSeconds = maxEventAgeSeconds;
      this.showEventsPanel = showEventsPanel;
      this.showPreviewPanel = showPreviewPanel;
      this.listShowLiveView = listShowLiveView;
      this.globalWallEnabled = globalWallEnabled;
      this.userWallEnabled = userWallEnabled;
    }
  }

  /**
   * Holds the compliance flags, with canView derived from the other three.
   */
  public static class StateComplianceAdto {
    public boolean canView;
    public boolean canPerformRandomReview;
    public boolean canAdminCompliance;
    public boolean randomRecordingReviewEnabled;

    public void init(PssVisit visit, RecordingReviewCycleConfig recordingReviewCycleConfig) {
      canPerformRandomReview = visit.hasPermission(PssPermission.RANDOM_REVIEW);
      canAdminCompliance = visit.hasPermission(PssPermission.COMPLIANCE_ADMIN);
      // A null review cycle config counts as disabled.
      randomRecordingReviewEnabled = recordingReviewCycleConfig != null && recordingReviewCycleConfig.isEnabled;
      // Since && binds tighter than ||, this reads canAdminCompliance || (canPerformRandomReview
      // && randomRecordingReviewEnabled): a compliance admin always sees the view, while a
      // reviewer without admin rights sees it only when random review is enabled; for example
      // reviewer true, admin false and review disabled gives false.
      canView = canAdminCompliance || canPerformRandomReview && randomRecordingReviewEnabled;
    }
  }

  /**
   * Holds product, version, database and platform facts; appName is read from the brand when the
   * object is created, and the version strings start empty until init fills them.
   */
  public static class StateSystemInfoAdto {
    public String appName = Brand.getProductName();
    public String appVersion = "";
    public String boundaryServiceVersion = "";
    public String frontendVersion = "";
    public String databaseFingerprint = "";
    public String copyrightNotice;

    public String locale;
    public List<PssOptionalFeature> licensedFeatures = new ArrayList<>();

    public boolean isConnectToServer;
    public boolean isCentralVideoManager;
    public boolean isUsingExternalDatabase;
    public boolean sqlServer;
    public boolean externalPostgresServer;
    public boolean isArch64;
    public String osName;
    public long maxMemory;
    public String serverDateTime;
    public boolean isGridCore;
    public boolean isSandboxingEnabled;

    public void initPublic(PssVisit visit) {
      if (visit.getLocale() == null) {
        locale = "UNSET";
      } else {
        // Builds the visit's locale followed by the display language of the client bundle's
        // locale, rendered in the JVM's default display locale; for example "fr" with a French
        // bundle on an English JVM gives "fr (French)".
        locale = visit.getLocale() + " (" + visit.getClientBundle().getLocale().getDisplayLanguage() + ")";
      }
      sqlServer = DatabaseType.get() == DatabaseType.SQLSERVER;
      // Depends on isUsingExternalDatabase having been set beforehand, which setupPublic does just
      // before calling this method.
      externalPostgresServer = isUsingExternalDatabase && DatabaseType.get() == DatabaseType.POSTGRES;
      copyrightNotice = Version.getCopyrightNotice(visit.getClientBundle());
    }

    /**
     * Fills the facts shown to a logged-in visit: component versions, schema fingerprint, licensed
     * features, sandboxing, server role and platform values.
     */
    public void init(PssVisit visit, String schemaFingerprint, VdsSettings vdsSettings, boolean isCentralManager, boolean isUsingExternalDatabase, boolean isGridCore) {
      // The full version description is given only to a non-null visit allowed logged-in access;
      // otherwise appVersion becomes null, replacing its initial empty string.
      appVersion = (visit != null && visit.allowLoggedInAccess()) ? Version.desc(null) : null;
      boundaryServiceVersion = Version.getComponentVersionDescription(VmexComponent.BOUNDARY_SERVICE);
      frontendVersion = Version.getComponentVersionDescription(VmexComponent.FRONTEND);
      databaseFingerprint = schemaFingerprint;
      // Appends to the list created with the object, so a single call per instance gives one entry
      // per enabled feature.
      licensedFeatures.addAll(PssOptionalFeature.getEnabledFeaturesList());
      isSandboxingEnabled = Sandbox.isSandboxingEnabled();
      // vdsSettings must not be null here, as it is dereferenced without a check.
      isConnectToServer = vdsSettings.vdsConnectToServer();
      isCentralVideoManager = isCentralManager;
      this.isUsingExternalDatabase = isUsingExternalDatabase;
      isArch64 = OsUtil.IS_ARCH_64;
      osName = OsUtil.OS_NAME;
      maxMemory = OsUtil.MAXIMUM_MEMORY_MB;
      // The current server time is formatted as date, time with seconds, a numeric zone offset and
      // then the short zone name, using the JVM's default time zone and locale.
      serverDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ zz").format(DateUtil.getNow());
      this.isGridCore = isGridCore;
    }
  }

  /**
   * Holds the mandatory steps a login must pass through. The flags are boxed Booleans that stay
   * null unless a step applies, so only steps in force carry a value; only
   * mandatoryUserAnalyticsAgreement can be set to false.
   */
  public static class StateSpecialLoginModeAdto {
    public Boolean mandatoryTFASetup;
    public Boolean mandatoryInitialSetup;
    public Boolean mandatoryCCVaultPairing;
    public Boolean mandatoryMustUseLocalAddress;
    public Boolean anotherServerRunning;
    public String localAddressUrl;
    public String ccVaultDeviceId;
    public Boolean mandatoryElevation;
    public Boolean mandatoryAdminAnalyticsAgreement;
    public Boolean mandatoryUserAnalyticsAgreement;

    /**
     * Maps the visit's bitmask onto the flags: bit 1 sets mandatoryTFASetup, 2
     * mandatoryInitialSetup, 4 mandatoryMustUseLocalAddress, 8 mandatoryCCVaultPairing, 0x10
     * mandatoryElevation and 0x20 anotherServerRunning; several bits can be set at once. For
     * example a mask of 0x0A sets mandatoryInitialSetup and mandatoryCCVaultPairing and copies the
     * vault device id. The two analytics agreement flags are worked out separately from the
     * settings.
     */
    public void init(PssVisit visit, SettingsController settings, String ccVaultDeviceId) {
      // each bit of the visit's special login mode enables one mandatory step
      int specialLoginModeBitmask = visit.getSpecialLoginMode();
      if ((specialLoginModeBitmask & 1) != 0) {
        mandatoryTFASetup = true;
      }
      if ((specialLoginModeBitmask & 2) != 0) {
        mandatoryInitialSetup = true;
      }
      if ((specialLoginModeBitmask & 8) != 0) {
        mandatoryCCVaultPairing = true;
        // The vault device id is carried only when pairing is mandatory; otherwise it stays null.
        this.ccVaultDeviceId = ccVaultDeviceId;
      }
      if ((specialLoginModeBitmask & 4) !=0) {
        WebServerConfig webServerConfig = settings.get().getWebServerConfig();
        ListenAddressConfig listenAddressConfig = webServerConfig.getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.WEB);
        mandatoryMustUseLocalAddress = true;
        localAddressUrl = "http://localhost:" + listenAddressConfig.port;
      }
      if ((specialLoginModeBitmask & 0x10) != 0) {
        mandatoryElevation = true;
      }
      if ((specialLoginModeBitmask & 0x20) != 0) {
        anotherServerRunning = true;
      }
      // The analytics agreement checks run only when analytics is enabled and the visit has a
      // user; otherwise both agreement flags stay null.
      if(settings.get().getPendoAnalyticsSettings().enabled && visit.hasPssUser()) {
        AnalyticsEnrolmentState siteEnrolmentState = settings.get().getPendoAnalyticsSiteEnrolmentState();
        // The admin must accept only when an admin agreement is required, the site enrolment is
        // still NotSpecified, and the visit is an admin holding the accept-agreement permission;
        // all four must hold.
        if (settings.get().getPendoAnalyticsSettings().adminAgreementRequired && siteEnrolmentState == AnalyticsEnrolmentState.NotSpecified &&
          visit.isAdmin() && visit.hasPermission(PssPermission.PENDO_ANALYTICS_ACCEPT_AGREEMENT)) {
          mandatoryAdminAnalyticsAgreement = true;
        }

        // The user step is considered only when a user agreement is required and this user's own
        // enrolment is still NotSpecified.
        if (settings.get().getPendoAnalyticsSettings().userAgreementRequired &&
          visit.getActualPssUser().getAnalyticsEnrolmentState() == AnalyticsEnrolmentState.NotSpecified) {
          // Without an admin agreement requirement the user must always agree; with one, the user
          // is asked only once the site enrolment state allows gathering data, and otherwise the
          // flag is set to false rather than left null.
          mandatoryUserAnalyticsAgreement = !settings.get().getPendoAnalyticsSettings().adminAgreementRequired || siteEnrolmentState.canGatherData();
        }
      }
    }
  }

  /**
   * Holds the dashboard flags; three of them are copies of flags already computed in the videos
   * and incidents sections.
   */
  public static class StateDashboardAdto {
    public boolean canSeeHome;
    public boolean canSeeOwnedDevices;
    public boolean canSeeSupervisedDevices;
    public boolean canSeeVideos;
    public boolean canSeeIncidents;
    public boolean canSeePlatformStatus;
    public boolean allowChangeLanguage;
    public Settings.VideoDisplayMode dashboardVideoDisplayMode;
    public boolean checkForLicenceExpiry;
    public boolean canSeeScheduledDeletedVideos;

    /**
     * Reads flags from the videos and incidents sections passed in, so those must already be
     * initialised; called before them it copies false.
     */
    public void init(PssVisit visit, StateVideosAdto videos, StateIncidentsAdto incidents, Settings.VideoDisplayMode videoDisplayMode, boolean isGridCore) {
      canSeeHome = visit.allowLoggedInAccess();
      // Own devices need a user and supervised devices need supervisees, in addition to the
      // matching permission.
      canSeeOwnedDevices = visit.hasPermission(PssPermission.RECORDER_VIEW_ON_DASHBOARD_OWN) && visit.hasPssUser();
      canSeeSupervisedDevices = visit.hasPermission(PssPermission.RECORDER_VIEW_ON_DASHBOARD_SUPERVISED) && visit.hasSupervisees();
      canSeeVideos = videos.canListMine;
      canSeeIncidents = incidents.canListMine;
      // Platform status needs the operating system to support it and reuses the system log
      // download permission.
      canSeePlatformStatus = OsUtil.isPlatformStatusAvailable() && visit.hasPermission(PssPermission.DOWNLOAD_SYSTEM_LOG);
      allowChangeLanguage = visit.hasPermission(PssPermission.LANGUAGE_SELECT);
      dashboardVideoDisplayMode = videoDisplayMode;
      checkForLicenceExpiry = visit.hasPermission(PssPermission.LICENCES_VIEW);
      canSeeScheduledDeletedVideos = videos.canSeeScheduledDeleted;
    }
  }

  /**
   * Holds the video list, search, view, filter and saved-search flags plus the allowed action
   * string for the media pages.
   */
  public static class StateVideosAdto {
    public boolean canListMine;
    public boolean canListShared;
    public boolean canListSupervised;
    public boolean canSearch;
    public boolean canSeeDeleted;
    public boolean canBulkEdit;
    public boolean canBulkCreateIncident;
    public boolean canDoLargeFetch;
    public boolean canSearchByLocation;
    public boolean canSearchByOnlySharedVideos;
    public boolean canSearchWithAdvancedFilter;
    public boolean canSearchByTranscript;
    public boolean canSearchWithIncidents;
    public boolean canSearchByScheduledDeletionDate;
    public boolean canSearchByBookmarked;
    public String allowedActions = "";
    public int bulkFetchLimit;
    public boolean showOldImportWarning;
    public boolean canControlQuality;
    public boolean canTakeScreenshot;
    public boolean canImport;
    public boolean canSeeOriginFilter;
    public boolean canSeeScheduledDeleted;
    public boolean canSeeShared;
    public boolean canSeeOwned;
    public boolean canSeeOwnerFilter;
    public boolean canSeeOperatorFilter;
    public boolean canSeeMediaDurationFilter;
    public boolean canSeeDatesFilter;
    public boolean canSeeVideoId;
    public boolean canSeeRecordingId;
    public boolean canSeeOrigin;
    public boolean canListRestricted;
    public boolean canSuppressWatermarkInRedactor;
    public boolean canSeeLargeView;
    public boolean canSeeGalleryView;
    public boolean canSeeListView;
    public boolean canSeeMapView;
    public boolean canSeeAssistedTranscription;
    public boolean canListRoutine;
    public boolean playWholeRecording;
    public Settings.VideoDisplayMode searchVideoDisplayMode;
    public VideoFileSortOrder searchVideoOrderByMode;
    public boolean canUseSavedSearch;
    public boolean canCreateSavedSearch;
    public boolean canEditSavedSearch;
    public boolean canDeleteSavedSearch;
    public boolean loadSaveSearch;

    public void init(PssVisit visit, SettingsController settingsController, boolean centralManager, int bulkFetchLimit, boolean showOldImportWarning, boolean playWholeRecordingFromVideoList, boolean canSeeVideoOriginFilter, boolean playbackWatermarkEnabled, CustomFieldSet mediaFields, Settings.VideoDisplayMode videoDisplayMode, VideoFileSortOrder videoOrderByMode, InitSettings initSettings) {
      // The set of all possible video actions for this visit is built once and reused for the
      // action string, the bulk incident check and every custom field visibility check below.
      VideoFileAllowedActions allActions = VideoFileAllowedActions.getAllPossible(visit);

      canSeeLargeView = visit.hasPermission(PssPermission.VIDEO_LARGE_VIEW);
      canSeeGalleryView = visit.hasPermission(PssPermission.VIDEO_GALLERY_VIEW);
      canSeeListView = visit.hasPermission(PssPermission.VIDEO_LIST_VIEW);
      canSeeMapView = settingsController.getPreviewFeaturesSettings().enableMediaSearchOnMap && settingsController.hasMapSupport() && visit.hasPermission(PssPermission.VIDEO_MAP_VIEW);
      // True when at least one of the four views is allowed; the search and list flags below all
      // require it.
      boolean hasDisplayPermission = canSeeLargeView || canSeeGalleryView || canSeeListView || canSeeMapView;

      canSeeAssistedTranscription = settingsController.getPreviewFeaturesSettings().enableAssistedTranscriptionSettings && PssOptionalFeature.hasAiTranscription() &&
          visit.hasPermission(PssPermission.ASSISTED_TRANSCRIPTION_SETTINGS_VIEW);

      // Without any display permission these four flags are false even when the visit holds the
      // search or list permission itself; for example VIDEO_SEARCH with no view permission gives
      // canSearch false.
      canSearch = visit.hasPermission(PssPermission.VIDEO_SEARCH) && hasDisplayPermission;
      canListMine = visit.hasPermission(PssPermission.VIDEO_LIST_OWNED) && visit.hasPssUser() && hasDisplayPermission;
      canListShared = visit.hasPermission(PssPermission.VIDEO_LIST_SHARED) && visit.hasPssUser() && hasDisplayPermission;
      canListSupervised = visit.hasPermission(PssPermission.VIDEO_LIST_SUPERVISED) && visit.hasSupervisees() && hasDisplayPermission;

      canSeeDeleted = VideoFileAllowedActions.canSeeDeleted(visit);
      canBulkEdit = visit.hasPermission(PssPermission.VIDEO_BULK_EDIT);
      // Bulk incident creation needs bulk edit, both incident permissions and the
      // add-to-new-incident action, so removing any one of the four disables it.
      canBulkCreateIncident = canBulkEdit && visit.hasPermission(PssPermission.INCIDENT_CREATE_FROM_BULK)
          && visit.hasPermission(PssPermission.INCIDENT_USE_VIDEO_AS_EVIDENCE) && allActions.canAddToNewIncident();
      canDoLargeFetch = visit.hasPermission(PssPermission.VIDEO_FETCH_LARGE_UPLOAD);
      canSearchByLocation = visit.hasPermission(PssPermission.VIDEO_SEARCH_LOCATION);
      canSearchByOnlySharedVideos = visit.hasPermission(PssPermission.VIDEO_SEARCH_SHARED_ONLY);
      canSearchWithAdvancedFilter = visit.hasPermission(PssPermission.VIDEO_SEARCH_ADVANCED_FILTER);
      canSearchByTranscript = PssOptionalFeature.hasAiTranscription() && visit.hasPermission(PssPermission.VIDEO_SEARCH_ASSISTED_TRANSCRIPTION);
      canSearchWithIncidents = PssOptionalFeature.hasIncidents();
      canSearchByScheduledDeletionDate = visit.hasPermission(PssPermission.VIDEO_SEARCH_SCHEDULED_DELETION_DATE);
      canSearchByBookmarked = visit.hasPermission(PssPermission.VIDEO_SEARCH_BOOKMARKED);
      canControlQuality = visit.hasPermission(PssPermission.VIDEO_CONTROL_QUALITY);
      canTakeScreenshot = visit.hasPermission(PssPermission.VIDEO_TAKE_SCREENSHOT);
      // Plain video import is offered only when asset import is not licensed; when it is licensed,
      // importing goes through the asset imports section instead, whose canImport needs that
      // feature.
      canImport = !PssOptionalFeature.hasAssetImport() && visit.hasPermission(PssPermission.VIDEO_IMPORT);
      canSeeScheduledDeleted = visit.hasPermission(PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DASHBOARD);

      playWholeRecording = playWholeRecordingFromVideoList;
      // The base action string is taken before the central manager check, which may shorten it.
      allowedActions = allActions.asString();
      this.bulkFetchLimit = bulkFetchLimit;
      this.showOldImportWarning = showOldImportWarning;

      // the "f" action is only offered on a central manager
      if (!centralManager) {
        // String.replace removes every occurrence of the character, not just the first, so any "f"
        // in the string is dropped when this server is not a central manager.
        allowedActions = allowedActions.replace("f", "");
      }

      // Each of these visibility checks looks up the single media field of the given type and asks
      // the action set whether it is visible; canSeeOrigin and the filter flags follow that
      // answer.
      canSeeOrigin = allActions.isVisibleCustomField(mediaFields.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_ORIGIN));
      // Reads canSeeOrigin, so it must stay after that assignment; the filter needs both the
      // caller's flag and a visible origin field.
      canSeeOriginFilter = canSeeVideoOriginFilter && canSeeOrigin;
      canSeeShared = visit.hasPermission(PssPermission.VIDEO_ACCESS_SHARED);
      canSeeOwned = visit.hasPermission(PssPermission.VIDEO_ACCESS_OWNED);
      canListRestricted = visit.hasPermission(PssPermission.VIDEO_LIST_RESTRICTED);
      canListRoutine = visit.hasPermission(PssPermission.VIDEO_LIST_ROUTINE);
      canSeeOwnerFilter = allActions.isVisibleCustomField(mediaFields.findSingletonField(CustomField.CustomFieldFieldType.OWNER));
      canSeeOperatorFilter = allActions.isVisibleCustomField(mediaFields.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_OPERATOR));
      canSeeMediaDurationFilter = allActions.isVisibleCustomField(mediaFields.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_DURATION));
      canSeeDatesFilter = allActions.isVisibleCustomField(mediaFields.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_START_TIME));
      canSeeVideoId = allActions.isVisibleCustomField(mediaFields.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_VIDEO_ID));
      canSeeRecordingId = allActions.isVisibleCustomField(mediaFields.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_RECORDING_ID));
      // Suppressing the watermark is offered only while playback watermarking is enabled and the
      // visit may toggle it.
      canSuppressWatermarkInRedactor = playbackWatermarkEnabled && visit.hasPermission(PssPermission.REDACTOR_PLAYBACK_WATERMARK_TOGGLE);
      searchVideoDisplayMode = videoDisplayMode;
      searchVideoOrderByMode = videoOrderByMode;

      canUseSavedSearch =  visit.hasPermission(PssPermission.VIDEO_USE_SAVED_SEARCH);
      canCreateSavedSearch =  visit.hasPermission(PssPermission.VIDEO_CREATE_SAVED_SEARCH);
      canEditSavedSearch =  visit.hasPermission(PssPermission.VIDEO_EDIT_SAVED_SEARCH);
      canDeleteSavedSearch =  visit.hasPermission(PssPermission.VIDEO_DELETE_SAVED_SEARCH);

      // Whether a saved search loads is taken from the init settings, not from a permission.
      loadSaveSearch = initSettings.getVideoLoadSavedSearch();
    }
  }

  /**
   * Holds the incident list, search, evidence, saved-search and export flags plus the allowed
   * action strings for incidents and their clips.
   */
  public static class StateIncidentsAdto {
    public boolean canListMine;
    public boolean canListShared;
    public boolean canListSupervised;
    public boolean canSearch;
    public boolean canSeeDeleted;
    public String allowedActions = "";
    public String allowedClipActions = "";
    public boolean canCreate;
    public boolean canUseSingleVideoAsEvidence;
    public boolean canUseWholeRecordingAsEvidence;
    public boolean canUseSameOperatorFootageAsEvidence;
    public boolean canBulkEdit;
    public boolean canSeeOnlySharedIncidents;
    public boolean canSeeOnlyExternalLinks;
    public boolean canSearchWithAdvancedFilter;
    public boolean canSearchByTranscript;
    public boolean canUseSavedSearch;
    public boolean canCreateSavedSearch;
    public boolean canEditSavedSearch;
    public boolean canDeleteSavedSearch;
    public boolean showIncidentReports;
    public boolean groupClipsByRecording;
    public boolean canSeeShared;
    public boolean canSeeOwned;
    public boolean canSeeAssistedRedaction;
    public boolean canChangeExportPriority;
    public boolean canSeeTrackedClipExports;
    public boolean fastExport;
    public boolean canSeeAssistedTranscription;

    public void init(PssVisit visit, boolean vdsCentreExists, boolean isCvm, boolean groupIncidentClipsByRecording, boolean isCalipsaConfigured, boolean hasTrackingClipExportProfile, InitSettings initSettings, SettingsController settingsController) {
      // Fast export is a setting copied as is, independent of any permission.
      fastExport = initSettings.getIncidentFastExport();

      canSearch = visit.hasPermission(PssPermission.INCIDENT_SEARCH);
      // Listing own or shared incidents needs a user, and supervised listing needs supervisees,
      // besides the matching permission.
      canListMine = visit.hasPermission(PssPermission.INCIDENT_LIST_OWNED) && visit.hasPssUser();
      canListShared = visit.hasPermission(PssPermission.INCIDENT_LIST_SHARED) && visit.hasPssUser();
      canListSupervised = visit.hasPermission(PssPermission.INCIDENT_LIST_SUPERVISED) && visit.hasSupervisees();
      canSeeDeleted = IncidentAllowedActions.canSeeDeleted(visit);
      IncidentAllowedActions incidentAllowedActions = IncidentAllowedActions.getAllPossible(visit);
      // The action string depends on whether a central server connection exists and on the central
      // manager role, both passed into asString with a leading false.
      allowedActions = incidentAllowedActions.asString(false, vdsCentreExists, isCvm);
      allowedClipActions = incidentAllowedActions.getAllPossibleClipString();
      canCreate = visit.hasPermission(PssPermission.INCIDENT_CREATE_EMPTY);
      canUseSingleVideoAsEvidence = visit.hasPermission(PssPermission.INCIDENT_USE_VIDEO_AS_EVIDENCE);
      canUseWholeRecordingAsEvidence = visit.hasPermission(PssPermission.INCIDENT_USE_RECORDING_AS_EVIDENCE);
      canUseSameOperatorFootageAsEvidence = visit.hasPermission(PssPermission.INCIDENT_USE_SAME_OPERATOR_FOOTAGE_AS_EVIDENCE);
      canBulkEdit = visit.hasPermission(PssPermission.INCIDENT_BULK_EDIT);
      canSeeOnlySharedIncidents = visit.hasPermission(PssPermission.INCIDENT_SEARCH_ONLY_SHARED);
      canSeeOnlyExternalLinks = visit.hasPermission(PssPermission.INCIDENT_SEARCH_ONLY_EXTERNAL_LINK);
      canSearchWithAdvancedFilter = visit.hasPermission(PssPermission.INCIDENT_SEARCH_ADVANCED_FILTER);
      canSearchByTranscript = PssOptionalFeature.hasAiTranscription() && visit.hasPermission(PssPermission.INCIDENT_SEARCH_ASSISTED_TRANSCRIPTION);

      canUseSavedSearch = visit.hasPermission(PssPermission.INCIDENT_USE_SAVED_SEARCH);
      canCreateSavedSearch = visit.hasPermission(PssPermission.INCIDENT_CREATE_SAVED_SEARCH);
      canEditSavedSearch = visit.hasPermission(PssPermission.INCIDENT_EDIT_SAVED_SEARCH);
      canDeleteSavedSearch = visit.hasPermission(PssPermission.INCIDENT_DELETE_SAVED_SEARCH);

      showIncidentReports = PssOptionalFeature.hasIncidents();
      groupClipsByRecording = groupIncidentClipsByRecording;
      canSeeShared = visit.hasPermission(PssPermission.INCIDENT_ACCESS_SHARED);
      canSeeOwned = visit.hasPermission(PssPermission.INCIDENT_ACCESS_OWNED);
      // Assisted redaction needs the redaction service configured and at least one of the new,
      // existing or cloned redaction permissions.
      canSeeAssistedRedaction = isCalipsaConfigured && (visit.hasPermission(PssPermission.INCIDENTCLIP_AI_REDACT_NEW) || visit.hasPermission(PssPermission.INCIDENTCLIP_AI_REDACT_EXISTING) || visit.hasPermission(PssPermission.INCIDENTCLIP_AI_REDACT_CLONED));
      canChangeExportPriority = visit.hasPermission(PssPermission.INCIDENT_CHANGE_EXPORT_PRIORITY);
      canSeeTrackedClipExports = hasTrackingClipExportProfile;
      // Matches the videos section's rule: the preview setting, the licensed feature and the view
      // permission are all required.
      canSeeAssistedTranscription = settingsController.getPreviewFeaturesSettings().enableAssistedTranscriptionSettings &&
        PssOptionalFeature.hasAiTranscription() && visit.hasPermission(PssPermission.ASSISTED_TRANSCRIPTION_SETTINGS_VIEW);
    }
  }

  /**
   * Holds the export list flags; the manage-all permission stands in for both the own and the
   * supervised permission.
   */
  public static class StateExportsAdto {
    public boolean canListMine;
    public boolean canListSupervised;
    public boolean canManageExports;
    public boolean canManageCceExports;

    public void init(PssVisit visit) {
      boolean canListAll = visit.hasPermission(PssPermission.EXPORT_MANAGE_ALL);
      // Both list flags need the incidents feature, and own listing also needs a user while
      // supervised listing needs supervisees; for example manage-all with no supervisees gives
      // canListMine true and canListSupervised false.
      canListMine = PssOptionalFeature.hasIncidents() && (canListAll || visit.hasPermission(PssPermission.EXPORT_MANAGE_OWN)) && visit.hasPssUser();
      canListSupervised = PssOptionalFeature.hasIncidents() && (canListAll || visit.hasPermission(PssPermission.EXPORT_MANAGE_SUPERVISED)) && visit.hasSupervisees();
      canManageExports = canListAll;
      canManageCceExports = visit.hasPermission(PssPermission.MANAGE_CCE_EXPORT_VIEW);
    }
  }

  /**
   * Has no init of its own; setupPublic and setupForLogin leave it as constructed, so every flag
   * stays false.
   */
  public static class StateCompAnalysesAdto {
    public boolean canView;
    public boolean canManageOwn;
    public boolean canManageSupervised;
    public boolean canManageAll;
  }

  /**
   * Holds the asset import flags and the chunked upload limits; every permission flag needs the
   * asset import feature.
   */
  public static class StateAssetImportsAdto {
    public boolean canView;
    public boolean canManageOwn;
    public boolean canManageSupervised;
    public boolean canManageAll;
    public boolean canImport;
    public boolean chunkUploadsEnabled;
    public int maxConcurrentChunkUploads;

    public void init(PssVisit visit, InitSettings initSettings) {
      boolean enabled = PssOptionalFeature.hasAssetImport();
      // Computed first because the supervised and own flags below treat manage-all as granting
      // them.
      canManageAll = enabled && visit.hasPermission(PssPermission.ASSET_IMPORT_MANAGE_ALL);
      canManageSupervised = enabled && (canManageAll || visit.hasPermission(PssPermission.ASSET_IMPORT_MANAGE_SUPERVISED)) && visit.hasSupervisees();
      canManageOwn = enabled && (canManageAll || visit.hasPermission(PssPermission.ASSET_IMPORT_MANAGE_OWN)) && visit.hasPssUser();
      // Derived last from the three manage flags; for example a visit with manage-all, a user and
      // no supervisees gets canManageAll, canManageOwn and canView true and canManageSupervised
      // false.
      canView = canManageOwn || canManageSupervised || canManageAll;
      canImport = enabled && visit.hasPermission(PssPermission.ASSET_IMPORT);
      // The chunk upload settings are copied whether or not the feature is licensed.
      chunkUploadsEnabled = initSettings.getAssetImportChunkUploadEnabled();
      maxConcurrentChunkUploads = initSettings.getAssetImportMaxConcurrentChunkUploads();
    }
  }

  /**
   * Holds report flags: four from permissions, and the two download formats from the settings
   * controller regardless of permission.
   */
  public static class StateReportsAdto {
    public boolean canView;
    public boolean canViewScheduled;
    public boolean canCreate;
    public boolean canCreateScheduled;
    public boolean canDownloadReportAsZip;
    public boolean canDownloadReportAsCsv;

    public void init(PssVisit visit, SettingsController settings) {
      canView = visit.hasPermission(PssPermission.REPORTS_VIEW);
      canCreate = visit.hasPermission(PssPermission.REPORTS_MANAGE);
      canViewScheduled = visit.hasPermission(PssPermission.SCHEDULED_REPORTS_VIEW);
      canCreateScheduled = visit.hasPermission(PssPermission.SCHEDULED_REPORTS_MANAGE);
      canDownloadReportAsZip = settings.canDownloadReportAsZip();
      canDownloadReportAsCsv = settings.canDownloadReportAsCsv();
    }
  }

  /**
   * Audit logs are listed only with the view-all permission; there is no narrower audit flag.
   */
  public static class StateAuditLogsAdto {
    public boolean canListAll;

    public void init(PssVisit visit) {
      canListAll = visit.hasPermission(PssPermission.AUDIT_VIEW_ALL);
    }
  }

  /**
   * Holds the flags and values that decide which settings pages the visit can see or edit, plus a
   * few configuration values those pages display, such as public address details, chunk upload
   * limits and key sizes.
   */
  public static class StateSettingsAdto {
    public boolean canSeeSites;
    public boolean canSeeGridStatus;
    public boolean canSeeGridConfig;
    public boolean canSeeAuditLog;
    public boolean canSeeSystemStatus;
    public boolean canSeeLiveStats;
    public boolean canSeeCentralManager;
    public boolean hasWebPublicAddress;
    public boolean hasDevicePublicAddress;
    public boolean hasCvmPublicAddress;
    public boolean hasEmapiPublicAddress;
    public String serverDevicePublicHost;
    public boolean serverDevicePublicSsl;
    public int serverDevicePublicPort;
    public WifiNetworkAdto templateWifiNetwork;
    public int maxCryptoKeySize;
    public boolean canExportFileSpaceKey;
    public boolean canSeePlatformChangeRequests;
    public boolean canSeeNotifications;
    public TwoFactorAuthenticationType twoFactorAuthenticationType;
    public boolean objectStorageEnabled;
    public boolean gcpStorageEnabled;
    public boolean mediaSearchOnMapEnabled;
    public boolean elevationRequiresPassword;
    public TwoFactorAuthenticationType loginByEmailType;
    public String realmId;
    public boolean canSeeUsers;
    public boolean canSeeGroups;
    public boolean canCreateUsers;
    public boolean canCreateGroups;
    public boolean canReassignUsers;
    public boolean canSeeRoles;
    public boolean canEditRoles;
    public boolean canSeeTwoFactorAuthentication;
    public boolean canEditTwoFactorAuthentication;
    public boolean canExportUsersAndGroups;
    public boolean canImportUsersAndGroups;
    public boolean canSeeLoginSettings;
    public boolean canSeeVideoList;
    public boolean canSeeMessages;
    public boolean canEditMessages;
    public boolean canSeeThemeResources;
    public boolean canEditThemeResources;
    public boolean canSeePlayer;
    public boolean canSeeLanguage;
    public boolean canSeeMaps;
    public boolean canSeeThumbnailSettings;
    public boolean canSeeIncidentUiSettings;
    public boolean canSeeOpenApiResources;
    public boolean canSeeApiKeyBearerSettings;
    public boolean showExperimentalUi;
    public boolean enableWgRemoteRecord;
    public boolean canSeeTvm;
    public boolean canSeeFirmwareSettings;
    public boolean canSeeDeviceImages;
    public boolean canEditDeviceImages;
    public boolean canSeeVehicleImages;
    public boolean canEditVehicleImages;
    public boolean canSeeDockControllerImages;
    public boolean canEditDockControllerImages;
    public boolean canSeeEdgeControllerImages;
    public boolean canEditEdgeControllerImages;
    public DeviceProfileFamily defaultDeviceProfileFamily;
    public boolean canSeeDeviceSettings;
    public boolean canSeeDeviceTimecodeTrackSettings;
    public boolean canSeeDockControllerSettings;
    public boolean canSeeDeviceProfiles;
    public boolean canImportDeviceProfiles;
    public boolean canEditDeviceProfiles;
    public boolean canSeeAccessControlKeyManagement;
    public boolean canEditAccessControlKeyManagement;
    public boolean canSeeDeviceCaCerts;
    public boolean canEditDeviceCaCerts;
    public int vmCertificateDefaultExpiryDays;
    public boolean canSeeDeviceSecurity;
    public boolean canSeeRfidSettings;
    public boolean canImportRemoteCertificate;
    public boolean canSeeBeaconGroups;
    public boolean canSeeStreaming;
    public boolean canSeeWifiProfiles;
    public boolean canEditWifiProfiles;
    public boolean canImportWifiProfiles;
    public boolean canSeeVehicleNetworkProfiles;
    public boolean canEditVehicleNetworkProfiles;
    public boolean canImportVehicleNetworkProfiles;
    public boolean canSeeApns;
    public boolean canEditApns;
    public boolean canSeeBandwidthRules;
    public boolean canEditBandwidthRules;
    public boolean canSeeAutoFetch;
    public boolean canSeeConfigurationReplication;
    public boolean deviceProfilesReplicatedFromCvm;
    public boolean canSeeSiteManager;
    public boolean canSeeClearance;
    public boolean canSeeStreamingServer;
    public boolean canSeeEmailProperties;
    public boolean canSeeDeletionPolicy;
    public boolean canSeeIncidentExports;
    public boolean canSeeFileExports;
    public boolean canSeeAutoIncidentCreation;
    public boolean canSeePasswordComplexity;
    public boolean canEditPasswordComplexity;
    public boolean canSeeReports;
    public boolean canSeeUserDefinedFields;
    public boolean canEditUserDefinedFields;
    public boolean canImportUserDefinedFields;
    public boolean canImportUserDefinedMediaFields;
    public boolean canSeeUserDefinedMediaFields;
    public boolean canEditUserDefinedMediaFields;
    public boolean isCCEVaultEnabled;

    public boolean canCreateUserDefinedMediaFields;
    public boolean canSeeUserDefinedPlaybackReasonFields;
    public boolean canEditUserDefinedPlaybackReasonFields;
    public boolean canSeeUserDefinedShareReasonFields;
    public boolean canEditUserDefinedShareReasonFields;
    public boolean canSeeUserDefinedAccessReasonFields;
    public boolean canEditUserDefinedAccessReasonFields;
    public boolean canSeeImportProfile;
    public boolean canEditImportProfile;
    public boolean canImportImportProfile;
    public boolean canSeeAntivirusPolicy;
    public boolean canSeeSharingPolicy;
    public boolean canSeePlaybackPolicy;
    public boolean canSeeUserDefinedCCVaultFields;
    public boolean canSeeMobileAppSettings;
    public boolean canSeeAIRedactionSettings;
    public boolean canSeeApiKeyManagement;
    public boolean canEditApiKeyManagement;
    public boolean canSeeUserImportToolSettings;
    public boolean canEditUserImportToolSettings;
    public int videosScheduledDeletedInSecs;
    public boolean canSeeCryptography;
    public boolean canSeeTrustedTimestampCertificatePolicy;
    public boolean canEditTrustedTimestampCertificatePolicy;
    public boolean canEditMsiPortalSettings;
    public boolean canSeePendoAnalyticsSettings;
    public boolean canEditPendoAnalyticsSettings;
    public boolean canSeeAssistedTranscriptionSettings;
    public boolean canEditAssistedTranscriptionSettings;
    public boolean canSeeImageAnalysisSettings;
    public boolean canSeeSecurityTokenSettings;
    public boolean canSeeStorage;
    public boolean canEditStorage;
    public boolean canSeeWebServer;
    public boolean canEditWebServer;
    public boolean canSeeBackups;
    public boolean canInitiateImmediateBackup;
    public boolean canSeeLicences;
    public boolean canEditLicences;
    public boolean canSeeServerControls;
    public boolean canSeeAdvancedSettingsFile;
    public boolean canSeeSystemTimeZoneSettings;
    public boolean canSeeHealthCheckButton;
    public boolean canSeeImportExportConfig;
    public boolean canEditImportExportConfig;
    public boolean canSeeLicenceBreachWarnings;
    public boolean canSeeVmaCerts;
    public boolean canEditVmaCerts;
    public boolean canSeeClientServerCertificateAuth;
    public boolean canSeeServerTrustAnchors;
    public boolean canEditServerTrustAnchors;
    public boolean canSeeClientTrustAnchors;
    public boolean canEditClientTrustAnchors;
    public boolean canSeeComputerAnalysisSettings;
    public boolean canSeeAbout;
    public boolean canSeeAuthenticationSettings;
    public boolean canSeeSaml;
    public boolean canSeeCCVaultV2Config;
    public boolean canSeeCCAwareConfig;
    public boolean canSeeSelfServiceSettings;
    public boolean canImportSelfServiceSettings;
    public boolean canSeeDeviceUsbTransfer;
    public boolean chunkUploadsEnabled;
    public int maxConcurrentChunkUploads;
    public boolean canSeeRecordingReviewSettings;
    public boolean canEditRecordingReviewSettings;
    public String offloadDefaultsIdentifier;
    public boolean canSeeIncludeRemoteDocks;

    /**
     * Each flag is computed independently from the visit's permissions, licensed features, the
     * settings model and the caller's arguments, with a few exceptions that read flags set earlier
     * in the same call, such as canEditAssistedTranscriptionSettings and canSeeCentralManager.
     * Flags assigned only inside a condition keep false when the condition fails.
     */
    public void init(PssVisit visit, SettingsController settings, boolean liveStatsEnabled, boolean hasPlatformInfo, boolean isCentralVM, TwoFactorAuthenticationType twoFactorAuthenticationType, boolean canSeeHealthCheckButton, boolean canIntegrateUserImportTool, TwoFactorAuthenticationType loginByEmailType, int vmCertificateDefaultExpiryDays, boolean isCCVaultEnabled, boolean canImportRemoteCertificate, boolean vmaSecurityModeEnabled, boolean canSeeSaml, boolean deviceProfilesReplicatedFromCvm) {
      // Here settings is the controller and s is the settings model fetched from it once; both are
      // read below.
      Settings s = settings.get();
      canSeeUsers = visit.hasPermission(PssPermission.USER_VIEW_SUPERVISED) || visit.hasPermission(PssPermission.USER_VIEW_ALL);
      canSeeGroups = visit.hasPermission(PssPermission.USER_GROUP_VIEW_SUPERVISED) || visit.hasPermission(PssPermission.USER_GROUP_VIEW_ALL);
      canCreateUsers = visit.hasPermission(PssPermission.USER_CREATE);
      canCreateGroups = visit.hasPermission(PssPermission.USER_GROUP_CREATE);
      canReassignUsers = visit.hasPermission(PssPermission.USER_REASSIGN);
      canSeeRoles = visit.hasPermission(PssPermission.ROLES_VIEW);
      canEditRoles = visit.hasPermission(PssPermission.ROLES_EDIT);
      canSeeTwoFactorAuthentication = visit.hasPermission(PssPermission.TWO_FACTOR_AUTHENTICATION_SETTINGS_VIEW);
      canEditTwoFactorAuthentication = visit.hasPermission(PssPermission.TWO_FACTOR_AUTHENTICATION_SETTINGS_EDIT);
      // The user import tool pages need the caller's integration flag, the licensed feature and
      // the matching permission; importing users and groups needs only the integration flag and
      // its own permission.
      canSeeUserImportToolSettings = canIntegrateUserImportTool && PssOptionalFeature.hasUserImportTool() && visit.hasPermission(PssPermission.USER_IMPORT_TOOL_SETTINGS_VIEW);
      canEditUserImportToolSettings = canIntegrateUserImportTool && PssOptionalFeature.hasUserImportTool() && visit.hasPermission(PssPermission.USER_IMPORT_TOOL_SETTINGS_EDIT);
      canImportUsersAndGroups = canIntegrateUserImportTool && visit.hasPermission(PssPermission.USERS_GROUPS_IMPORT);
      canExportUsersAndGroups = visit.hasPermission(PssPermission.USERS_GROUPS_EXPORT);
      canSeeLoginSettings = visit.hasPermission(PssPermission.LOGIN_SETTINGS_VIEW);
      canSeeVideoList = visit.hasPermission(PssPermission.VIDEO_LIST_SETTINGS_VIEW);
      canSeeMessages = visit.hasPermission(PssPermission.MESSAGES_SETTINGS_VIEW);
      canEditMessages = visit.hasPermission(PssPermission.MESSAGES_SETTINGS_EDIT);
      canSeeThemeResources = visit.hasPermission(PssPermission.THEME_RESOURCES_VIEW);
      canEditThemeResources = visit.hasPermission(PssPermission.THEME_RESOURCES_EDIT);
      canSeeLanguage = visit.hasAnyPermission(PssPermission.LANGUAGE_VIEW, PssPermission.AUDIT_LOG_LANGUAGE_VIEW);
      canSeeMaps = visit.hasPermission(PssPermission.MAPS_SETTINGS_VIEW);
      canSeeThumbnailSettings = visit.hasPermission(PssPermission.THUMBNAIL_VIEW);
      canSeeIncidentUiSettings = visit.hasPermission(PssPermission.INCIDENT_UI_SETTINGS_VIEW);
      canSeeOpenApiResources = visit.hasPermission(PssPermission.OPENAPI_ACCESS);
      showExperimentalUi = s.getPreviewFeatureSettings().enableExperimentalUi;
      enableWgRemoteRecord = s.getPreviewFeatureSettings().enableWgRemoteRecord;
      canSeeTvm = PssOptionalFeature.hasTvm() && visit.hasPermission(PssPermission.TVM_SETTINGS_VIEW);
      canSeeFirmwareSettings = visit.hasPermission(PssPermission.DEVICE_FIRMWARE_SETTINGS_VIEW);
      canSeeDeviceImages = visit.hasPermission(PssPermission.DEVICE_IMAGES_VIEW);
      canEditDeviceImages = visit.hasPermission(PssPermission.DEVICE_IMAGES_EDIT);
      canSeeVehicleImages = visit.hasPermission(PssPermission.VEHICLE_IMAGES_VIEW);
      canEditVehicleImages = visit.hasPermission(PssPermission.VEHICLE_IMAGES_EDIT);
      canSeeDockControllerImages = visit.hasPermission(PssPermission.DOCK_CONTROLLER_IMAGES_VIEW);
      canEditDockControllerImages = visit.hasPermission(PssPermission.DOCK_CONTROLLER_IMAGES_EDIT);
      // Edge controller images, auto fetch, configuration replication and sites are shown only on
      // a central manager, whatever the permissions.
      canSeeEdgeControllerImages = isCentralVM && visit.hasPermission(PssPermission.EDGE_CONTROLLER_IMAGES_VIEW);
      canEditEdgeControllerImages = isCentralVM && visit.hasPermission(PssPermission.EDGE_CONTROLLER_IMAGES_EDIT);
      defaultDeviceProfileFamily = s.getDefaultDeviceProfileFamily();
      canSeeDeviceSettings = visit.hasPermission(PssPermission.DEVICE_SETTINGS_VIEW);
      canSeeDeviceTimecodeTrackSettings = visit.hasPermission(PssPermission.DEVICE_TIMECODE_TRACK_VIEW);
      canSeeDockControllerSettings = visit.hasPermission(PssPermission.DOCK_CONTROLLER_SETTINGS_VIEW);
      canSeeDeviceProfiles = visit.hasPermission(PssPermission.DEVICE_PROFILES_VIEW);
      canImportDeviceProfiles = visit.hasPermission(PssPermission.DEVICE_PROFILE_IMPORT);
      canEditDeviceProfiles = visit.hasPermission(PssPermission.DEVICE_PROFILES_EDIT);
      canSeeAccessControlKeyManagement = visit.hasPermission(PssPermission.ACCESSKEY_VIEW);
      canEditAccessControlKeyManagement = visit.hasPermission(PssPermission.ACCESSKEY_EDIT);
      canSeeDeviceCaCerts = visit.hasPermission(PssPermission.FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_VIEW);
      canEditDeviceCaCerts = visit.hasPermission(PssPermission.FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_EDIT);
      this.vmCertificateDefaultExpiryDays = vmCertificateDefaultExpiryDays;
      canSeeDeviceSecurity = visit.hasPermission(PssPermission.DEVICE_SETTINGS_VIEW);
      canSeeRfidSettings = visit.hasPermission(PssPermission.RFID_SETTINGS_VIEW);
      this.canImportRemoteCertificate = canImportRemoteCertificate;
      canSeeBeaconGroups = visit.hasPermission(PssPermission.BEACON_GROUPS_VIEW);
      // Streaming settings need either an enabled RTSP server or the streaming feature, plus the
      // view permission.
      canSeeStreaming = (settings.isRtspServerEnabled() || PssOptionalFeature.hasStreaming()) && visit.hasPermission(PssPermission.STREAMING_SETTINGS_VIEW);
      canSeeWifiProfiles = visit.hasPermission(PssPermission.WIFI_PROFILES_VIEW);
      canEditWifiProfiles = visit.hasPermission(PssPermission.WIFI_PROFILES_EDIT);
      canImportWifiProfiles = visit.hasPermission(PssPermission.WIFI_PROFILE_IMPORT);
      canSeeVehicleNetworkProfiles = visit.hasPermission(PssPermission.VEHICLE_NETWORK_PROFILES_VIEW);
      canEditVehicleNetworkProfiles = visit.hasPermission(PssPermission.VEHICLE_NETWORK_PROFILES_EDIT);
      canImportVehicleNetworkProfiles = visit.hasPermission(PssPermission.VEHICLE_NETWORK_PROFILE_IMPORT);
      canSeeApns = visit.hasPermission(PssPermission.APN_VIEW);
      canEditApns = visit.hasPermission(PssPermission.APN_EDIT);
      canSeeBandwidthRules = visit.hasPermission(PssPermission.BANDWIDTH_RULES_VIEW);
      canEditBandwidthRules = visit.hasPermission(PssPermission.BANDWIDTH_RULES_EDIT);
      canSeeAutoFetch = isCentralVM && visit.hasPermission(PssPermission.AUTO_FETCH_SETTINGS_VIEW);
      canSeeConfigurationReplication = isCentralVM && visit.hasPermission(PssPermission.CONFIGURATION_REPLICATION_SETTINGS_VIEW);
      this.deviceProfilesReplicatedFromCvm = deviceProfilesReplicatedFromCvm;
      canSeeSiteManager = visit.hasPermission(PssPermission.SITE_MANAGER_SETTINGS_VIEW);
      canSeeClearance = visit.hasPermission(PssPermission.CLEARANCE_SETTINGS_VIEW);
      canSeeStreamingServer = visit.hasPermission(PssPermission.STREAMING_SERVER_VIEW);
      canSeeEmailProperties = PssOptionalFeature.hasNotification() && visit.hasPermission(PssPermission.EMAIL_PROPERTIES_VIEW);
      canSeeDeletionPolicy = visit.hasPermission(PssPermission.DELETION_POLICY_VIEW);
      canSeeIncidentExports = visit.hasPermission(PssPermission.INCIDENT_EXPORTS_SETTINGS_VIEW);
      canSeeFileExports = visit.hasPermission(PssPermission.FILE_EXPORTS_SETTINGS_VIEW);
      canSeeAutoIncidentCreation = PssOptionalFeature.hasMediaProps() && PssOptionalFeature.hasIncidents() && visit.hasPermission(PssPermission.AUTO_INCIDENT_CREATION_SETTINGS_VIEW);
      canSeePasswordComplexity = visit.hasPermission(PssPermission.PASSWORD_COMPLEXITY_VIEW);
      canEditPasswordComplexity = visit.hasPermission(PssPermission.PASSWORD_COMPLEXITY_EDIT);
      canSeeReports = visit.hasPermission(PssPermission.REPORTS_SETTINGS_VIEW);
      // The incident user-defined field pages also need the incidents feature, while the import
      // and media field flags below need only the config permission.
      canSeeUserDefinedFields = PssOptionalFeature.hasIncidents() && visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW);
      canEditUserDefinedFields = PssOptionalFeature.hasIncidents() && visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT);
      canImportUserDefinedFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT);
      canImportUserDefinedMediaFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT);
      canSeeUserDefinedMediaFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW);
      canEditUserDefinedMediaFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT);
      this.isCCEVaultEnabled = isCCVaultEnabled;
      // Creating media fields needs the media properties feature and the edit permission, and is
      // refused while the vault is enabled.
      canCreateUserDefinedMediaFields = PssOptionalFeature.hasMediaProps() && visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT) && !isCCVaultEnabled;
      canSeeUserDefinedPlaybackReasonFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW);
      canEditUserDefinedPlaybackReasonFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT);
      canSeeUserDefinedShareReasonFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW);
      canEditUserDefinedShareReasonFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT);
      canSeeUserDefinedAccessReasonFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW);
      canEditUserDefinedAccessReasonFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT);
      canSeeImportProfile = visit.hasPermission(PssPermission.IMPORT_PROFILE_VIEW);
      canEditImportProfile = visit.hasPermission(PssPermission.IMPORT_PROFILE_EDIT);
      canImportImportProfile = visit.hasPermission(PssPermission.IMPORT_PROFILE_IMPORT);
      // Antivirus policy shows when the feature is licensed or the antivirus setting is enabled,
      // and the view permission is held.
      canSeeAntivirusPolicy = (PssOptionalFeature.hasAntivirus() || settings.getAntivirusPolicySettings().opswatEnabled) && visit.hasPermission(PssPermission.ANTIVIRUS_POLICY_VIEW);
      canSeeSharingPolicy = visit.hasPermission(PssPermission.SHARING_POLICY_VIEW);
      canSeePlaybackPolicy = visit.hasPermission(PssPermission.PLAYBACK_POLICY_SETTINGS_VIEW);
      // Set to false for every visit, whatever its permissions.
      canSeeUserDefinedCCVaultFields = false;
      canSeeMobileAppSettings = visit.hasPermission(PssPermission.MOBILE_APP_SETTINGS_VIEW);
      canSeeAIRedactionSettings = visit.hasPermission(PssPermission.AI_REDACTION_SETTINGS_VIEW);
      canSeeApiKeyManagement = visit.hasPermission(PssPermission.API_KEY_MANAGEMENT_VIEW);
      canEditApiKeyManagement = visit.hasPermission(PssPermission.API_KEY_MANAGEMENT_EDIT);
      videosScheduledDeletedInSecs = settings.getVideosScheduledDeletedInSecs();
      canSeeApiKeyBearerSettings = visit.hasPermission(PssPermission.API_KEY_BEARER_SETTINGS_VIEW);
      canSeeCryptography = visit.hasPermission(PssPermission.CRYPTOGRAPHY_SETTINGS_VIEW);
      canSeeTrustedTimestampCertificatePolicy = visit.hasPermission(PssPermission.TRUSTED_TIMESTAMP_CA_POLICY_VIEW);
      canEditTrustedTimestampCertificatePolicy = visit.hasPermission(PssPermission.TRUSTED_TIMESTAMP_CA_POLICY_EDIT);
      canEditMsiPortalSettings = visit.hasPermission(PssPermission.MSI_PORTAL_SETTINGS_EDIT);
      canSeePendoAnalyticsSettings = PssOptionalFeature.hasPendoAnalytics() && visit.hasPermission(PssPermission.PENDO_ANALYTICS_SETTINGS_VIEW);
      canEditPendoAnalyticsSettings = PssOptionalFeature.hasPendoAnalytics() && visit.hasPermission(PssPermission.PENDO_ANALYTICS_SETTINGS_EDIT);
      canSeeAssistedTranscriptionSettings = s.getPreviewFeatureSettings().enableAssistedTranscriptionSettings && PssOptionalFeature.hasAiTranscription() && visit.hasPermission(PssPermission.ASSISTED_TRANSCRIPTION_SETTINGS_VIEW);
      // Reads canSeeAssistedTranscriptionSettings, so it must stay after it; editing needs
      // everything seeing needs plus the edit permission.
      canEditAssistedTranscriptionSettings = canSeeAssistedTranscriptionSettings && visit.hasPermission(PssPermission.ASSISTED_TRANSCRIPTION_SETTINGS_EDIT);
      canSeeImageAnalysisSettings = PssOptionalFeature.hasImageAnalysis() && visit.hasPermission(PssPermission.IMAGE_ANALYSIS_SETTINGS_VIEW);
      canSeeSecurityTokenSettings = s.getInitSettings().isSecurityTokenEnabled();
      canSeeStorage = visit.hasPermission(PssPermission.STORAGE_CONFIG_VIEW);
      canEditStorage = visit.hasPermission(PssPermission.STORAGE_CONFIG_EDIT);
      canSeeWebServer = visit.hasPermission(PssPermission.WEB_SERVER_SETTINGS_VIEW);
      canEditWebServer = visit.hasPermission(PssPermission.WEB_SERVER_SETTINGS_EDIT);
      canSeeBackups = visit.hasPermission(PssPermission.BACKUPS_SETTINGS_VIEW);
      canInitiateImmediateBackup = visit.hasPermission(PssPermission.BACKUPS_SETTINGS_INITIATE);
      canSeeLicences = visit.hasPermission(PssPermission.LICENCES_VIEW);
      canEditLicences = visit.hasPermission(PssPermission.LICENCES_EDIT);
      canSeeAdvancedSettingsFile = visit.hasPermission(PssPermission.ADVANCED_SETTINGS_FILE_VIEW);
      canSeeSystemTimeZoneSettings = visit.hasPermission(PssPermission.SYSTEM_TIME_ZONE_VIEW);
      // Server controls show with either the restart permission or the platform change permission.
      canSeeServerControls = visit.hasPermission(PssPermission.SERVER_RESTART) || visit.hasPermission(PssPermission.PLATFORM_CHANGE_REQUEST_SUBMIT);
      this.canSeeHealthCheckButton = canSeeHealthCheckButton;
      canSeeLicenceBreachWarnings = visit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_LICENCE_BREACH);
      canSeeSites = isCentralVM && visit.hasPermission(PssPermission.VDS_SITE_LIST);
      canSeeGridStatus = visit.hasPermission(PssPermission.GRID_STATUS_VIEW);
      canSeeGridConfig = visit.hasPermission(PssPermission.GRID_CONFIG_VIEW);
      canSeeAuditLog = visit.hasPermission(PssPermission.AUDIT_VIEW_ALL);
      canSeeImportExportConfig = visit.hasPermission(PssPermission.IMPORT_EXPORT_CONFIG_VIEW) || visit.hasPermission(PssPermission.IMPORT_EXPORT_CONFIG_IMPORT) || visit.hasPermission(PssPermission.IMPORT_EXPORT_CONFIG_EXPORT);
      canEditImportExportConfig = visit.hasPermission(PssPermission.IMPORT_EXPORT_CONFIG_EDIT);
      // Only assigned when the security mode is on; otherwise the flag keeps false.
      if (vmaSecurityModeEnabled) {
        canSeeClientServerCertificateAuth = visit.hasPermission(PssPermission.VMA_CONFIGURATION_VIEW);
      }
      canSeeVmaCerts = visit.hasPermission(PssPermission.VMA_CERTIFICATE_AUTHORITIES_VIEW);
      canEditVmaCerts = visit.hasPermission(PssPermission.VMA_CERTIFICATE_AUTHORITIES_EDIT);
      canSeeServerTrustAnchors = visit.hasPermission(PssPermission.SERVER_TRUST_ANCHOR_VIEW);
      canEditServerTrustAnchors = visit.hasPermission(PssPermission.SERVER_TRUST_ANCHOR_EDIT);
      canSeeClientTrustAnchors = visit.hasPermission(PssPermission.CLIENT_TRUST_ANCHOR_VIEW);
      canEditClientTrustAnchors = visit.hasPermission(PssPermission.CLIENT_TRUST_ANCHOR_EDIT);
      canSeeAbout = visit.hasPermission(PssPermission.ABOUT_LEGAL_VIEW);
      canSeeAuthenticationSettings = visit.hasPermission(PssPermission.AUTHENTICATION_SETTINGS_VIEW);
      this.canSeeSaml = canSeeSaml;
      // A null vault config counts as disabled; the page still shows when the evidence recordings
      // feature is licensed and the config permission is held.
      canSeeCCVaultV2Config = visit.hasPermission(PssPermission.CC_CONFIG_SETTINGS_VIEW) && ((settings.getCcVaultV2Config() != null && settings.getCcVaultV2Config().enabled) || PssOptionalFeature.hasCCEvidenceRecordings());
      canSeeCCAwareConfig = visit.hasPermission(PssPermission.CC_CONFIG_SETTINGS_VIEW) && (CCAwareConfig.isEnabled(settings.getCcAwareConfig()) || PssOptionalFeature.hasCCAware());
      canSeeSelfServiceSettings = visit.hasPermission(PssPermission.SELF_SERVICE_SETTINGS_VIEW) && PssOptionalFeature.hasNotification() && PssOptionalFeature.hasSelfService();
      canImportSelfServiceSettings = visit.hasPermission(PssPermission.SELF_SERVICE_SETTINGS_IMPORT) && PssOptionalFeature.hasNotification() && PssOptionalFeature.hasSelfService();
      canSeeDeviceUsbTransfer = visit.hasPermission(PssPermission.USB_TRANSFER_SETTINGS_VIEW);
      canSeeRecordingReviewSettings = visit.hasPermission(PssPermission.RECORDING_REVIEW_SETTINGS_VIEW);
      canEditRecordingReviewSettings = visit.hasPermission(PssPermission.RECORDING_REVIEW_SETTINGS_EDIT);
      // When a device public address is configured it is parsed once and its host, SSL flag and
      // port copied; without one the host stays null, the port 0 and the SSL flag false.
      PublicAddressConfig devicePublicAddress = s.getWebServerConfig().getDevicePublicAddress();
      if (devicePublicAddress != null) {
        ServerAddress publicServerAddress = devicePublicAddress.parse();
        hasDevicePublicAddress = true;
        serverDevicePublicHost = publicServerAddress.host;
        serverDevicePublicSsl = publicServerAddress.useSsl;
        serverDevicePublicPort = publicServerAddress.port;
      }
      hasWebPublicAddress = s.getWebServerConfig().getWebPublicAddress() != null;
      hasCvmPublicAddress = s.getWebServerConfig().getCvmPublicAddress() != null;
      // True when at least one API-only public address is configured; the list is expected
      // non-null since isEmpty is called on it directly.
      hasEmapiPublicAddress = !s.getWebServerConfig().getEmapiOnlyPublicAddresses().isEmpty();

      canSeeSystemStatus = visit.hasPermission(PssPermission.SYSTEM_STATUS_VIEW);
      canSeeLiveStats = liveStatsEnabled && visit.hasPermission(PssPermission.VIEW_LIVE_STATS);
      // A fresh Wi-Fi network with default behaviour, built on every call, for the client to use
      // as the starting point of a new entry.
      templateWifiNetwork = new WifiNetworkAdto(new WifiNetwork(), new WifiNetworkBehaviour(), true);
      maxCryptoKeySize = FileSpaceEncryptionKey.MAX_SUPPORTED_KEY_SIZE;
      canExportFileSpaceKey = visit.hasPermission(PssPermission.FILESPACE_EXPORT_KEY);
      // Platform change requests need platform info to be present and the submit permission.
      canSeePlatformChangeRequests = hasPlatformInfo && visit.hasPermission(PssPermission.PLATFORM_CHANGE_REQUEST_SUBMIT);
      // Reads canSeeWebServer, so it must stay after it; the page also needs this server to be a
      // central manager or the central manager feature to be licensed.
      canSeeCentralManager = canSeeWebServer && (settings.isCentralManager() || PssOptionalFeature.hasCentralManager());

      canSeeNotifications = PssOptionalFeature.hasNotification();
      this.twoFactorAuthenticationType = twoFactorAuthenticationType;
      this.loginByEmailType = loginByEmailType;
      objectStorageEnabled = PssOptionalFeature.hasObjectStorage();
      gcpStorageEnabled = s.getPreviewFeatureSettings().enableGcpStorage;
      mediaSearchOnMapEnabled = s.getPreviewFeatureSettings().enableMediaSearchOnMap;
      elevationRequiresPassword = settings.getEscalationRequiresPassword();
      realmId = visit.getRealmId();

      chunkUploadsEnabled = s.getInitSettings().getAttachmentChunkUploadEnabled();
      maxConcurrentChunkUploads = s.getInitSettings().geAttachmentMaxConcurrentChunkUploads();
      offloadDefaultsIdentifier = settings.getOffloadDefaultsIdentifier();
      // The remaining values come from the init settings as they are, without any permission
      // check.
      canSeeIncludeRemoteDocks = s.getInitSettings().isSearchingIncludingRemoteDocksEnabled();
    }
  }

  /**
   * Holds the device and vehicle list, bulk edit, assignment, saved-search and threshold flags
   * plus the allowed device action string.
   */
  public static class StateDevicesAdto {
    public boolean canSeeDevices;
    public boolean canSeeUnassigned;
    public boolean canSeeAllAssigned;
    public boolean canSeeAssignedToMe;
    public boolean canSeeSupervised;
    public boolean canBulkEditDevice;
    public boolean canBulkEditVehicle;
    public boolean canSeeRemoteDevice;
    public boolean canSeeRemoteVehicle;
    public boolean canSeeForgottenDevice;
    public boolean canSeeForgottenVehicle;
    public boolean canAccessPublicDeviceQrBootstrapCode;
    public boolean canNavigateToDeviceBootstrapQrCode;
    public boolean canPreAssign;
    public boolean showDeviceReports;
    public boolean showDeviceLiveStats;
    public boolean canSeeAllocated;
    public boolean canUseSavedSearch;
    public boolean canCreateSavedSearch;
    public boolean canEditSavedSearch;
    public boolean canDeleteSavedSearch;
    public boolean missingDeviceThresholdEnabled;
    public int missingDeviceThresholdHours;
    public String allowedActions = "";

    /**
     * Called from setupPublic, so the QR bootstrap flag is known before login; init does not touch
     * it.
     */
    public void initPublic(boolean showQrCodeBootstrapScreen) {
      canAccessPublicDeviceQrBootstrapCode = showQrCodeBootstrapScreen;
    }

    public void init(PssVisit visit, boolean isCentralManager, boolean isProductionMode, SettingsController settingsController) {
      canSeeUnassigned = visit.hasPermission(PssPermission.RECORDER_VIEW_UNASSIGNED);
      canSeeAllAssigned = visit.hasPermission(PssPermission.RECORDER_VIEW_ALL_ASSIGNED);
      canSeeAssignedToMe = visit.hasPermission(PssPermission.RECORDER_VIEW_OWN) && visit.hasPssUser();
      canSeeSupervised = visit.hasPermission(PssPermission.RECORDER_VIEW_SUPERVISED) && visit.hasSupervisees();
      // Remote devices and vehicles are shown only on a central manager, whatever the permissions.
      canSeeRemoteDevice = visit.hasPermission(PssPermission.RECORDER_VIEW_REMOTE) && isCentralManager;
      canSeeRemoteVehicle = visit.hasPermission(PssPermission.VEHICLE_VIEW_REMOTE) && isCentralManager;
      canSeeForgottenDevice = visit.hasPermission(PssPermission.RECORDER_VIEW_FORGOTTEN);
      canSeeForgottenVehicle = visit.hasPermission(PssPermission.VEHICLE_VIEW_FORGOTTEN);
      // Allocated is true when any of the three assigned views is allowed; the devices flag then
      // also counts unassigned, so any single view permission with its user or supervisee
      // condition makes devices visible.
      canSeeAllocated = canSeeAllAssigned || canSeeAssignedToMe || canSeeSupervised;
      canSeeDevices = canSeeAllAssigned || canSeeAssignedToMe || canSeeSupervised || canSeeUnassigned || canSeeAllocated;

      canBulkEditDevice = visit.hasPermission(PssPermission.RECORDER_BULK_EDIT);
      canBulkEditVehicle = visit.hasPermission(PssPermission.VEHICLE_BULK_EDIT);

      canNavigateToDeviceBootstrapQrCode = visit.hasPermission(PssPermission.RECORDER_CONFIGURE_WITH_QR_CODE);
      // Pre-assignment needs one of the three assign permissions, one of the three manual assign
      // permissions, and the pre-assign permission, all three groups together.
      canPreAssign = visit.hasAnyPermission(PssPermission.RECORDER_ASSIGN_ALL, PssPermission.RECORDER_ASSIGN_OWN, PssPermission.RECORDER_ASSIGN_SUPERVISED) && visit.hasAnyPermission(PssPermission.RECORDER_MANUAL_ASSIGN_SINGLE, PssPermission.RECORDER_MANUAL_ASSIGN_PERMANENT, PssPermission.RECORDER_MANUAL_ASSIGN_ALLOCATE) && visit.hasPermission(PssPermission.RECORDER_PRE_ASSIGN);
      showDeviceReports = PssOptionalFeature.hasDevices();
      showDeviceLiveStats = PssOptionalFeature.hasDevices();
      // The possible device actions depend on the production mode passed in, which is the value
      // setupPublic stored.
      DeviceAllowedActions incidentAllowedActions = DeviceAllowedActions.getAllPossible(visit, isProductionMode);
      allowedActions = incidentAllowedActions.asString();

      canUseSavedSearch = visit.hasPermission(PssPermission.DEVICE_USE_SAVED_SEARCH);
      canCreateSavedSearch = visit.hasPermission(PssPermission.DEVICE_CREATE_SAVED_SEARCH);
      canEditSavedSearch = visit.hasPermission(PssPermission.DEVICE_EDIT_SAVED_SEARCH);
      canDeleteSavedSearch = visit.hasPermission(PssPermission.DEVICE_DELETE_SAVED_SEARCH);

      // The missing-device threshold is copied from the settings model; each line fetches the
      // model again.
      missingDeviceThresholdEnabled = settingsController.get().isMissingDeviceThresholdEnabled();
      missingDeviceThresholdHours = settingsController.get().getMissingDeviceThresholdHours();
    }
  }

  /**
   * Used twice by StateAdto, for dock controllers and for device groups; for the device-groups
   * copy setupForLogin replaces canSee and canManage after this init runs.
   */
  public static class StateDockControllersAdto {
    public boolean canSee;
    public boolean canManage;
    public boolean canBulkEdit;
    public boolean canSeeRta;
    public boolean canConfigureRta;
    public boolean canSeeFeedStrategy;
    public boolean canUseSavedSearch;
    public boolean canCreateSavedSearch;
    public boolean canEditSavedSearch;
    public boolean canDeleteSavedSearch;

    public void init(PssVisit visit, boolean dockPreviewShowFeedStrategy) {
      canSee = visit.hasPermission(PssPermission.DOCK_CONTROLLERS_VIEW);
      canManage = visit.hasPermission(PssPermission.DOCK_CONTROLLERS_MANAGE);
      canBulkEdit = visit.hasPermission(PssPermission.DOCK_CONTROLLERS_BULK_EDIT);

      canSeeRta = PssOptionalFeature.hasBas();
      // Configuring RTA needs the BAS feature that makes it visible, plus the edit permission; the
      // feed strategy flag is copied from the caller.
      canConfigureRta = canSeeRta && visit.hasPermission(PssPermission.DOCK_CONTROLLER_BAS_SETTINGS_EDIT);
      canSeeFeedStrategy = dockPreviewShowFeedStrategy;

      canUseSavedSearch = visit.hasPermission(PssPermission.DOCK_CONTROLLER_USE_SAVED_SEARCH);
      canCreateSavedSearch = visit.hasPermission(PssPermission.DOCK_CONTROLLER_CREATE_SAVED_SEARCH);
      canEditSavedSearch = visit.hasPermission(PssPermission.DOCK_CONTROLLER_EDIT_SAVED_SEARCH);
      canDeleteSavedSearch = visit.hasPermission(PssPermission.DOCK_CONTROLLER_DELETE_SAVED_SEARCH);
    }
  }
}
