/*
 * Builds the JAX-RS configuration for the web server: the fixed list of provider classes, the
 * invoker name and the set of root resource classes. Callers get each list either as Class objects
 * or as a string of class names produced by classList. The root resource set is rebuilt on every
 * call from five caller flags and two licensed optional feature checks, so the same flags can
 * yield different sets if the licence changes. Nothing is cached except the provider names, which
 * are computed once when the class loads.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.webserver.PssWadlGenerator;
import com.albenex.pss.manager.webserver.api.compliance.ComplianceResource;
import com.albenex.pss.manager.webserver.api.genetec.GenetecResource;
import com.albenex.pss.manager.webserver.api.settings.watermark.WatermarkSettingsResource;
import com.albenex.pss.manager.webserver.api.usbtransfer.UsbTransferAgentResource;
import com.albenex.pss.manager.webserver.auth.PssJaxrsInvokerOrchestrator;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;

public class PssWebService {

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                      Providers
    //
    @SuppressWarnings({"rawtypes"})
    public static final Class<?>[] PROVIDERS = {
            // Marshalling
            EscapedStringTextProvider.class,
            GsonJsonProvider.class,
                    
            // Files
            FileStoreFileProvider.class,
            
            // Filters
            ResponseHttpHeadersResponseFilter.class,

            // Exception Mappers
            PssWebApplicationExceptionMapper.class,
            PssFallbackExceptionMapper.class,

            // WADL generator and documentation
            PssWadlGenerator.class
    };
    /**
     * Evaluated once during static initialisation, so it must stay below PROVIDERS. Java runs
     * static initialisers in textual order, and moving this line above the array would hand
     * classList a null array and fail class loading.
     */
    public static final String PROVIDER_NAMES = classList(PROVIDERS);

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                      Invoker
    //                                          
    public static final String INVOKER_NAME = PssJaxrsInvokerOrchestrator.class.getName();
    /**
     * Appends the flag to the fixed invoker class name, so passing true yields INVOKER_NAME
     * followed by "(verboseLogging=true)". The class name part never changes; only the suffix
     * varies.
     */
    public static String getInvokerName(boolean verboseLogging) {
        return INVOKER_NAME + "(verboseLogging=" + verboseLogging + ")";
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                  Root Resources
    //
    public static Class<?>[] getRootResourceClasses(boolean allowExternalAgent, boolean useMainApiClasses, boolean offerProductionResource, boolean offerStandbyModeResource, boolean samlEnabled) {
        // Classes are appended in a fixed order: always-present resources, then external agent,
        // production, main API and standby resources as each flag allows. With every flag false
        // the result holds only the nine unconditional resources, plus SamlResource if samlEnabled
        // is true.
        ArrayList<Class<?>> classes = new ArrayList<>();

        // Always present
        classes.add(AccountResource.class);
        classes.add(FeedsResource.class);
        classes.add(TimeResource.class);
        classes.add(SupportResource.class);
        classes.add(ClientLogResource.class);
        classes.add(ServerPublicStatusResource.class);
        classes.add(ConnectionInfoResource.class);
        classes.add(MediaGroupsResource.class);
        classes.add(MediaSessionResource.class);
        // SAML is the only optional resource in the always-present group and depends solely on the
        // caller's flag, not on a licence check.
        if (samlEnabled) {
            classes.add(SamlResource.class);
        }

        // External Agent
        if (allowExternalAgent) {
            classes.add(ExternalAgentResource.class);
            classes.add(CompanionAppAgentResource.class);
            // The licence check runs only when allowExternalAgent is true, so
            // ExternalBasAgentResource never appears without the other two agent resources.
            if (PssOptionalFeature.hasBas()) {
                classes.add(ExternalBasAgentResource.class);
            }
        }

        // Production resources
        if (offerProductionResource) {
            classes.add(ProductionResource.class);
        }

        // APIs
        if (useMainApiClasses) {

            // Standard PSS client APIs
            classes.add(VideoFilesResource.class);
            classes.add(IncidentsResource.class);
            classes.add(DevicesResource.class);
            classes.add(StateResource.class);
            classes.add(PssUsersResource.class);
            classes.add(RolesResource.class);
            classes.add(ExportsResource.class);
            classes.add(ExportRecordingsResource.class);
            classes.add(AuditLogsResource.class);
            classes.add(ReportsResource.class);
            classes.add(SettingsResource.class);
            classes.add(OidcAdministrationResource.class);
            classes.add(WatermarkSettingsResource.class);
            classes.add(VdsSiteAccountsResource.class);
            classes.add(VdsSiteExportsResource.class);
            classes.add(GridStatusResource.class);
            classes.add(DashboardMessagesResource.class);
            classes.add(AnonymousAccessUrlResource.class);
            classes.add(DockControllersResource.class);
            classes.add(ServerResource.class);
            classes.add(LiveStatsResource.class);
            classes.add(AppWarningsResource.class);
            classes.add(LocaleResource.class);
            classes.add(ThemeResourcesResource.class);
            classes.add(WebServerResource.class);
            classes.add(VdsHandlerResource.class);
            classes.add(PlatformResource.class);
            classes.add(GridFilesystemResource.class);
            classes.add(BootstrapResource.class);
            classes.add(LegalResource.class);
            classes.add(GenetecResource.class);
            classes.add(ImportProfileResource.class);
            classes.add(AssetImportsResource.class);
            classes.add(TvmWallsResource.class);
            classes.add(TvmEventsResource.class);
            classes.add(CCVaultV2Resource.class);
            // Only this resource within the main API group is gated by a licensed feature. It is
            // checked at call time, so two calls with identical flags can differ if the licence
            // state changes in between.
            if (PssOptionalFeature.hasVideoEdgeNvr()) {
                classes.add(VideoEdgeNvrResource.class);
            }
            classes.add(PrivilegeElevationResource.class);
            classes.add(SelfServicesResource.class);
            classes.add(DemsMigrationResource.class);
            classes.add(NotificationsResource.class);
            classes.add(AnonAccessLinkResource.class);
            classes.add(CalipsaRedactionCallbackResource.class);
            classes.add(RedactionProjectsResource.class);
            classes.add(AuditLocaleResource.class);
            classes.add(UsbTransferAgentResource.class);
            classes.add(PendoAnalyticsResource.class);
            classes.add(DownloadChecksumResource.class);
            classes.add(SystemEventsResource.class);
            classes.add(DeviceGroupsResource.class);
            classes.add(BeaconGroupsResource.class);
            classes.add(TranscriptionsResource.class);
            classes.add(PushNotificationsResource.class);
            classes.add(RecordingsResource.class);
            classes.add(ComplianceResource.class);
            classes.add(RecordingReviewsResource.class);
        }

        // If on standby
        if (offerStandbyModeResource) {
            // Added independently of useMainApiClasses, so a server can expose the standby
            // resource with or without the main API classes.
            classes.add(StandbyModeResource.class);
        }

        // Returns a new array on each call. Callers may modify it without affecting later calls.
        return classes.toArray(new Class<?>[classes.size()]);
    }
    public static String getRootResourceClassNames(boolean allowExternalAgent, boolean useMainApiClasses, boolean offerProductionResource, boolean offerStandbyModeResource, boolean samlEnabled) {
        // Rebuilds the class array rather than caching it, so the feature checks are evaluated
        // again and the names always match what getRootResourceClasses would return at this
        // moment.
        return classList(getRootResourceClasses(allowExternalAgent, useMainApiClasses, offerProductionResource, offerStandbyModeResource, samlEnabled));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                  Internal Utilities
    //
    static String classList(Class<?>[] classes) {
        // The list is presized to the array length and filled in array order, so the names keep
        // the same order as the classes. An empty array produces an empty list.
        ArrayList<String> classNames = new ArrayList<>(classes.length);
        for (Class<?> cls : classes)
            classNames.add(cls.getName());
        // The format of the joined string is set entirely by StringUtil.cList. PROVIDER_NAMES and
        // getRootResourceClassNames share this format.
        return StringUtil.cList(classNames);
    }
}
