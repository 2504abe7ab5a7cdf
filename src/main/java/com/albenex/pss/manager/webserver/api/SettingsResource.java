/*
 * Serves the /settings REST tree: most methods are JAX-RS sub-resource locators that hand the rest
 * of the path to a dedicated resource, built either with this request's resource context or from
 * the dependency resolver. The rest serve settings groups directly as GET/PUT pairs, plus two
 * JSONP login endpoints and the deletion-policy comparison endpoints. Each GET builds a DTO from
 * the current settings and marks it read-only when the caller lacks the matching edit permission.
 * Each PUT validates its DTO, then calls the static updateSettings. That method checks the
 * client's settings version under the update lock, applies a lambda to the new copy and passes it
 * to the settings logic, and the PUT then returns its GET so the reply shows the stored state.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.deletionpolicy.DeletionPolicyLogic;
import com.albenex.pss.manager.logic.report.ReportResourceFactory;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.SettingsValidator;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.DeletionPolicyAdtoValidator;
import com.albenex.pss.manager.model.selfservice.SelfServiceSettings;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.AutoFetchSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.BackupSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.BaseSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.ConfigurationReplicationSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.DeletionPolicyChangeCountAdto;
import com.albenex.pss.manager.webserver.api.dto.DeletionPolicySettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.PreviewFeaturesAdto;
import com.albenex.pss.manager.webserver.api.dto.RealmSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.SharingPolicySettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.SiteManagerSettingsAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.stereotype.Controller;

@Controller
@IncludeInOpenApi
@Path("/settings")
@Tag(name = "Settings")
public class SettingsResource extends PssRootResource {

    /**
     * Used only to log deletion policy validation errors before the request is rejected.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * Supplies the sub-resources that are obtained as managed instances rather than constructed
     * here with the request's resource context.
     */
    private final DependencyResolver dependencyResolver;

    public SettingsResource(DependencyResolver dependencyResolver) {
        this.dependencyResolver = dependencyResolver;
    }

    @Path("/password-complexity")
    public PasswordComplexitySettingsResource getPasswordComplexitySettingsResource() {
        // A new sub-resource per request, bound to this request's resource context through its
        // constructor.
        return new PasswordComplexitySettingsResource(getResourceContext());
    }

    @Path("/bandwidth-rules")
    public BandwidthRulesResource getBandwidthRulesSettingsResource() {
        return new BandwidthRulesResource(getResourceContext());
    }

    @Path("/deviceProfiles")
    public DeviceProfilesResource getDeviceProfilesResource() {
        // Taken from the resolver, not constructed here, so no resource context is passed to it by
        // this method.
        return dependencyResolver.getInstanceOf(DeviceProfilesResource.class);
    }

    @Path("/time-zones")
    public TimeZoneResource getTimeZoneResource() {
        return new TimeZoneResource(getResourceContext());
    }

    @Path("/wifi-profiles")
    public WifiProfilesResource getWifiProfilesResource() {
        return dependencyResolver.getInstanceOf(WifiProfilesResource.class);
    }

    @Path("/vehicle-network-profiles")
    public VehicleNetworkProfilesResource getVehicleNetworkProfilesResource() {
        return dependencyResolver.getInstanceOf(VehicleNetworkProfilesResource.class);
    }

    @Path("/apns")
    public ApnsResource getApnsResource() {
        return new ApnsResource(getResourceContext());
    }

    @Path("/device-images") public DeviceImagesResource getDeviceImagesResource() {
        return new DeviceImagesResource(getResourceContext());
    }

    @Path("/access-control-keys")
    public AccessControlKeysResource getAccessControlKeysResource() {
        return new AccessControlKeysResource(getResourceContext());
    }

    @Path("/filespaces")
    public FileSpacesResource getFileSpacesConfig() {
        return new FileSpacesResource(getResourceContext());
    }

    @Path("/video-list")
    public VideoListSettingsResource getVideoListSettingsResource() {
        return new VideoListSettingsResource(getResourceContext());
    }

    @Path("/advanced-settings-file")
    public AdvancedSettingsFileResource getAdvancedSettingsFileResource() {
        return dependencyResolver.getInstanceOf(AdvancedSettingsFileResource.class);
    }

    @Path("/system-time-zone")
    public SystemTimeZoneResource getSystemTimeZoneResource() {
        return new SystemTimeZoneResource(getResourceContext());
    }

    @Path("/map")
    public MapResource getMapSettingsResource() {
        return new MapResource(getResourceContext());
    }

    @Path("/thumbnail")
    public ThumbnailSettingsResource getThumbnailSettingsResource() {
        return new ThumbnailSettingsResource(getResourceContext());
    }

    @Path("/incident-ui")
    public IncidentUiSettingsResource getIncidentUiSettingsResource() {
        return new IncidentUiSettingsResource(getResourceContext());
    }

    @Path("/tvm")
    public TvmSettingsResource getTvmSettingsResource() {
        return new TvmSettingsResource(getResourceContext());
    }

    @Path("/devices")
    public DeviceSettingsResource getDeviceSettingsResource() {
        return new DeviceSettingsResource(getResourceContext());
    }

    @Path("/dock-controller")
    public DockControllerSettingsResource getDockControllerSettingsResource() {
        return new DockControllerSettingsResource(getResourceContext());
    }

    /**
     * Under JAX-RS template sorting, the longer literal paths /certificates/vmca,
     * /certificates/vma and the trust-anchor paths are matched before the shorter /certificates
     * locator below.
     */
    @Path("/certificates/vmca")
    public FootageSigningCertificatesResource getCertificatesResource() {
        return new FootageSigningCertificatesResource(getResourceContext());
    }

    /**
     * Reaches the same resource type as /certificates/vmca, so requests on the shorter
     * /certificates path get the same handling.
     */
    @Path("/certificates")
    public FootageSigningCertificatesResource getCertificatesOldResource() {
        return new FootageSigningCertificatesResource(getResourceContext());
    }

    @Path("/certificates/vma")
    public VmaCertificatesResource getVmaCertificatesResource() {
        return new VmaCertificatesResource(getResourceContext());
    }

    @Path("/certificates/server-trust-anchor")
    public ServerTrustAnchorsResource getServerTrustAnchorsResource() {
        return new ServerTrustAnchorsResource(getResourceContext());
    }

    @Path("/certificates/client-trust-anchor")
    public ClientTrustAnchorsResource getClientTrustAnchorsResource() {
        return new ClientTrustAnchorsResource(getResourceContext());
    }

    @Path("/client-server-certificate-security")
    public VmaConfigurationResource getVmaConfigurationResource() {
        return new VmaConfigurationResource(getResourceContext());
    }

    @GET
    @Path("login-strings")
    @HideInWadl
    @Hidden
    @Produces("application/javascript")
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    public JsonPObject getLoginBundle() {
        // Wraps the login keys of the default UI bundle in a JSONP object named strings, served as
        // application/javascript.
        return new JsonPObject("strings", getDefaultUiBundle().getLoginKeys());
    }

    @GET
    @Path("login-variables")
    @HideInWadl
    @Hidden
    @Produces("application/javascript")
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    public JsonPObject loginSettings() {
        // Collects variables for the login page in one map, which is returned as JSONP under the
        // name loginVars; the OAuth2 logic below writes into this same map.
        HashMap<String, Object> loginVariables = new HashMap<>();
        Settings settings = getSettings();

        // always include browser whitelist
        loginVariables.put("browserWhitelist", getLogic().getInitSettings().getBrowserWhitelist());

        // The key is added only when the default privacy policy is turned off, so its absence
        // means the default.
        if (!getLogic().getInitSettings().isShowLoginDefaultPrivacyPolicy()) {
            loginVariables.put("hidePrivacyPolicy", true);
        }

        // Realm data is added only when realm settings exist; when they are null, neither
        // authRealms nor allRealmsHiddenMessage appears.
        RealmsSettings realmsSettings = settings.getRealmsSettings();
        if (realmsSettings != null) {
            // Keeps enabled realms plus any VIDEO_MANAGER realm even when disabled, and sorts by
            // authType in enum declaration order. For example, an enabled OAUTH2 realm, a disabled
            // VIDEO_MANAGER realm and a disabled realm of another type give two entries.
            List<RealmSettingsAdto> realmSummary = realmsSettings
                .realmsSettings
                .stream()
                .filter(rs -> rs.enabled || rs.authType == RealmSettings.RealmAuthType.VIDEO_MANAGER)
                .map(rs -> new RealmSettingsAdto(rs, new HashMap<>(), true))
                .sorted(Comparator.comparing(rs -> rs.authType))
                .toList();
            // Each OAUTH2 realm in the summary lets the OAuth2 logic add its own variables, keyed
            // by the realm identifier, into the shared map.
            realmSummary.stream()
                .filter(rs -> rs.authType == RealmSettings.RealmAuthType.OAUTH2)
                .forEach(rs -> {
                    try {
                        getLogic().oAuth2Logic().populateLoginVariables(rs.identifier, loginVariables);
                    } catch (Throwable e) {
                        // Any Throwable from the OAuth2 logic becomes a bare 500 response, and the
                        // cause is not passed on in the response.
                        throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
                    }
                });
            // authRealms is left out when no realm passed the filter, while allRealmsHiddenMessage
            // is still put, even when its value is null (HashMap accepts null values).
            if (!realmSummary.isEmpty()) {
                loginVariables.put("authRealms", realmSummary);
            }
            loginVariables.put("allRealmsHiddenMessage", realmsSettings.allRealmsHiddenMessage);
        }

        WebServerConfig webServerConfig = settings.getWebServerConfig();
        // Only the first listen address with the CLIENT_CERT_AUTH function is used. An empty host
        // is formatted as 127.0.0.1.
        webServerConfig.listenAddresses
            .stream()
            .filter(la -> la.functions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH))
            .findFirst()
            .ifPresent(la -> loginVariables.put(
                "certAuthListenAddress",
                la.getFormattedUrl(StringUtil.defaultIfEmpty(la.host, "127.0.0.1"))
            ));

        // Likewise takes the first public address with CLIENT_CERT_AUTH, using its URL as stored.
        webServerConfig.publicAddresses
            .stream()
            .filter(pa -> pa.functions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH))
            .findFirst()
            .ifPresent(pa -> loginVariables.put("certAuthPublicAddress", pa.url));

        // Password reset and registration links are offered only when both the notification and
        // self-service features are present, self-service settings exist and the email properties
        // report themselves configured and enabled.
        if(PssOptionalFeature.hasNotification() && PssOptionalFeature.hasSelfService()) {
            SelfServiceSettings selfServiceSettings = settings.getSelfServiceSettings();
            EmailProperties emailProperties = settings.getEmailProperties();
            if (selfServiceSettings != null && emailProperties.appearsToBeConfiguredAndEnabled()) {

                // Each flow adds its flag, label and link text only when that flow is enabled, so
                // a disabled flow leaves no keys at all.
                if (selfServiceSettings.passwordResetEnabled) {
                    loginVariables.put("allowPasswordReset", true);
                    loginVariables.put("passwordResetLabel", selfServiceSettings.passwordResetLabel);
                    loginVariables.put("passwordResetLinkText", selfServiceSettings.passwordResetLinkText);
                }
                if (selfServiceSettings.registrationEnabled) {
                    loginVariables.put("allowRegistration", true);
                    loginVariables.put("registerLabel", selfServiceSettings.registerLabel);
                    loginVariables.put("registerLinkText", selfServiceSettings.registerLinkText);

                }
            }
        }
        return new JsonPObject("loginVars", loginVariables);
    }

    @Path("web-login")
    public WebLoginSettingsResource getWebLoginSettings() {
        return new WebLoginSettingsResource(getResourceContext());
    }

    @GET
    @Path("backups")
    @PssPermissionRequired(PssPermission.BACKUPS_SETTINGS_VIEW)
    public BackupSettingsAdto getBackupsConfig() {
        // The second argument is true when the caller lacks the edit permission, which marks the
        // returned DTO as read-only; the other GET handlers here follow the same pattern.
        return new BackupSettingsAdto(getSettings(), !hasPermission(PssPermission.BACKUPS_SETTINGS_EDIT));
    }

    @PUT
    @Path("backups")
    @PssPermissionRequired(PssPermission.BACKUPS_SETTINGS_EDIT)
    public BackupSettingsAdto saveBackupsConfig(BackupSettingsAdto adto) {
        // Validation runs before any lock is taken, so a bad range is rejected with 400 and the
        // message as the body, without touching the settings.
        String validationFailure = validateBackupsConfig(adto);
        if(validationFailure != null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(validationFailure).build());
        }
        // Only the enabled flag and the retention days and hours are copied; the version check and
        // saving happen inside updateSettings.
        updateSettings(adto, settings -> settings.updateBackupsSettings(adto.backupEnabled, adto.backupRetainDays, adto.backupRetainHours));
        // Re-reads through the GET handler so the response holds the settings as stored, including
        // their new version.
        return getBackupsConfig();
    }

    /**
     * Returns an error message, or null when the data is acceptable. The day range is enforced
     * only when backups are enabled: enabled with 0 days fails, while disabled with 0 days passes.
     * A null DTO passes here and is rejected later by updateSettings with "Settings data not
     * sent"; retention hours are not checked.
     */
    private String validateBackupsConfig(BackupSettingsAdto adto) {
        if(adto != null && adto.backupEnabled && (adto.backupRetainDays < 1 || adto.backupRetainDays > 999)) {
            return "backupRetainDays must not be outside the range 1-999";
        }
        return null;
    }

    @Path("/reports")
    public ReportSettingsResource getReportSettingsResource() {
        // The report settings sub-resource comes from a factory taken from the resolver, which is
        // given this request's resource context.
        ReportResourceFactory reportResourceFactory = dependencyResolver.getInstanceOf(ReportResourceFactory.class);
        return reportResourceFactory.createReportSettingsResource(getResourceContext());
    }

    @GET
    @Path("exports")
    @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_VIEW)
    public ExportSettingsAdto getExportsConfig() {
        return new ExportSettingsAdto(getSettings(), !hasPermission(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT), getLogic());
    }

    @PUT
    @Path("exports")
    @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
    public ExportSettingsAdto saveExportsConfig(ExportSettingsAdto adto) {
        // load a fresh copy of the selected profile before updating the settings
        ExportProfile incidentAutoExportProfile;
        // The submitted profile is used only for its id. A fresh entity is loaded by that id in a
        // read-only context, and that entity, not the client's copy, is stored in the settings.
        if(adto.incidentAutoExportProfile == null) {
            incidentAutoExportProfile = null;
        } else {
            // try-with-resources closes the read-only context once the profile has been loaded.
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()){
                incidentAutoExportProfile = ctxt.db.exportProfiles.getById(adto.incidentAutoExportProfile.id);
            }
        }
        // The positions passed as null are fields this DTO doesn't carry; how null is treated is
        // decided by updateExportSettings.
        updateSettings(adto, settings -> settings.updateExportSettings(
            null,
            null,
            null,
            adto.exportsDefaultDvdMedia,
            adto.exportsCanOverrideDvdMedia,
            adto.incidentAutoExportEnabled,
            incidentAutoExportProfile,
            adto.exportsHardwareAcceleration,
            null
        ));
        return getExportsConfig();
    }

    @Path("/exports/auto-file")
    public AutoFileExportResource getAutoFile() {
        return new AutoFileExportResource(getResourceContext());
    }

    @Path("/auto-incident-creation")
    public AutoIncidentCreationResource getAutoIncidentCreation() {
        return new AutoIncidentCreationResource(getResourceContext());
    }

    @Path("playback-policy")
    public PlaybackPolicyResource getPlaybackPolicy() {
        return new PlaybackPolicyResource(getResourceContext());
    }

    @Path("mobile-app")
    public MobileAppSettingsResource getMobileAppSettings() {
        return new MobileAppSettingsResource(getResourceContext());
    }

    @Path("ai-redaction")
    public AiRedactionSettingsResource getAiRedactionSettings() {
        return new AiRedactionSettingsResource(getResourceContext());
    }

    @Path("assisted-transcription")
    public AssistedTranscriptionSettingsResource getAssistedTranscriptionSettings() {
        return new AssistedTranscriptionSettingsResource(getResourceContext());
    }

    @Path("user-import-tool")
    public UserImportSettingsResource getUserImportToolSettings() {
        return new UserImportSettingsResource(getResourceContext());
    }

    @Path("antivirus-policy")
    public AntivirusPolicySettingsResource getAntivirusPolicySettings() {
        return new AntivirusPolicySettingsResource(getResourceContext());
    }

    @GET
    @Path("deletion-policy")
    @PssPermissionRequired(PssPermission.DELETION_POLICY_VIEW)
    public DeletionPolicySettingsAdto getDeletionPolicyConfig() {
        // Before the DTO is built, the policy is checked and updated against the custom fields.
        // The logic then fills in further DTO content for the caller's visit and locale.
        DeletionPolicyLogic deletionLogic = new DeletionPolicyLogic(getLogic());
        deletionLogic.checkPolicyAndUpdateAgainstCustomFields();
        DeletionPolicySettingsAdto adto = new DeletionPolicySettingsAdto(getSettings(), !hasPermission(PssPermission.DELETION_POLICY_EDIT));
        deletionLogic.populateAdto(adto, getVisit(), getLocale());
        return adto;
    }

    @PUT
    @Path("deletion-policy")
    @PssPermissionRequired(PssPermission.DELETION_POLICY_EDIT)
    public DeletionPolicySettingsAdto saveDeletionPolicyConfig(DeletionPolicySettingsAdto adto) {
        // Rejects invalid input with 400 first. The update is then handed to DeletionPolicyLogic
        // with the audit session, not sent through the shared updateSettings path.
        validateDeletionPolicyConfig(adto);
        DeletionPolicyLogic deletionLogic = new DeletionPolicyLogic(getLogic());
        deletionLogic.updateDeletionPolicy(adto, getAuditSession());
        return getDeletionPolicyConfig();
    }

    /**
     * Form-posted variant, so the browser can trigger a file download. The JSON arrives as a
     * string in the "data" field and is parsed as the web API's JSON.
     */
    @POST
    @Path("deletion-policy-summary-download")
    @Produces("application/octet-stream")
    @Consumes("application/x-www-form-urlencoded")
    @PssPermissionRequired(PssPermission.DELETION_POLICY_EDIT)
    public Response downloadDeletionPolicyConfigChanges(@FormParam("data") String config) {
        // The JSON comes from the form field and is parsed with the web API Gson. A malformed body
        // fails here, before validation.
        DeletionPolicySettingsAdto newConfig = MetadataGsonBuilder.createWebApiGson(false).fromJson(config, DeletionPolicySettingsAdto.class);
        validateDeletionPolicyConfig(newConfig);
        // The current policy is read through the GET handler, so it goes through the same
        // custom-field check as a normal read before the two configs are compared.
        DeletionPolicySettingsAdto oldConfig = getDeletionPolicyConfig();

        DeletionPolicyLogic deletionPolicyLogic = new DeletionPolicyLogic(getLogic());
        StreamingOutput output = deletionPolicyLogic.getStreamingOutputForDeletionPolicyConfigChanges(getClientBundle(), oldConfig, newConfig);

        // The change summary stream is wrapped in a hashing stream for the HTTP response. The file
        // name ends in a 14-digit local timestamp, year through second, plus .csv, and the
        // download is tied to the DELETION_POLICY_DOWNLOADED audit template.
        return createFileDownloadResponse(
            getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(), output),
            "deletion_policy_change_summary_" + new SimpleDateFormat("yyyyMMddHHmmss").format(DateUtil.getNow()) + ".csv",
            AuditTemplateType.DELETION_POLICY_DOWNLOADED
        );
    }

    @POST
    @Path("deletion-policy-difference")
    @PssPermissionRequired(PssPermission.DELETION_POLICY_EDIT)
    public DeletionPolicyChangeCountAdto downloadDeletionPolicyConfigChanges(DeletionPolicySettingsAdto newConfig) {
        validateDeletionPolicyConfig(newConfig);
        DeletionPolicySettingsAdto oldConfig = getDeletionPolicyConfig();
        DeletionPolicyChangeCountAdto deletionPolicyChangeCountAdto = new DeletionPolicyChangeCountAdto();
        DeletionPolicyLogic deletionPolicyLogic = new DeletionPolicyLogic(getLogic());
        deletionPolicyChangeCountAdto.previousCountOfMediaToBeDeleted = deletionPolicyLogic.countVideoFilesForDeletion(oldConfig);
        deletionPolicyChangeCountAdto.newCountOfMediaToBeDeleted = deletionPolicyLogic.countVideoFilesForDeletion(newConfig);
        return deletionPolicyChangeCountAdto;
    }

    /**
     * The validator reports at most one error as an Optional; when one is present, it is logged
     * and sent back as the body of a 400 response.
     */
    private void validateDeletionPolicyConfig(DeletionPolicySettingsAdto adto) {
        Optional<String> error = new DeletionPolicyAdtoValidator().findErrorIn(adto);
        if (error.isPresent()) {
            LOG.error("Error in submitted adto for policy -> " + error.get());
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(error.get()).build());
        }
    }

    @GET
    @Path("sharing-policy")
    @PssPermissionRequired(PssPermission.SHARING_POLICY_VIEW)
    public SharingPolicySettingsAdto getSharingPolicyConfig() {
        return new SharingPolicySettingsAdto(getSettings(), !hasPermission(PssPermission.SHARING_POLICY_EDIT));
    }

    @PUT
    @Path("sharing-policy")
    @PssPermissionRequired(PssPermission.SHARING_POLICY_EDIT)
    public SharingPolicySettingsAdto saveSharingPolicyConfig(SharingPolicySettingsAdto adto) {
        // Sets the default anonymous link email and expiry. It then loads the settings'
        // custom-field group permission set, replaces its groups with the submitted ones and
        // stores the set's mask as the default link permissions.
        updateSettings(adto, settings -> {
            settings.setDefaultAnonymousLinkEmail(adto.defaultAnonEmail);
            settings.setDefaultAnonymousLinkExpiryTime(adto.defaultAnonExpiryTime);
            CustomField.CustomFieldGroupPermissionSet customFieldGroupPermissionSet = settings.getCustomFieldGroupPermissionSet();
            customFieldGroupPermissionSet.setPermGroups(adto.defaultAnonPermissions);
            settings.setDefaultAnonymousLinkPermissions(customFieldGroupPermissionSet.getMask());
        });
        return getSharingPolicyConfig();
    }

    @GET
    @Path("site-manager")
    @PssPermissionRequired(PssPermission.SITE_MANAGER_SETTINGS_VIEW)
    public SiteManagerSettingsAdto getSiteManagerConfig() {
        // Besides the settings, the DTO gets the local base station's random id in hex and whether
        // fetching the site secret is useful.
        return new SiteManagerSettingsAdto(
            getSettings(),
            !hasPermission(PssPermission.SITE_MANAGER_SETTINGS_EDIT),
            Basestation.LOCAL.getRandomIdAsHex(),
            getLogic().isFetchSiteSecretUseful()
        );
    }

    @PUT
    @Path("site-manager")
    @PssPermissionRequired(PssPermission.SITE_MANAGER_SETTINGS_EDIT)
    public SiteManagerSettingsAdto saveSiteManagerConfig(SiteManagerSettingsAdto adto) {
        // Runs before the lock is taken, so an invalid combination never reaches the updater.
        returnBadRequestIfAnySettingsInvalid(adto);
        updateSettings(adto, settings -> {
            // Connect true updates the site settings; the validator has already rejected connect
            // together with delete. Connect false with delete false also updates, storing connect
            // as false with the submitted values. Only connect false with delete true clears the
            // configuration.
            if (adto.siteManagerConnectToServer || !adto.siteManagerDeleteServerConfiguration) {
                // The password is passed only when isPasswordUpdated accepts the submitted value;
                // otherwise null is passed, and updateVdsSiteSettings decides what null means.
                settings.updateVdsSiteSettings(
                    adto.siteManagerConnectToServer,
                    adto.siteManagerServerRmiHost,
                    adto.siteManagerServerRmiPort,
                    adto.siteManagerServerRmiUseSsl,
                    adto.siteManagerSiteIdentifier,
                    isPasswordUpdated(adto.siteManagerSitePassword) ? adto.siteManagerSitePassword : null,
                    adto.siteManagerFetchSiteSecret
                );
            } else {
                settings.clearVdsConfiguration();
                // This reset runs inside the updater lambda, so it happens while the settings lock
                // is held and before the settings logic saves or validates the change.
                getLogic().replicationLogic().resetConfigurationStateWithoutCentralBaseStationId();
            }
        });
        return getSiteManagerConfig();
    }

    /**
     * Checks apply only when connecting. Host, port and identifier are tested in that order and
     * only the first failure is reported; the connect-and-delete conflict is checked after them.
     * For example, an empty host with the delete flag set yields "Server address is required".
     */
    private void returnBadRequestIfAnySettingsInvalid(SiteManagerSettingsAdto adto) {
        if(adto.siteManagerConnectToServer) {
            if(StringUtil.isEmpty(adto.siteManagerServerRmiHost)) {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Server address is required").build());
            } else if(adto.siteManagerServerRmiPort < 1 || adto.siteManagerServerRmiPort > 65535) {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Server port must be in the range 1-65535").build());
            } else if(StringUtil.isEmpty(adto.siteManagerSiteIdentifier)) {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Site identifier is required").build());
            }
            if (adto.siteManagerDeleteServerConfiguration) {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Cannot simultaneously enable and delete server configuration").build());
            }
        }
    }

    @Path("/rtsp")
    public RtspSettingsResource getRtspSettings() {
        return new RtspSettingsResource(getResourceContext());
    }

    @Path("/locale")
    public LocaleSettingsResource getLocaleSettings() {
        return new LocaleSettingsResource(getResourceContext());
    }

    @Path("/web-server")
    public WebServerSettingsResource getWebServerSettings() {
        return new WebServerSettingsResource(getResourceContext());
    }

    @Path("/clearance")
    public ClearanceAuthSettingsResource getClearanceAuthSettings() {
        return new ClearanceAuthSettingsResource(getResourceContext());
    }

    @Path("/streaming-server")
    public StreamingServerSettingsResource getStreamingServerSettingsResource() {
        return new StreamingServerSettingsResource(getResourceContext());
    }

    @Path("/email-properties")
    public EmailPropertiesSettingsResource getEmailPropertiesSettingsResource() {
        return new EmailPropertiesSettingsResource(getResourceContext());
    }

    @Path("/external-notifications")
    public ExternalNotificationSettingsResource getExternalNotificationsSettingsResource() {
        return new ExternalNotificationSettingsResource(getResourceContext());
    }

    @Path("/api-key-management")
    public ApiKeyManagementSettingsResource getApiKeyManagementSettingsResource() {
        return dependencyResolver.getInstanceOf(ApiKeyManagementSettingsResource.class);
    }

    @Path("/cryptography")
    public CryptographySettingsResource getCryptographySettingsResource() {
        return new CryptographySettingsResource(getResourceContext());
    }

    @GET
    @Path("/auto-fetch")
    @PssPermissionRequired(PssPermission.AUTO_FETCH_SETTINGS_VIEW)
    public AutoFetchSettingsAdto getAutoFetchConfig() {
        return new AutoFetchSettingsAdto(
            getSettings(),
            !hasPermission(PssPermission.AUTO_FETCH_SETTINGS_EDIT)
        );
    }

    @PUT
    @Path("/auto-fetch")
    @PssPermissionRequired(PssPermission.AUTO_FETCH_SETTINGS_EDIT)
    public AutoFetchSettingsAdto saveAutoFetchConfig(AutoFetchSettingsAdto adto) {
        // A null DTO or out-of-range hours are rejected before updateSettings is reached.
        validateAutoFetchSettings(adto);
        updateSettings(adto, settings -> settings.updateVdsAutoFetchSettings(
            adto.autoFetchMetadata,
            adto.autoFetchFootage,
            adto.congestionWarningEnabled,
            adto.congestionWarningTimeHours,
            adto.autoCancelEnabled,
            adto.autoCancelTimeHours
        ));
        return getAutoFetchConfig();
    }

    @GET
    @Path("/configuration-replication")
    @PssPermissionRequired(PssPermission.CONFIGURATION_REPLICATION_SETTINGS_VIEW)
    public ConfigurationReplicationSettingsAdto getConfigurationReplicationConfig() {
        return new ConfigurationReplicationSettingsAdto(
            getSettings(),
            !hasPermission(PssPermission.CONFIGURATION_REPLICATION_SETTINGS_EDIT)
        );
    }

    @PUT
    @Path("/configuration-replication")
    @PssPermissionRequired(PssPermission.CONFIGURATION_REPLICATION_SETTINGS_EDIT)
    public ConfigurationReplicationSettingsAdto saveConfigurationReplicationConfig(ConfigurationReplicationSettingsAdto adto) {
        validateConfigurationReplicationSettings(adto);
        // Several parameters take the same flag: replicateDeviceProfiles fills the fourth to sixth
        // positions, and replicateDeletionPolicies fills the seventh to tenth and the last.
        // Changing one of these flags therefore changes every position it feeds.
        updateSettings(adto, settings -> settings.updateVdsReplicationSettings(
            adto.replicateKeys,
            adto.replicateRoles,
            adto.replicateUsers,
            adto.replicateDeviceProfiles,
            adto.replicateDeviceProfiles,
            adto.replicateDeviceProfiles,
            adto.replicateDeletionPolicies,
            adto.replicateDeletionPolicies,
            adto.replicateDeletionPolicies,
            adto.replicateDeletionPolicies,
            adto.replicateUserDefinedFields,
            adto.replicateSynchroniseClocks,
            adto.replicateDeviceImages,
            adto.replicateDeletionPolicies
        ));
        return getConfigurationReplicationConfig();
    }

    @Path("/firmware-settings")
    public FirmwareSettingsResource getFirmwareAutoUpgradeResource() {
        return new FirmwareSettingsResource(getResourceContext());
    }


    @Path("/authentication")
    public AuthenticationSettingsResource getAuthenticationSettingsResource() {
        return new AuthenticationSettingsResource(getResourceContext());
    }

    @Path("/two-factor-authentication")
    public TwoFactorAuthenticationSettingsResource getTwoFactorAuthenticationSettingsResource() {
        return new TwoFactorAuthenticationSettingsResource(getResourceContext());
    }

    @Path("/ccvault-config")
    public CCVaultSettingsResource getCCVaultSettingsResource() {
        return new CCVaultSettingsResource(getResourceContext());
    }

    @Path("/ccaware-config")
    public CCAwareSettingsResource getCCAwareSettingsResource() {
        return new CCAwareSettingsResource(getResourceContext());
    }

    @Path("/timecode-track-config")
    public TimecodeTrackSettingsResource getTimecodeTrackSettingsResource() {
        return new TimecodeTrackSettingsResource(getResourceContext());
    }

    @Path("/self-service")
    public SelfServiceSettingsResource getSelfServiceSettingsResource() {
        return new SelfServiceSettingsResource(getResourceContext());
    }

    @Path("/import-export-config")
    public ImportExportConfigResource getImportExportConfigResource() {
        return new ImportExportConfigResource(getResourceContext());
    }

    @GET
    @Path("/preview-features")
    @PssPermissionRequired(PssPermission.ADVANCED_SETTINGS_FILE_VIEW)
    public PreviewFeaturesAdto getPreviewFeatures() {
        // Preview features use the advanced settings file view and edit permissions, not
        // permissions of their own.
        return new PreviewFeaturesAdto(getSettings(), !hasPermission(PssPermission.ADVANCED_SETTINGS_FILE_EDIT));
    }

    @PUT
    @Path("/preview-features")
    @PssPermissionRequired(PssPermission.ADVANCED_SETTINGS_FILE_EDIT)
    public PreviewFeaturesAdto savePreviewFeatures(PreviewFeaturesAdto adto) {
        updateSettings(adto, settings -> settings.updatePreviewFeatureSettings(
            adto.enableVideoEncoder,
            adto.enableApxRadioIntegration,
            adto.enableExperimentalUi,
            adto.enableWgRemoteRecord,
            adto.enableGcpStorage,
            adto.enableMediaSearchOnMap,
            adto.enableAssistedTranscriptionSettings
        ));
        return getPreviewFeatures();
    }

    @Path("/device-security")
    public DeviceSecuritySettingsResource getDeviceSecurityResource() {
        return new DeviceSecuritySettingsResource(getResourceContext());
    }

    /**
     * Both hour values must be within 1-9999 whatever their enabled flags are, so
     * autoCancelEnabled false with autoCancelTimeHours 0 is still rejected. The auto-cancel error
     * is reported first when both values are invalid.
     */
    private void validateAutoFetchSettings(AutoFetchSettingsAdto adto) {
        if(adto == null) {
            throw noData();
        }
        if(adto.autoCancelTimeHours < 1 || adto.autoCancelTimeHours > 9999) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Auto-cancel time must be in the range 1-9999").build());
        } else if(adto.congestionWarningTimeHours < 1 || adto.congestionWarningTimeHours > 9999) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Congestion warning time must be in the range 1-9999").build());
        }
    }

    @Path("/usb-transfer")
    public UsbTransferSettingsResource getUsbTransferSettingsResource() {
        // This sub-resource and the ones below are taken from the resolver, like the other
        // resolver-built sub-resources above.
        return dependencyResolver.getInstanceOf(UsbTransferSettingsResource.class);
    }

    @Path("/certificates/trustedtimestamp")
    public TrustedTimestampCertificatesResource getTrustedTimestampCertificatesResource() {
        return new TrustedTimestampCertificatesResource(getResourceContext());
    }

    @Path("/rfid-settings")
    public RfidSettingsResource getRfidSettingsResource() {
        return dependencyResolver.getInstanceOf(RfidSettingsResource.class);
    }

    @Path("/portal-settings")
    public MsiPortalSettingsResource getMsiPortalSettingsResource() {
        return dependencyResolver.getInstanceOf(MsiPortalSettingsResource.class);
    }

    @Path("/pendo-analytics-settings")
    public PendoAnalyticsSettingsResource getPendoAnalyticsSettingsResource() {
        return dependencyResolver.getInstanceOf(PendoAnalyticsSettingsResource.class);
    }

    @Path("/image-analysis-settings")
    public ImageAnalysisSettingsResource getImageAnalysisSettingsResource() {
        return dependencyResolver.getInstanceOf(ImageAnalysisSettingsResource.class);
    }

    @Path("/recording-review")
    public RecordingReviewSettingsResource getRecordingReviewSettings() {
        return dependencyResolver.getInstanceOf(RecordingReviewSettingsResource.class);
    }

    /**
     * Enabling user replication requires role replication. For example, replicateUsers true with
     * replicateRoles false gives a 400, while roles without users is accepted.
     */
    private void validateConfigurationReplicationSettings(ConfigurationReplicationSettingsAdto adto) {
        if(adto == null) {
            throw noData();
        }
        if(adto.replicateUsers && !adto.replicateRoles) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Cannot replicate users without replicating roles & password rules").build());
        }
    }


    /**
     * Applies the function to the settings returned by get() and returns its result; no update
     * lock is taken here.
     */
    public static <T> T withLocked(PssResource res, Function<Settings, T> consumer) {
        return consumer.apply(res.getLogic().getSettings().get());
    }

    /**
     * Shared update path, used here and by sub-resources that pass themselves as res. A version of
     * 0 counts as not sent. Under the update lock, the version of the new copy must equal the
     * version the client sent: a client that read version 7 gets an optimistic lock violation
     * (errorSettingsStale) if another update has already changed it to 8. Then the updater is
     * applied and the settings logic runs with the audit session.
     */
    public static void updateSettings(PssResource res, BaseSettingsAdto adto, Consumer<Settings> updater) {
        if(adto == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Settings data not sent").build());
        } else if(adto.settingsVersion == 0) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Settings version not sent").build());
        }
        // try-with-resources releases the update lock even when the version check, the updater or
        // the settings logic throws.
        try(SettingsController.SettingsUpdateLock lockedSettings = res.getLogic().getSettings().lockForUpdate()) {
            // The updater changes the new copy held by the lock; the changes take effect only
            // through the settings logic below.
            Settings settings = lockedSettings.getNew();
            if(settings.getVersion() != adto.settingsVersion) {
                throw new PssWebApplicationException(ErrorAdto.Code.OPTIMISTIC_LOCK_VIOLATION, "errorSettingsStale");
            }
            updater.accept(settings);
            SettingsValidator.SettingsUpdateReport report = res.getLogic().settingsLogic().updateSettings(lockedSettings, res.getAuditSession());
            // A report that is not OK gives a generic 400 without the report's details.
            if (!report.isOk()) {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Settings update failed").build());
            }
        }
    }

    private Settings getSettings() {
        // The current settings as returned by the controller, read without the update lock; every
        // GET handler builds its DTO from this.
        return getLogic().getSettings().get();
    }

    @Deprecated
    private void updateSettings(BaseSettingsAdto adto, Consumer<Settings> updater) {
        // Delegates to the static version with this resource as the source of logic and audit
        // session.
        updateSettings(this, adto, updater);
    }
}
