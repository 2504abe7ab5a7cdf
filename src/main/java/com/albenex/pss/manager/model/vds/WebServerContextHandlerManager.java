/*
 * Builds the Jetty handler tree for the web server: a collection holding a TRACE-blocking handler,
 * an optional OIDC context, and one servlet context at "/" with filters, static-resource servlets,
 * application servlets, the media servlet and a CXF JAX-RS API servlet. The constructor reads the
 * worker and external-agent flags and registers the header options as a server listener.
 * createWebserverHandler then wires everything using those flags and the init settings. It also
 * writes static fields on MediaServlet, Mp4FileVideoSource and MediaGroupBatchImpl, so those
 * values are shared process-wide. shutdown removes the listener and must come last, because
 * createWebserverHandler dereferences the header options it clears.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.vds.proxy.VdsCvmProxyServlet;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.PssCentralDispatch;
import com.albenex.pss.manager.webserver.PssOpenApiFeature;
import com.albenex.pss.manager.webserver.PssThemeRedirectServlet;
import com.albenex.pss.manager.webserver.PssWebRootServlet;
import com.albenex.pss.manager.webserver.PssWebServlet;
import com.albenex.pss.manager.webserver.TempFileAccessServlet;
import com.albenex.pss.manager.webserver.TempMediaAccessServlet;
import com.albenex.pss.manager.webserver.api.MediaGroupBatchImpl;
import com.albenex.pss.manager.webserver.api.PssGeneralExceptionMapper;
import com.albenex.pss.manager.webserver.api.PssWebAnonymousAccessServlet;
import com.albenex.pss.manager.webserver.api.PssWebService;
import com.albenex.pss.manager.webserver.api.PssWebServiceFeedServlet;
import com.albenex.pss.manager.webserver.api.PssWebServiceWebSocketFeedServlet;
import com.albenex.pss.manager.webserver.api.PssWebUploadServlet;
import com.albenex.pss.manager.webserver.api.live.LiveViewServlet;
import com.albenex.pss.manager.webserver.auth.PssApiKeyBasicAuthenticator;
import com.albenex.pss.manager.webserver.auth.PssApiKeyBearerAuthenticator;
import com.albenex.pss.manager.webserver.auth.PssApiKeyDigestAuthenticator;
import com.albenex.pss.mediaserver.MediaServlet;
import com.albenex.pss.mediaserver.PssMediaRequestResourceProvider;
import com.albenex.pss.mediaserver.RequestLimiter;
import com.albenex.pss.mediaserver.TimecodeTrackMetadataBuilder;
import com.albenex.pss.mediaserver.TimecodeTrackMetadataBuilderImpl;
import com.albenex.pss.mediaserver.response.PassthroughHelper;
import com.albenex.pss.mediaserver.timecode.TimecodeTrackElementMapperImpl;
import com.albenex.pss.mediaserver.video.Mp4FileVideoSource;
import com.albenex.pss.mediaserver.watermark.WatermarkSuppressionAuditorImpl;
import com.albenex.pss.micrometer.MicrometerMetricsFeatureBuilder;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.Mp4ParseUtil;

import jakarta.servlet.DispatcherType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.feature.AbstractPortableFeature;
import org.apache.cxf.feature.DelegatingFeature;
import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;
import org.eclipse.jetty.ee10.servlet.ErrorHandler;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ResourceServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.SessionHandler;
import org.eclipse.jetty.ee10.servlets.DoSFilter;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.resource.URLResourceFactory;
import org.springframework.web.filter.RequestContextFilter;

public class WebServerContextHandlerManager {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;

    /**
     * Read once from VdsSettings at construction and passed to
     * PssWebService.getRootResourceClasses to choose which API resource classes are exposed.
     */
    private final boolean isExternalAgentServer;

    /**
     * When true, the app UI, root, anonymous, live view, central dispatch, site proxy and OIDC
     * endpoints are not registered, and the root-resource lookup receives false for its second
     * argument.
     */
    private final boolean isWorker;

    /**
     * Replaced on every createWebserverHandler call; setContextHandlerAttributes writes to
     * whichever instance was created last.
     */
    private ServletContextHandler contextHandler;

    /**
     * Non-null only when the OS supports the codec server; setupMediaServletIfPossible relies on
     * that null check.
     */
    private MediaServlet mediaServlet;

    /**
     * Shared by the global filter, the static servlets and the root servlet; set to null by
     * shutdown, after which createWebserverHandler would fail on it.
     */
    private HttpHeaderOptions httpHeaderOptions;

    /**
     * Built once per manager and handed to the media servlet during setup.
     */
    private final TimecodeTrackMetadataBuilder timecodeTrackMetadataBuilder;

    public WebServerContextHandlerManager(final Logic logic) {
        this.logic = logic;

        this.httpHeaderOptions = new HttpHeaderOptions(logic);

        // Registering here pairs with the removal in shutdown; the same instance must be kept to
        // unregister it.
        logic.addServerListener(httpHeaderOptions);

        final VdsSettings vdsSettings = logic.getSettings()
                .vdsSettings();
        this.isExternalAgentServer = vdsSettings.isExternalAgentServer();
        this.isWorker = vdsSettings.isWorker();

        this.timecodeTrackMetadataBuilder = new TimecodeTrackMetadataBuilderImpl(new TimecodeTrackElementMapperImpl());
    }

    /**
     * The null check plus nulling the field makes a second call a no-op.
     */
    public void shutdown() {
        if (httpHeaderOptions != null) {
            logic.removeServerListener(httpHeaderOptions);
            httpHeaderOptions = null;
        }
    }

    /**
     * Handlers are added in this order: trace blocker, OIDC context if created, then the main
     * context at "/". The caller-supplied session handler replaces the one created by the SESSIONS
     * option.
     */
    public ContextHandlerCollection createWebserverHandler(SessionHandler sessionManager) {
        String path = "/";

        InitSettings initSettings = logic.getInitSettings();
        String webResourceDirectory = initSettings.getWebServerFileRoot();
        String themeResourcesPath = logic.themeResourceLogic().getThemeResourcesDir()
                .toString();

        contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        contextHandler.setSessionHandler(sessionManager);

        ContextHandlerCollection result = new ContextHandlerCollection();

        result.addHandler(new BlockHttpTraceHandler());

        // Limited to REQUEST dispatches, so forwards, includes and error dispatches are not
        // validated again; it is added before the header filter, so it runs first when both match.
        contextHandler.addFilter(UriValidatorFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));

        contextHandler.addFilter(new FilterHolder(httpHeaderOptions.getGlobalFilter()), "*", EnumSet.of(DispatcherType.REQUEST));

        // One setting controls both flags, so servlet names and stack traces on error pages are
        // either both shown or both hidden.
        ErrorHandler errorHandler = new ErrorHandler();
        errorHandler.setShowServlet(initSettings.getShowWebServerExceptionStackTraces());
        errorHandler.setShowStacks(initSettings.getShowWebServerExceptionStackTraces());
        contextHandler.setErrorHandler(errorHandler);

        // Font extensions are registered so the static servlets send a content type for web fonts.
        MimeTypes.Mutable mimeTypes = contextHandler.getMimeTypes();
        mimeTypes.addMimeMapping("eot", "application/vnd.ms-fontobject");
        mimeTypes.addMimeMapping("otf", "application/font-sfnt");
        mimeTypes.addMimeMapping("ttf", "application/font-sfnt");
        mimeTypes.addMimeMapping("woff", "application/font-woff");
        mimeTypes.addMimeMapping("woff2", "application/font-woff2");

        configureBaseResource(contextHandler, webResourceDirectory);

        // Everything in this block runs only where the codec server is supported; the static
        // assignments affect every MediaServlet and Mp4FileVideoSource in the process.
        if (OsUtil.isCodecServerSupported()) {
            Mp4ParseUtil.setupAndCheckAssertions();

            MediaServlet.SLUG_REQUEST_MS = initSettings.getMediaRequestSlugMs();

            PassthroughHelper.init(initSettings.getMediaRequestH264PassthroughFlags());

            // The current static value is handed to each getter, and whatever the getter returns
            // replaces it.
            Mp4FileVideoSource.MAX_MOV_ATOM_SIZE = initSettings.getMaxMp4MovAtomSize(Mp4FileVideoSource.MAX_MOV_ATOM_SIZE);
            Mp4FileVideoSource.MAX_INDEX_ENTRIES = initSettings.getMaxMp4IndexEntries(Mp4FileVideoSource.MAX_INDEX_ENTRIES);

            // Zero or negative slug values produce no warning.
            if (MediaServlet.SLUG_REQUEST_MS > 0) {
                LOG.warn("Slugging all media requests by %sms", MediaServlet.SLUG_REQUEST_MS);
            }

            // The servlet must be stored in the field before setupMediaServletIfPossible, which
            // skips setup when the field is null.
            mediaServlet = new SecureMediaServlet();
            ServletHolder pssWebUncachedStaticHolder = new ServletHolder(mediaServlet);
            contextHandler.addServlet(pssWebUncachedStaticHolder, "/media/*");
            setupMediaServletIfPossible();
        }

        // Set whether or not the codec server is supported.
        MediaGroupBatchImpl.USE_COOKIE_SECURITY = initSettings.useCookieSecurityForMediaRequests();

        // With pathInfoOnly, only the part after the mapping prefix is resolved, e.g.
        // /app-static/uncached/js/a.js is served from <root>/pss-web/js/a.js; no-store stops any
        // caching.
        ResourceServlet pssWebUncachedStaticServlet = new SecureDefaultServlet(httpHeaderOptions);
        ServletHolder pssWebUncachedStaticHolder = new ServletHolder(pssWebUncachedStaticServlet);
        pssWebUncachedStaticHolder.setInitParameter("acceptRanges", "true");
        pssWebUncachedStaticHolder.setInitParameter("dirAllowed", "false");
        pssWebUncachedStaticHolder.setInitParameter("pathInfoOnly", "true");
        // normalize removes "." and ".." segments before the path becomes a file URI.
        pssWebUncachedStaticHolder.setInitParameter("baseResource", Path.of(webResourceDirectory, "pss-web").normalize().toUri().toString());
        pssWebUncachedStaticHolder.setInitParameter("cacheControl", "max-age=0, no-cache, no-store");
        pssWebUncachedStaticHolder.setInitParameter("gzip", "true");
        pssWebUncachedStaticHolder.setInitParameter("etags", "true");

        contextHandler.addServlet(pssWebUncachedStaticHolder, "/app-static/uncached/*");

        HtmlNonceServlet htmlNonceServlet = new HtmlNonceServlet(webResourceDirectory);
        ServletHolder htmlNonceHolder = new ServletHolder(htmlNonceServlet);
        htmlNonceHolder.setInitParameter("cacheControl", "max-age=0, no-cache, no-store");
        contextHandler.addServlet(htmlNonceHolder, "/app-static/uncached/index.html");

        ResourceServlet pssWebStaticServlet = new SecureDefaultServlet(httpHeaderOptions);
        ServletHolder pssWebStaticStaticHolder = new ServletHolder(pssWebStaticServlet);
        pssWebStaticStaticHolder.setInitParameter("acceptRanges", "true");
        pssWebStaticStaticHolder.setInitParameter("dirAllowed", "false");
        pssWebStaticStaticHolder.setInitParameter("pathInfoOnly", "true");
        pssWebStaticStaticHolder.setInitParameter("baseResource", Path.of(webResourceDirectory, "pss-web").normalize().toUri().toString());
        pssWebStaticStaticHolder.setInitParameter("cacheControl", "max-age=0");
        pssWebStaticStaticHolder.setInitParameter("gzip", "true");
        pssWebStaticStaticHolder.setInitParameter("etags", "true");
        contextHandler.addServlet(pssWebStaticStaticHolder, "/app-static/*");

        PssThemeRedirectServlet pssWebThemeContentHeaderServlet = new PssThemeRedirectServlet();
        ServletHolder pssWebThemeContentHeaderHolder = new ServletHolder(pssWebThemeContentHeaderServlet);
        contextHandler.addServlet(pssWebThemeContentHeaderHolder, "/app-theme/*");

        ResourceServlet pssWebConfigServlet = new SecureDefaultServlet(httpHeaderOptions);
        ServletHolder pssWebConfigHolder = new ServletHolder(pssWebConfigServlet);
        pssWebConfigHolder.setInitParameter("acceptRanges", "true");
        pssWebConfigHolder.setInitParameter("dirAllowed", "false");
        pssWebConfigHolder.setInitParameter("pathInfoOnly", "true");
        // Unlike the two pss-web servlets, the base here is a canonical file path string rather
        // than a URI.
        pssWebConfigHolder.setInitParameter("baseResource", resourceBase(themeResourcesPath));
        pssWebConfigHolder.setInitParameter("cacheControl", "max-age=0");
        pssWebConfigHolder.setInitParameter("gzip", "true");
        pssWebConfigHolder.setInitParameter("etags", "true");
        contextHandler.addServlet(pssWebConfigHolder, "/app-theme-raw/*");

        if (!isWorker) {
            PssWebServlet pssWebAppServlet = new PssWebServlet();
            ServletHolder pssWebAppHolder = new ServletHolder(pssWebAppServlet);
            contextHandler.addServlet(pssWebAppHolder, "/app/*");

            // Direct "/" to the root resources handler and no one else
            contextHandler.addServlet(new ServletHolder(new PssWebRootServlet(httpHeaderOptions)), "/*");

            // One holder is mapped to four prefixes, so a single servlet instance serves all of
            // them.
            ServletHolder anonHolder = new ServletHolder(new PssWebAnonymousAccessServlet());
            contextHandler.addServlet(anonHolder, "/access/*");
            contextHandler.addServlet(anonHolder, "/incident/*");
            contextHandler.addServlet(anonHolder, "/custom/*");
            contextHandler.addServlet(anonHolder, "/download/*");

            ServletHolder liveViewHolder = new ServletHolder(new LiveViewServlet());
            contextHandler.addServlet(liveViewHolder, "/liveView/*");
        }

        contextHandler.addServlet(new ServletHolder(new PssWebUploadServlet()), "/api-upload/*");

        contextHandler.addServlet(new ServletHolder(new PssWebServiceFeedServlet()), "/api-feeds/*");

        contextHandler.addServlet(new ServletHolder(new PssWebServiceWebSocketFeedServlet()), "/api-ws-feeds/*");

        // Read eagerly so the lambda, which runs when the context starts, captures a plain value.
        final long maxBufferHeapSize = logic.getInitSettings()
                .getWebSocketFeedMaxBufferHeapSize();

        // Install a non-pooling websocket buffer pool capped at the configured heap size
        JettyWebSocketServletContainerInitializer.configure(contextHandler,
                (servletContext, container) -> {
                    // An already-present pool is left alone; the long is clamped to int, e.g.
                    // 3000000000 becomes 2147483647 while 1048576 stays as is.
                    if (servletContext.getAttribute("jetty.websocket.bufferPool") == null) {
                        int bufferSize = maxBufferHeapSize > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) maxBufferHeapSize;

                        // The false argument selects non-direct buffers.
                        ByteBufferPool bufferPool = new ByteBufferPool.Sized(ByteBufferPool.SIZED_NON_POOLING, false, bufferSize);

                        servletContext.setAttribute("jetty.websocket.bufferPool", bufferPool);
                    }
                });

        contextHandler.addServlet(new ServletHolder(new TempFileAccessServlet()), "/media-stream/*");
        
        contextHandler.addServlet(new ServletHolder(new TempMediaAccessServlet()), "/rmedia/*");

        boolean webApiVerbose = initSettings.getVerboseWebApiLogging();
        // Each root-resource class is resolved to one instance and passed as a singleton, so the
        // API serves shared instances.
        CXFNonSpringJaxrsServlet jaxrsServlet = new CXFNonSpringJaxrsServlet(getWebResourcesSingletons());

        // A fresh bus per call keeps this servlet's exception mapper, properties and features off
        // the default bus.
        Bus bus = BusFactory.newInstance()
                .createBus();

        bus.setProperty("javax.ws.rs.ext.ExceptionMapper", new PssGeneralExceptionMapper());

        // CXF keeps attachments up to 128000 bytes in memory.
        bus.setProperty("attachment-memory-threshold", 128000L);

        // The OpenAPI feature is always installed; metrics are added only when enabled.
        bus.setFeatures(createFeatures(initSettings));

        jaxrsServlet.setBus(bus);

        ServletHolder jaxrsHolder = new ServletHolder(jaxrsServlet);
        jaxrsHolder.setInitParameter("jaxrs.providers", PssWebService.PROVIDER_NAMES);
        // The verbose flag selects which invoker class is used.
        jaxrsHolder.setInitParameter("jaxrs.invoker", PssWebService.getInvokerName(webApiVerbose));
        jaxrsHolder.setInitParameter("jaxrs.static.subresources", "true");

        jaxrsHolder.setName("api");
        jaxrsHolder.setForcedPath("api");

        // Stores the Logic and the authenticators on the context under PssResource-* keys before
        // the API servlet is added.
        setContextHandlerAttributes();

        contextHandler.addServlet(jaxrsHolder, "/api/*");

        // Only the login throttle takes an IP whitelist; the site sync and site login throttles
        // pass null, so they get none.
        if (initSettings.isLoginPageAccessThrottled()) {
            FilterHolder dosFilterHolder = getDosFilter(initSettings.getLoginPageThrottleMaxRequestsPerSec(),
                    initSettings.getLoginPageThrottleDelayResponseMs(), initSettings.getLoginPageThrottleIpWhitelist());
            contextHandler.addFilter(dosFilterHolder, "/api/account/login", EnumSet.of(DispatcherType.REQUEST));
        }

        if (initSettings.isSiteSyncThrottleEnabled()) {
            FilterHolder dosFilterHolder = getDosFilter(initSettings.getSiteSyncThrottleMaxRequestsPerSec(),
                    initSettings.getSiteSyncThrottleDelayResponseMs(), null);
            contextHandler.addFilter(dosFilterHolder, "/vds/exports/*", EnumSet.of(DispatcherType.REQUEST));
        }

        if (initSettings.isSiteLoginThrottleEnabled()) {
            FilterHolder dosFilterHolder = getDosFilter(initSettings.getSiteLoginThrottleMaxRequestsPerSec(),
                    initSettings.getSiteLoginThrottleDelayResponseMs(), null);
            contextHandler.addFilter(dosFilterHolder, "/vds/login", EnumSet.of(DispatcherType.REQUEST));
        }

        // Covers every dispatch type and is added after the filters above, so for matching
        // requests it runs after them.
        contextHandler.addFilter(RequestContextFilter.class, "/*", EnumSet.allOf(DispatcherType.class));

        configureVerboseLogging(webApiVerbose, jaxrsHolder);

        // Central dispatch and the site proxy exist only on non-worker nodes.
        if (!isWorker) {
            contextHandler.addServlet(new ServletHolder(new PssCentralDispatch(logic)), "/vds/*");
            contextHandler.addServlet(new ServletHolder(new VdsCvmProxyServlet()), "/site/*");
        }

        // The built-in OIDC provider, when enabled, is its own context at /oidc
        if (!isWorker) {
            OidcWebServerContextFactory.createContext(logic, httpHeaderOptions.getGlobalFilter()).ifPresent(result::addHandler);
        }

        // The context path is set last, just before the main context joins the collection behind
        // the trace and OIDC handlers.
        contextHandler.setContextPath(path);
        result.addHandler(contextHandler);
        return result;
    }

    /***
     * Add interceptors to mask potentially sensitive request and response data
     */
    private static void configureVerboseLogging(final boolean verbose, ServletHolder jaxrsHolder) {
        // When verbose is false no interceptor parameters are set, so API traffic is not logged
        // through these interceptors.
        if (verbose) {
            jaxrsHolder.setInitParameter("jaxrs.inInterceptors", "com.albenex.pss.manager.webserver.api.logging.MaskingInInterceptor");
            jaxrsHolder.setInitParameter("jaxrs.outInterceptors", "com.albenex.pss.manager.webserver.api.logging.MaskingOutInterceptor");
        }
    }
    /** Build a DoSFilter that limits the request rate */
    static FilterHolder getDosFilter(int maxRequestsPerSec, int delayMs, String ipWhitelist) {
        // Each call builds a new holder, so every throttled path gets its own DoSFilter with its
        // own counters; e.g. (5, 1000, null) gives maxRequestsPerSec "5", delayMs "1000" and no
        // whitelist.
        FilterHolder dosFilterHolder = new FilterHolder(DoSFilter.class);
        dosFilterHolder.setInitParameter("maxRequestsPerSec", String.valueOf(maxRequestsPerSec));
        dosFilterHolder.setInitParameter("delayMs", String.valueOf(delayMs));

        // A null or empty whitelist omits the parameter entirely rather than setting it to an
        // empty value.
        if (!StringUtil.isEmpty(ipWhitelist)) {
            dosFilterHolder.setInitParameter("ipWhiteList", ipWhitelist);
        }

        return dosFilterHolder;
    }

    private List<DelegatingFeature<? extends AbstractPortableFeature>> createFeatures(InitSettings initSettings) {
        // Builds an immutable list; the metrics feature, when enabled, comes second after the
        // OpenAPI feature.
        return initSettings.isMicrometerMetricsFeatureEnabled() ? List.of(PssOpenApiFeature.create(), MicrometerMetricsFeatureBuilder.createDefault(initSettings))
                : List.of(PssOpenApiFeature.create());
    }

    private Set<Object> getWebResourcesSingletons() {
        // The root classes depend on external-agent mode, non-worker mode, production mode, grid
        // standby mode and the SAML preview setting; the dependency resolver supplies each
        // instance, and collecting into a Set drops instances that compare equal.
        return Arrays.stream(PssWebService.getRootResourceClasses(isExternalAgentServer, !isWorker, logic.productionMode(), logic.gridLogic().isStandbyMode(),
                        logic.getInitSettings().isSamlPreviewEnabled()))
                .map(clazz -> logic.dependencyResolver().getInstanceOf(clazz))
                .collect(Collectors.toSet());
    }

    private void setContextHandlerAttributes() {
        // All three authenticators use the realm "API Login"; digest and bearer are always
        // present, while basic exists only when enabled in the init settings.
        contextHandler.setAttribute("PssResource-Logic", logic);

        contextHandler.setAttribute("PssResource-DigestAuthenticator", new PssApiKeyDigestAuthenticator("API Login", logic));

        if (logic.getInitSettings().getApiKeyWithBasicAuthEnabled()) {
            contextHandler.setAttribute("PssResource-BasicAuthenticator", new PssApiKeyBasicAuthenticator("API Login", logic));
        }

        contextHandler.setAttribute("PssResource-BearerAuthenticator", PssApiKeyBearerAuthenticator.create("API Login", logic));
    }

    /**
     * The canonical path resolves "." and ".." segments and symbolic links; if that throws
     * IOException, the path is returned exactly as given.
     */
    private String resourceBase(String path) {
        File file = new File(path);
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getPath(); // To _hope_ something can work with it.
        }
    }

    private void setupMediaServletIfPossible() {
        // Does nothing unless the codec block in createWebserverHandler created the servlet.
        if (mediaServlet != null) {
            InitSettings initSettings = logic.getInitSettings();
            PssMediaRequestResourceProvider provider = new PssMediaRequestResourceProvider(logic.gridLogic().getReadableMediaResourceStore(),

                    logic.getFileStoreFileRefResolver(), new WatermarkSuppressionAuditorImpl(logic), initSettings);

            // Stays null when rate limiting is disabled, and is passed to setup that way.
            RequestLimiter limiter = null;

            if (initSettings.getMediaServerRateLimitEnabled()) {
                limiter = new RequestLimiter(initSettings.getMediaServerRateLimitThumbs(), initSettings.getMediaServerRateLimitPlayback());
            }

            mediaServlet.setup(logic.getCodecManager(), provider, logic.getLiveStatsTracker(), logic.gridLogic().getNodeName(), limiter,
                    timecodeTrackMetadataBuilder);

            // The local media-session handler is registered only when the codec manager reports
            // workers.
            if (logic.getCodecManager().hasWorkers()) {
                logic.gridLogic().getMediaSessionRequestHandler().addLocalHandler();
            }
        }
    }

    private void configureBaseResource(ServletContextHandler contextHandler, String webResourceDirectory) {
        // The directory string is passed to the factory unchanged, without normalizing or
        // canonicalizing it.
        ResourceFactory resourceFactory = new URLResourceFactory();
        contextHandler.setBaseResource(resourceFactory.newResource(webResourceDirectory));
    }
}
