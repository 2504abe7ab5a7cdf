/*
 * Builds, starts, restarts and stops the embedded Jetty web server and exposes its ports, public
 * URIs and session helpers to the rest of the manager. A caller creates the Jetty Server with
 * initialiseWebserver, then hands over the Logic in logicInitComplete, which registers config
 * listeners and runs a first synchronous update. Each update turns the current settings into an
 * effective config and runs a TimerTask, either at once or on the system timer. That task stores
 * the config and either starts the server or, when the config changed while it was running, stops
 * and restarts it. A start rebuilds the whole handler tree, session manager and connectors, starts
 * Jetty, then reports status through the VdsStatusMonitor, opens firewall ports and launches the
 * FIPS proxy when enabled. Listener callbacks, timer tasks and scheduled retries all read and
 * replace the same fields, such as webServerConfig, sessionManager and the connector list.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.fips.FIPSProcessState;
import com.albenex.pss.manager.logic.fips.FIPSTrafficInboundConfig;
import com.albenex.pss.manager.logic.fips.ListenAddressWithProxyConfig;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.customizer.AttachAddressPurposeCustomizer;
import com.albenex.pss.manager.model.vds.proxy.VdsCvmProxyServlet;
import com.albenex.pss.manager.util.FirewallPortController;
import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.manager.webserver.AlbenexServerLifeCycleManagerImpl;
import com.albenex.pss.manager.webserver.PssCentralDispatch;
import com.albenex.pss.manager.webserver.PssOpenApiFeature;
import com.albenex.pss.manager.webserver.PssThemeRedirectServlet;
import com.albenex.pss.manager.webserver.PssWadlGenerator;
import com.albenex.pss.manager.webserver.PssWebRootServlet;
import com.albenex.pss.manager.webserver.PssWebServlet;
import com.albenex.pss.manager.webserver.WebserverException;
import com.albenex.pss.manager.webserver.api.MediaGroupBatchImpl;
import com.albenex.pss.manager.webserver.api.PssGeneralExceptionMapper;
import com.albenex.pss.manager.webserver.api.PssWebAnonymousAccessServlet;
import com.albenex.pss.manager.webserver.api.PssWebService;
import com.albenex.pss.manager.webserver.api.PssWebServiceFeedServlet;
import com.albenex.pss.manager.webserver.api.PssWebServiceWebSocketFeedServlet;
import com.albenex.pss.manager.webserver.api.PssWebUploadServlet;
import com.albenex.pss.manager.webserver.api.WebServerApiSessionListener;
import com.albenex.pss.manager.webserver.api.live.LiveViewServlet;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssApiKeyBasicAuthenticator;
import com.albenex.pss.manager.webserver.auth.PssApiKeyBearerAuthenticator;
import com.albenex.pss.manager.webserver.auth.PssApiKeyCvmSite;
import com.albenex.pss.manager.webserver.auth.PssApiKeyDigestAuthenticator;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.MediaServlet;
import com.albenex.pss.mediaserver.PssMediaRequestResourceProvider;
import com.albenex.pss.mediaserver.RequestLimiter;
import com.albenex.pss.mediaserver.X100SerialNumberVideoBurnin;
import com.albenex.pss.mediaserver.response.PassthroughHelper;
import com.albenex.pss.mediaserver.video.Mp4FileVideoSource;
import com.albenex.pss.util.ArrayUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThrowingPrintWriter;
import com.albenex.pss.util.mp4.Mp4ParseUtil;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.ssl.SSLEngine;
import javax.servlet.DispatcherType;
import javax.ws.rs.core.Response;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HostHeaderCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

/**
 * Several fields here are replaced on each start and read from other threads, so callers that only
 * read them copy the field to a local first and null-check it.
 */
public class VdsServer {
    /**
     * Fallback socket idle timeout of 90 000 ms, used when the configured timeout is zero or
     * negative. The tunnel connector always uses it.
     */
    private static final int IDLE_TIMEOUT_MS = 90 * 1000;
    private static final Log LOG = Log.makeLog();

    /**
     * Set by update before the restart task runs. createWebserverHandler reads it to decide which
     * servlets to install.
     */
    private boolean isWorker;
    private boolean isExternalAgentServer;
    /**
     * The effective config stored by the last restart task that ran. configUpdated compares
     * against it, and it stays null until the first task runs.
     */
    private WebserverEffectiveConfig webServerConfig;

    /**
     * Outcome of a login attempt in one of three forms: success with an AuthenticateResult,
     * failure with a PssLoginException, or re-authentication needed with a ready-made Response.
     */
    public static final class LoginResult {
        private final AuthenticateResult authResult;
        private final boolean succeed;
        private final PssLoginException reason;
        private final Response authenticationResponse;
        private final boolean shouldAudit;

        private LoginResult(AuthenticateResult authResult, boolean succeed, PssLoginException reason,
                Response authenticationResponse, boolean shouldAudit) {
            this.authResult = authResult;
            this.succeed = succeed;
            this.reason = reason;
            this.authenticationResponse = authenticationResponse;
            this.shouldAudit = shouldAudit;
        }

        /**
         * The shouldAudit flag is stored, but isShouldAudit prefers the result's own
         * isAuditRequired whenever the result is non-null.
         */
        public static LoginResult loginSucceed(AuthenticateResult result, boolean shouldAudit) {
            return new LoginResult(result, true, null, null, shouldAudit);
        }

        /**
         * Failures always count as audited, and there is no AuthenticateResult or Response.
         */
        public static LoginResult loginFailed(PssLoginException reason) {
            return new LoginResult(null, false, reason, null, true);
        }

        /**
         * Neither succeeded nor failed with a reason: getReason returns null and the caller is
         * expected to send getAuthenticationResponse.
         */
        public static LoginResult loginReauthRequired(Response response) {
            return new LoginResult(null, false, null, response, true);
        }

        public boolean isSucceed() {
            return succeed;
        }

        public AuthenticateResult getAuthResult() {
            // The assert is checked only when assertions are enabled. Without them a failed result
            // simply returns null here.
            assert succeed;
            return authResult;
        }

        public PssLoginException getReason() {
            // Also passes for the re-authentication form, which returns a null reason.
            assert !succeed;
            return reason;
        }

        /**
         * Example: loginSucceed(result, false) with result.isAuditRequired() true gives true. The
         * stored flag matters only when authResult is null, which covers both failure forms
         * (always true) and a success built with a null result.
         */
        public boolean isShouldAudit() {
            if (authResult != null) {
                return authResult.isAuditRequired();
            }
            return shouldAudit;
        }

        /**
         * Non-null only for the loginReauthRequired form.
         */
        public Response getAuthenticationResponse() {
            return authenticationResponse;
        }
    }

    /**
     * Holds the current VdsStatus and the VdsListeners. Every status change and failure warning in
     * this class goes through it.
     */
    private VdsStatusMonitor state = new VdsStatusMonitor();
    /**
     * Recreated on every start by createWebserverHandler and null before the first start.
     * logicInitComplete checks it to know whether the attributes must be set late.
     */
    private ServletContextHandler contextHandler;
    /**
     * Replaced on every start, so code that uses it outside a start copies it to a local first.
     */
    private PssSessionManager sessionManager;
    /**
     * Created only when the platform supports the codec server. setupMediaServletIfPossible needs
     * both this and logic, so it is called from both places that may come last.
     */
    private MediaServlet mediaServlet;
    private WebServerApiSessionListener sessionListener;
    private Server webServer;
    private Logic logic;
    private HttpHeaderOptions httpHeaderOptions;
    private Timer systemTimer;
    /**
     * Warning from the last failed start. The next start attempt clears it before trying again.
     */
    private VdsFailWarning currentWarning;
    /**
     * Warning from the last FIPS proxy failure. It is cleared before each FIPS start and when the
     * proxy is stopped.
     */
    private Warning currentFipsWarning;
    private String themeResourcesPath;

    private InitSettings initSettings;
    private String webResourceDirectory;

    /**
     * One connector per listen address, in the same order as webServerConfig.getListenAddresses().
     * The port lookups match them by index. It is null after a stop.
     */
    private List<ServerConnector> fixedPortConnectors;
    /**
     * Plain HTTP connector created on every start next to the listen-address connectors. Its bound
     * port backs getLoopbackUri.
     */
    private ServerConnector tunnelPortConnector;
    /**
     * True when every listen address is localhost. The status file then marks the server as
     * inaccessible and leaves out its URL.
     */
    private boolean local;
    /**
     * Controllers for ports opened after a successful start. stopWebserver closes them and drops
     * the list.
     */
    private List<FirewallPortController> firewallPortControllers;

    /**
     * Filled by printConnectorInfo from the SSL engine of the last SSL connector seen. They stay
     * null when no connector uses SSL.
     */
    private String enabledProtocols[];
    private String enabledCiphers[];

    /**
     * Incremented by each update call and decremented when that call's task finishes. Example: two
     * quick async updates raise it to 2, and it returns to 0 only after both tasks have run.
     */
    private AtomicInteger restarting = new AtomicInteger();
    /**
     * Kept so that shutdown can unregister the reload listener.
     */
    private PssServerListener.ConfigChangeListener listener;

    /**
     * Only stores its arguments. Nothing can start until initialiseWebserver has created the Jetty
     * Server and logicInitComplete has supplied the Logic.
     */
    public VdsServer(Timer systemTimer, InitSettings initSettings, String themeResourcesPath) {
        this.systemTimer = systemTimer;
        this.initSettings = initSettings;
        this.webResourceDirectory = initSettings.getWebServerFileRoot();
        this.themeResourcesPath = themeResourcesPath;
    }

    /**
     * Wires this server to the Logic and then brings the web server up. The reload listener calls
     * update(true) when VDS server settings or the FIPS config change. If a handler already
     * exists, its logic-dependent attributes and session listener are filled in now. update(false)
     * then runs the start task on this thread. The last listener forwards user, role,
     * privilege-elevation and API-key changes to whichever session manager is current.
     */
    public void logicInitComplete(Logic logic) {
        this.logic = logic;
        httpHeaderOptions = new HttpHeaderOptions(initSettings, logic.getSettings());
        logic.addServerListener(httpHeaderOptions);
        logic.addServerListener(listener = changes -> {
            if (changes.vdsServerSettingsUpdated || changes.fipsConfigChanged) {
                reloadConfiguration();
            }
        });
        // Registers a predicate evaluated later. It yields true when the RTSP server is not both
        // enabled and licensed.
        AlbenexServerLifeCycleManagerImpl.registerExtension(() -> !logic.getSettings().isRtspServerEnabledAndLicensed());
        // Static flag, so it affects every WADL generator in the JVM, not just this server.
        PssWadlGenerator.ignoreRequest = !logic.getInitSettings().getWadlEnable();
        if (contextHandler != null) {
            setContextHandlerAttributes();
            sessionListener.setLogic(logic);
        }
        setupMediaServletIfPossible();

        // The burn-in is enabled only in production mode.
        if(logic.productionMode()){
            X100SerialNumberVideoBurnin.enableX100SerialNumberVideoBurnin();
        }
        update(false);

        addPlatformStatusWriter();
        logic.addServerListener(new PssServerListener.ConfigChangeListener() {
            @Override
            public void configurationChanged(ConfigChangeInfo changes) {
                if (changes.usersUpdated || changes.rolesUpdated || changes.privilegeElevationTimeoutChanged || changes.apiKeyDeleted || changes.apiKeyUpdated) {
                    // Read once into a local because a restart replaces the field. It is null
                    // before the first start, in which case the change is dropped.
                    PssSessionManager sm = sessionManager;
                    if (sm != null)
                        sm.configurationChanged(changes);
                }
            }
        });
    }

    /**
     * Async so the listener callback returns at once. The restart runs later on the system timer.
     */
    private void reloadConfiguration() {
        update(true);
    }

    /**
     * Connects the media servlet to the media store, codecs and stats once both the servlet and
     * the Logic exist. With rate limiting disabled the limiter stays null.
     */
    private void setupMediaServletIfPossible() {
        if (mediaServlet != null && logic != null) {
            PssMediaRequestResourceProvider provider = new PssMediaRequestResourceProvider(logic.gridLogic().getReadableMediaResourceStore(), logic.getFileStoreFileRefResolver(), initSettings);
            RequestLimiter limiter = null;
            if (initSettings.getMediaServerRateLimitEnabled()) {
                limiter = new RequestLimiter(initSettings.getMediaServerRateLimitThumbs(), initSettings.getMediaServerRateLimitPlayback());
            }
            mediaServlet.setup(logic.getCodecManager(), provider, logic.getLiveStatsTracker(), logic.gridLogic().getNodeName(), limiter);
            // The local media-session handler is registered only when the codec manager has
            // workers. stopWebserver clears it again.
            if (logic.getCodecManager().hasWorkers()) {
                logic.gridLogic().getMediaSessionRequestHandler().addLocalHandler();
            }
        }
    }

    /**
     * Some platforms give no status file, and then nothing is registered. The listener rewrites
     * the whole file on every status change and deletes it on shutdown.
     */
    private void addPlatformStatusWriter() {
        File statusFile = OsUtil.getPlatformStatusFile("vds-server", 51);
        if (statusFile != null) {
            addListener(new VdsListener() {
                @Override
                public void vdsStatusUpdated(VdsStatus status, VdsFailWarning failWarning) {
                    // Opening the writer replaces the previous contents, so the file always shows
                    // just the latest status.
                    try (ThrowingPrintWriter w = IoUtil.utf8PrintWriter(statusFile)) {
                        w.println("Web server: status " + status + (local ? " inaccessible" : ""));
                        if (failWarning != null)
                            w.println("            error " + logic.getServerBundle().formatString(failWarning.getTitle()));
                        if (!local)
                            w.println("            url " + getServerUri("/"));
                    } catch (Throwable e) {
                        LOG.error(e, "Error writing status to %s", statusFile);
                    }
                }

                @Override
                public void vdsShutdown() {
                    statusFile.delete();
                }
            });
        }
    }

    public void addListener(VdsListener listener) {
        state.addListener(listener);
    }

    public void removeListener(VdsListener listener) {
        state.removeListener(listener);
    }

    /**
     * Must run before any start, because startWebserver and the port getters use webServer. The
     * pool threads are daemon threads capped by the configured maximum, and stop-at-shutdown stops
     * Jetty when the JVM exits.
     */
    public void initialiseWebserver() throws WebserverException {
        try {
            QueuedThreadPool threadPool = new QueuedThreadPool();
            threadPool.setDaemon(true);
            threadPool.setMaxThreads(initSettings.getMaxVdsServerThreads());
            threadPool.setName("VdsServer");

            webServer = new Server(threadPool);
            webServer.addBean(new ScheduledExecutorScheduler("VdsServer-sch", true));
            webServer.setStopAtShutdown(true);
        } catch (Throwable t) {
            throw new WebserverException("Error initialising Webserver", t);
        }
    }

    /**
     * The comparison with the stored config happens here at call time, but the stored config is
     * replaced only when the task runs. The worker and external-agent flags take effect at once,
     * so a start already in progress may use them. The counter goes up before scheduling so
     * isMaybeRestarting is true until the task ends.
     */
    public void update(boolean async) {
        WebServerConfig webServerConfig = logic.getSettings().vdsSettings().getWebServerConfig();
        boolean isWorker = logic.getSettings().vdsSettings().isWorker();
        boolean externalAgentServer = logic.getSettings().vdsSettings().isExternalAgentServer();
        WebserverEffectiveConfig newConfig = new WebserverEffectiveConfig(webServerConfig, logic.settingsLogic().getSettings().isFipsEnabledAndLicenced());
        this.isWorker = isWorker;
        this.isExternalAgentServer = externalAgentServer;
        restarting.incrementAndGet();
        
        // The first call counts as a change, because by the equals contract newConfig.equals(null)
        // is false.
        boolean configUpdated = configUpdated(newConfig);
        TimerTask updateTask = restartTask(newConfig, configUpdated);
        scheduleStartServerTask(async, updateTask);
    }

    private TimerTask restartTask(WebserverEffectiveConfig newConfig, boolean configUpdated) {
        return new TimerTask() {
            @Override
            public void run() {
                // A restart happens only when the server is READY or STARTING and the config
                // changed. Example: a changed config while the server is in ERROR gives
                // restartNeeded false, so startWebserverIfRequired starts it fresh.
                boolean restartNeeded = isWebserverRunning() && configUpdated;
                // Stored before starting so that tryStartWebserver, getBaseUri and the FIPS code
                // all see the new values.
                updateVdsServerSettings(newConfig);
                LOG.info("Public URI is now: " + VdsServer.this.getBaseUri());
                performStartBehaviour(restartNeeded);
                // Reached after the start or restart, because startWebserver logs start errors
                // rather than throwing them.
                restarting.decrementAndGet();
            }

            private void performStartBehaviour(boolean restartNeeded) {
                if (restartNeeded) {
                    LOG.info("Restarting VDS Server following config change");
                    stopWebserver();
                    startWebserver();
                } else
                    startWebserverIfRequired();
            }
            
            private void updateVdsServerSettings(WebserverEffectiveConfig source){
                webServerConfig = source;
            }
        };
    }

    /**
     * True when newConfig differs from the config the last completed task stored.
     */
    private boolean configUpdated(WebserverEffectiveConfig newConfig) {
        return !newConfig.equals(webServerConfig);
    }

    /**
     * Starts the FIPS proxy only when FIPS is enabled and Jetty is running. A failed start
     * reschedules this same method one second later, and it repeats until the start succeeds or
     * one of those conditions stops holding.
     */
    private void startFIPSIfEnabled() {
        if (currentFipsWarning != null)
            logic.clearWarning(currentFipsWarning);

        if (webServerConfig.isFipsEnabled() && webServer.isRunning()) {
            boolean startedOk = startFipsProcess();
            if (!startedOk) {
                LOG.error("FIPS process failed to start!");
                logic.scheduleLongTask(() -> {
                    LOG.error("Trying FIPS Restart...");
                    startFIPSIfEnabled();
                }, 1, TimeUnit.SECONDS);
            }
        }
        // Logged on every attempt, including each retry, with the proxy's current activity.
        LOG.info(String.format("FIPS cryptography is %sABLED and proxy is %srunning",
                webServerConfig.isFipsEnabled() ? "EN" : "DIS",
                (logic.fipsProxyLogic() != null && logic.fipsProxyLogic().isActive() ? "" : "NOT ")));
    }

    /**
     * Stops the proxy and clears its warning only when the proxy reports itself active.
     */
    private void stopFIPSLogicAndClearWarningsIfFIPSActive() {
        if(logic.fipsProxyLogic().isActive()){
            logic.fipsProxyLogic().stopFips();
            if (currentFipsWarning != null) {
                logic.clearWarning(currentFipsWarning);
            }
        }
    }

    /**
     * Async runs on the system timer after 100 ms, or 0 ms under JUnit. Otherwise the task runs on
     * the caller's thread before this returns.
     */
    private void scheduleStartServerTask(boolean async, TimerTask updateTask) {
        if (async)
            systemTimer.schedule(updateTask, OsUtil.RUNNING_IN_JUNIT ? 0 : 100);
        else
            updateTask.run();
    }

    /**
     * Returns false without trying while Jetty has not finished starting. Each FIPS proxy listen
     * config is paired with the port its connector actually bound, or 0 if no listen address has
     * that id.
     */
    private boolean startFipsProcess() {
        if (!isStartupComplete())
            return false;
        List<FIPSTrafficInboundConfig> inboundConfig =
                webServerConfig
                        .getListenAddressConfigsForFipsProxy()
                        .stream()
                        .map(conf ->
                                FIPSTrafficInboundConfig.from(conf,
                                        getPortMappedFor(conf.listenAddress))
                        ).collect(Collectors.toList());
        FIPSProcessState outcome = logic.fipsProxyLogic().startServer(inboundConfig);
        // RUNNING and EXITED_WITHOUT_ERROR raise no warning. Only RUNNING counts as success, so a
        // clean exit still leads to a retry.
        if (!outcome.equals(FIPSProcessState.RUNNING) && !outcome.equals(FIPSProcessState.EXITED_WITHOUT_ERROR)) {
            currentFipsWarning = generateWarningForFIPStartupError(outcome);
            logic.addWarning(currentFipsWarning);
        }
        return outcome.equals(FIPSProcessState.RUNNING);
    }

    /**
     * LISTEN_PORT_IN_USE picks the binding-failure title and text, and every other state picks the
     * generic proxy-failure pair. The description gets the proxy listen configs as one bracketed,
     * comma-separated list, for example "[a,b]".
     */
    private VdsFailWarning generateWarningForFIPStartupError(FIPSProcessState outcome) {
        boolean portsBound = outcome.equals(FIPSProcessState.LISTEN_PORT_IN_USE);
        UiBundle.Key title = (portsBound
                ? UiBundle.Key.VdsFailWarningFIPSProxyBindingFailureTitle
                : UiBundle.Key.VdsFailWarningFIPSProxyFailureTitle);
        UiBundle.Key description = (portsBound
                ? UiBundle.Key.VdsFailWarningFIPSProxyBindingFailureDescription
                : UiBundle.Key.VdsFailWarningFIPSProxyFailureDescription);
        String listenConfigs =
                "[" + webServerConfig.getListenAddressConfigsForFipsProxy()
                        .stream()
                        .map(ListenAddressWithProxyConfig::toString)
                        .collect(Collectors.joining(",")) + "]";
        return new VdsFailWarning(VdsFailWarning.FailType.CLIENT_CONNECT, title.noArgs(), description.addArgs(listenConfigs));
    }

    /**
     * Running here means the status is READY or STARTING, not Jetty's own state. A server in ERROR
     * or DISABLED is therefore started.
     */
    public void startWebserverIfRequired() {
        if (!isWebserverRunning())
            startWebserver();
    }

    /**
     * Returns the array itself, which is null until a start with an SSL connector.
     */
    public String[] getEnabledProtocols() {
        return enabledProtocols;
    }

    public String[] getEnabledCiphers() {
        return enabledCiphers;
    }

    /**
     * True while any update task is queued or running.
     */
    public boolean isMaybeRestarting() {
        return restarting.get() != 0;
    }

    /**
     * Logs every started connector. A throwaway SSL engine is built only to read the protocols and
     * ciphers left after the include and exclude lists. With several SSL connectors, the last
     * one's lists are kept.
     */
    private void printConnectorInfo() {
        enabledProtocols = null;
        enabledCiphers = null;
        for (Connector connector : webServer.getConnectors()) {
            if (connector instanceof ServerConnector) {
                ServerConnector sc = (ServerConnector) connector;
                LOG.info("Connector started %s %s:%s", StringUtil.cList(sc.getProtocols()), StringUtil.defaultIfEmpty(sc.getHost(), "[All Interfaces]"), sc.getLocalPort());
                for (ConnectionFactory cf : sc.getConnectionFactories()) {
                    if (cf instanceof SslConnectionFactory) {
                        SslConnectionFactory sslf = (SslConnectionFactory) cf;
                        SslContextFactory sslContextFactory = sslf.getSslContextFactory();
                        SSLEngine engine = sslContextFactory.newSSLEngine();
                        enabledProtocols = engine.getEnabledProtocols();
                        enabledCiphers = engine.getEnabledCipherSuites();
                        LOG.info("SSL: provider=%s, protocols=%s, cipherSuites=%s", sslContextFactory.getSslContext().getProvider().getName(), StringUtil.cList(enabledProtocols), StringUtil.cList(enabledCiphers));
                    }
                }
            }
        }
    }

    /**
     * Logs a warning naming the context for each requested entry that the platform lacks.
     */
    private boolean isSupported(String requested, List<String> supported, String context) {
        if (supported.contains(requested))
            return true;
        LOG.warn("Requested " + context + " not supported (" + requested + ")");
        return false;
    }

    /**
     * Keeps the requested order and drops unsupported entries. Example: requested [TLSv1.3, SSLv2]
     * with supported [TLSv1.2, TLSv1.3] gives [TLSv1.3] and one warning for SSLv2.
     */
    private String[] reconcile(List<String> requested, List<String> supported, String context) {
        return requested.stream().filter(r -> isSupported(r, supported, context)).toArray(size -> new String[size]);
    }

    /**
     * Builds an SSL factory from the listen address's certificate, then narrows protocols and
     * ciphers. An explicit list from init settings replaces Jetty's includes and clears its
     * default excludes. The legacy flag includes every available cipher instead. The configured
     * exclusions are added last in both cases.
     */
    public SslContextFactory createSSLContextFactory(ListenAddressConfig listenAddressConfig) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        VdsCertificate vdsCertificate = listenAddressConfig.certificate;
        SslContextFactory sslContextFactory = new SslContextFactory.Server();
        // The passphrase is converted as ISO-8859-1, one char per byte. The same form is used for
        // the keystore and key manager passwords.
        sslContextFactory.setKeyStore(VdsKeyStore.createKeyStore(vdsCertificate.getCertificate(), ArrayUtil.tocharArray(vdsCertificate.getPassphrase(), "ISO-8859-1")));
        sslContextFactory.setCertAlias(vdsCertificate.getAlias());
        // An empty passphrase leaves the passwords unset rather than setting an empty one.
        String passphrase = StringUtil.defaultIfEmpty(new String(ArrayUtil.tocharArray(vdsCertificate.getPassphrase(), "ISO-8859-1")), null);
        if (passphrase != null) {
            sslContextFactory.setKeyStorePassword(passphrase);
            sslContextFactory.setKeyManagerPassword(passphrase);
        }
        // Lists the protocols and cipher suites the platform offers, used to filter the requested
        // lists.
        SSLUtil.SslInfo info = SSLUtil.getSslInfo();

        List<String> requestedProtocols = logic.getInitSettings().getWebserverSSLProtocols();
        if (requestedProtocols != null) {
            sslContextFactory.setIncludeProtocols(reconcile(requestedProtocols, Arrays.asList(info.availableProtocols), "protocol"));
            // The empty call clears Jetty's default exclusions, so the reconciled list is not cut
            // down by them.
            sslContextFactory.setExcludeProtocols();
        }
        // Added after any include list, so a protocol both requested and excluded ends up
        // excluded.
        sslContextFactory.addExcludeProtocols(logic.getInitSettings().getWebserverExcludedSSLProtocols().toArray(new String[0]));

        List<String> requestedCiphers = logic.getInitSettings().getWebserverSSLCiphers();
        if (requestedCiphers != null) {
            sslContextFactory.setIncludeCipherSuites(reconcile(requestedCiphers, Arrays.asList(info.availableCiphers), "cipher"));
            sslContextFactory.setExcludeCipherSuites();
        } else if (logic.getInitSettings().getWebserverEnableLegacyCiphers()) {
            sslContextFactory.setExcludeCipherSuites();
            sslContextFactory.setIncludeCipherSuites(info.availableCiphers);
        }
        // Applied in every branch, so configured cipher exclusions always hold.
        sslContextFactory.addExcludeCipherSuites(logic.getInitSettings().getWebserverExcludedSSLCiphers().toArray(new String[0]));
        return sslContextFactory;
    }

    /**
     * Builds one connector per listen address, in config order, so they line up by index with
     * getListenAddresses. The Host value comes from init settings if set. Otherwise it comes from
     * the grid's host headers, and failing that from the public address configured for that listen
     * address.
     */
    private List<ServerConnector> createUserListenPortConnector() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        int maxAcceptors = initSettings.getVdsMaxAcceptors();
        int maxSelectors = initSettings.getVdsMaxSelectors();
        List<ServerConnector> serverConnectors = new ArrayList<>();
        for (ListenAddressConfig listenAddressConfig : webServerConfig.getListenAddresses()) {
            String hostHeaderAddress = initSettings.getHostHeaderAddress();
            // When an address comes from init settings, the port from init settings is used with
            // it even if it was not set on purpose.
            int hostHeaderPort = initSettings.getHostHeaderPort();
            
            if(hostHeaderAddress == null){
                GridLogic.HostHeaders gridHostHeaders = logic.gridLogic().calculateHostHeaders(); 
                PublicAddressConfig publicAddressConfig = webServerConfig.getPublicAddressForListenAddress(listenAddressConfig);
                if(gridHostHeaders != null){
                    hostHeaderAddress = gridHostHeaders.address;
                    hostHeaderPort = gridHostHeaders.port;
                }else{
                    ServerAddress publicServerAddress = publicAddressConfig.parse();
                    hostHeaderAddress = publicServerAddress.host;
                    hostHeaderPort = publicServerAddress.port;
                }
            }
            
            try (ServerConnector connector = new MyServerConnector(webServer, maxAcceptors, maxSelectors,
                    listenAddressConfig.useSsl ? createSSLContextFactory(listenAddressConfig) : null)) {
                // An empty host becomes null, which makes Jetty listen on all interfaces.
                connector.setHost(StringUtil.defaultIfEmpty(listenAddressConfig.host, null));
                connector.setPort(listenAddressConfig.port);
                // Zero or negative configured values fall back to 90 seconds.
                connector.setIdleTimeout(initSettings.getWebserverSocketIdleTimeout() > 0 ? initSettings.getWebserverSocketIdleTimeout() : IDLE_TIMEOUT_MS);
                // Named by the listen address id. The address's functions are attached to each
                // request through the purpose customizer.
                connector.setName(listenAddressConfig.id);
                serverConnectors.add(connector);
                configureVisibleServerDetails(connector, hostHeaderAddress, hostHeaderPort, new AttachAddressPurposeCustomizer(listenAddressConfig.functions));
            }
            
        }
        return serverConnectors;
    }

    /**
     * Connector that also applies the configured socket send and receive buffer sizes to each
     * accepted socket.
     */
    private class MyServerConnector extends ServerConnector {
        public MyServerConnector(Server server, int acceptors, int selectors, SslContextFactory sslContextFactory) {
            super(server, acceptors, selectors, sslContextFactory);
            // A positive socket idle timeout here is overridden by the explicit
            // setIdleTimeout(IDLE_TIMEOUT_MS) that the tunnel connector applies after construction.
            if (initSettings.getWebserverSocketIdleTimeout() > 0)
                setIdleTimeout(initSettings.getWebserverSocketIdleTimeout());
        }

        @Override
        protected void configure(Socket socket) {
            super.configure(socket);
            try {
                if (initSettings.getWebserverSendBufferSize() > 0)
                    socket.setSendBufferSize(initSettings.getWebserverSendBufferSize());
            } catch (SocketException e) {
                LOG.ignore(e);
            }
            try {
                if (initSettings.getWebserverReceiveBufferSize() > 0)
                    socket.setReceiveBufferSize(initSettings.getWebserverReceiveBufferSize());
            } catch (SocketException e) {
                LOG.ignore(e);
            }
        }
    }

    /**
     * Plain HTTP connector with no port set, so Jetty binds a free port, read after start through
     * getLocalPort. Requests on it are tagged with both DEVICE and WEB functions.
     */
    private ServerConnector createTunnelEndpointConnector() {
        int maxAcceptors = initSettings.getVdsMaxAcceptors();
        int maxSelectors = initSettings.getVdsMaxSelectors();
        ServerConnector connector = new MyServerConnector(webServer, maxAcceptors, maxSelectors, null);
        connector.setHost(initSettings.getDevagentTunnelHost());
        connector.setIdleTimeout(IDLE_TIMEOUT_MS);
        // The port passed here is read before binding, so it is the unset value, not the port
        // later bound.
        configureVisibleServerDetails(connector, connector.getHost(), connector.getPort(),
                new AttachAddressPurposeCustomizer(Set.of(WebServerConfig.AddressFunction.DEVICE,
                        WebServerConfig.AddressFunction.WEB)));

        return connector;
    }

    /**
     * Applies to each HTTP connection factory, which sits behind the SSL factory on SSL
     * connectors. Request and response headers get the same size limit, requests get the given
     * host and port and the extra customizers, and the Server version header is turned off.
     */
    private void configureVisibleServerDetails(ServerConnector connector, String hostName, int hostPort, HttpConfiguration.Customizer... customizers) {
        for (ConnectionFactory x : connector.getConnectionFactories()) {
            if (x instanceof HttpConnectionFactory) {
                HttpConfiguration config = ((HttpConnectionFactory) x).getHttpConfiguration();
                config.setRequestHeaderSize(logic.getInitSettings().getHttpHeaderSize());
                config.setResponseHeaderSize(logic.getInitSettings().getHttpHeaderSize());
                config.addCustomizer(new HostHeaderCustomizer(hostName, hostPort));
                Arrays.stream(customizers).forEach(config::addCustomizer);
                config.setSendServerVersion(false);
            }
        }
    }

    /**
     * Does nothing but log when Jetty already runs. A failed start raises a warning matched to the
     * exception and the listen addresses and sets status ERROR. It then tries again every 10
     * seconds through startWebserverIfRequired, which proceeds because ERROR does not count as
     * running.
     */
    public void startWebserver() {
        if (webServer.isRunning())
            LOG.error("Webserver is already running");
        else {
            if (currentWarning != null)
                logic.clearWarning(currentWarning);

            state.updateStatus(VdsStatus.SERVER_STARTING);
            try {
                tryStartWebserver();
            } catch (Exception e) {
                LOG.error(e, "Error starting Webserver");
                fail(ServerErrorHandlingDelegate.identifyFailWarningForStartupException(e, webServerConfig.getListenAddresses()));
                logic.scheduleLongTask(this::startWebserverIfRequired, 10, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * The handler tree and the connectors are rebuilt from the current webServerConfig on every
     * start, so each start gets a new session manager, servlets and CXF bus.
     */
    private void tryStartWebserver() throws Exception {
        List<ListenAddressConfig> listenAddresses = webServerConfig.getListenAddresses();

        // Configure the webapp.
        Handler handler = createWebserverHandler("/");
        webServer.setHandler(handler);
        webServer.setConnectors(createConnectorList());

        // Start Jetty.
        webServer.start();
        // Jetty can finish start() in a failed state without throwing, so the state is checked
        // explicitly.
        if (webServer.isFailed())
            recordStartFailures(listenAddresses);
        else
            doPostSuccessfulStartupBehaviour(listenAddresses);
    }

    private void recordStartFailures(List<ListenAddressConfig> listenAddresses) {
        LOG.error("Webserver reports that server failed to start");
        fail(ServerErrorHandlingDelegate.createServerFailedToStartWarning(listenAddresses));
    }

    /**
     * READY is set before the FIPS start because startFIPSIfEnabled requires a running server.
     * Firewall ports are opened only for listen addresses that are not localhost, plus the FIPS
     * proxy ports when FIPS is enabled.
     */
    private void doPostSuccessfulStartupBehaviour(List<ListenAddressConfig> listenAddresses) {
        state.updateStatus(VdsStatus.SERVER_READY);
        printConnectorInfo();

        if (firewallPortControllers == null)
            firewallPortControllers = new ArrayList<>();

        // Example: if Hostname.isLocalhost accepts the first of two addresses and not the second,
        // local is false and only the second port is opened.
        this.local = listenAddresses.stream().allMatch(address -> Hostname.isLocalhost(address.host));
        listenAddresses.stream().filter(address -> !Hostname.isLocalhost(address.host))
                .map(address -> address.port).forEach(this::openAndAddPortToFirewall);

        if (webServerConfig.isFipsEnabled())
            openFirewallForFipsProxyPorts();
        startFIPSIfEnabled();
    }

    private void openFirewallForFipsProxyPorts() {
        webServerConfig.getListenAddressConfigsForFipsProxy().stream()
                .map(fipsListen -> fipsListen.port)
                .forEach(this::openAndAddPortToFirewall);
    }

    /**
     * Platforms without a firewall controller give null, and the port is skipped. Opened
     * controllers are kept so that stopWebserver can close them.
     */
    private void openAndAddPortToFirewall(int port) {
        FirewallPortController firewallPortController = OsUtil.getPlatformFirewallPortController(port, "Web server");
        if (firewallPortController != null) {
            firewallPortController.openPort();
            firewallPortControllers.add(firewallPortController);
        }
    }

    /**
     * Listen-address connectors come first and the tunnel connector last. Both fields are set as a
     * side effect, so port lookups refer to this start's connectors.
     */
    private Connector[] createConnectorList() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        List<Connector> connectors = new ArrayList<>();
        connectors.addAll(fixedPortConnectors = createUserListenPortConnector());
        connectors.add(tunnelPortConnector = createTunnelEndpointConnector());
        return connectors.toArray(new Connector[connectors.size()]);
    }

    /**
     * Uses Jetty's own lifecycle, not the VdsStatus, so it can disagree with isReady during status
     * changes.
     */
    public boolean isStartupComplete() {
        return webServer.isStarted();
    }

    /**
     * Bound port of the first listen address, or 0 when there are no connectors, for example after
     * a stop.
     */
    public int getServerListenPort() {
        return getListenPort(fixedPortConnectors == null || fixedPortConnectors.isEmpty() ?
                null :
                fixedPortConnectors.get(0));
    }

    /**
     * Scans listen addresses and connectors together by index and returns the port of the first
     * address whose functions include af. Example: addresses [A{WEB}, B{DEVICE}] with DEVICE gives
     * the port of connector 1. When none matches, it returns 0.
     */
    public int getServerListenPort(WebServerConfig.AddressFunction af) {
        if (fixedPortConnectors == null || webServerConfig == null) {
            return 0;
        }
        for (int i = 0; i < webServerConfig.getListenAddresses().size()
                && i < fixedPortConnectors.size(); i++) {
            if (webServerConfig.getListenAddresses().get(i).functions.contains(af)) {
                return getListenPort(fixedPortConnectors.get(i));
            }
        }
        return 0;
    }

    /**
     * Same index scan as above, but matching on the listen address id. The result is 0 when
     * stopped or when no id matches.
     */
    public int getPortMappedFor(ListenAddressConfig config) {
        if (fixedPortConnectors == null || webServerConfig == null) {
            return 0;
        }
        for (int i = 0; i < webServerConfig.getListenAddresses().size()
                && i < fixedPortConnectors.size(); i++) {
            if (webServerConfig.getListenAddresses().get(i).id.equals(config.id)) {
                return getListenPort(fixedPortConnectors.get(i));
            }
        }
        return 0;
    }

    /**
     * The QueuedThreadPool created in initialiseWebserver.
     */
    public Executor getThreadPool() {
        return webServer.getThreadPool();
    }

    public int getTunnelEndpointListenPort() {
        return getListenPort(tunnelPortConnector);
    }

    /**
     * Connectors are null while stopped, which gives 0.
     */
    private int getListenPort(ServerConnector connector) {
        return connector != null ? connector.getLocalPort() : 0;
    }

    /**
     * The trace blocker comes first in the HandlerList and the servlet context second. Jetty stops
     * passing a request on once a handler has handled it. A new context and session manager are
     * created on each call and stored in the fields.
     */
    private Handler createWebserverHandler(String path) {
        contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        HandlerList result = new HandlerList();
        result.addHandler(new BlockHttpTraceHandler());

        // Bound to REQUEST dispatch only, so forwards, includes and error dispatches skip the
        // global filter.
        contextHandler.addFilter(new FilterHolder(httpHeaderOptions.getGlobalFilter()), "*", EnumSet.of(DispatcherType.REQUEST));

        ErrorHandler errorHandler = new ErrorHandler();
        // One init setting switches both servlet names and stack traces on error pages.
        errorHandler.setShowServlet(initSettings.getShowWebServerExceptionStackTraces());
        errorHandler.setShowStacks(initSettings.getShowWebServerExceptionStackTraces());
        contextHandler.setErrorHandler(errorHandler);

        // Extra MIME types for web fonts, served by the static servlets below.
        MimeTypes mimeTypes = new MimeTypes();
        mimeTypes.addMimeMapping("eot", "application/vnd.ms-fontobject");
        mimeTypes.addMimeMapping("otf", "application/font-sfnt");
        mimeTypes.addMimeMapping("ttf", "application/font-sfnt");
        mimeTypes.addMimeMapping("woff", "application/font-woff");
        mimeTypes.addMimeMapping("woff2", "application/font-woff2");
        contextHandler.setMimeTypes(mimeTypes);
        contextHandler.setResourceBase(webResourceDirectory);

        // Sets JVM-wide static media limits and options from init settings before the media
        // servlet is created. setupMediaServletIfPossible is called here too, in case the Logic
        // already arrived before this start.
        if (OsUtil.isCodecServerSupported()) {
            Mp4ParseUtil.setupAndCheckAssertions();
            MediaServlet.SLUG_REQUEST_MS = initSettings.getMediaRequestSlugMs();
            PassthroughHelper.init(initSettings.getMediaRequestH264PassthroughFlags());
            Mp4FileVideoSource.MAX_MOV_ATOM_SIZE = initSettings.getMaxMp4MovAtomSize(Mp4FileVideoSource.MAX_MOV_ATOM_SIZE);
            Mp4FileVideoSource.MAX_INDEX_ENTRIES = initSettings.getMaxMp4IndexEntries(Mp4FileVideoSource.MAX_INDEX_ENTRIES);
            if (MediaServlet.SLUG_REQUEST_MS > 0)
                LOG.warn("Slugging all media requests by %sms", MediaServlet.SLUG_REQUEST_MS);
            mediaServlet = new SecureMediaServlet();
            ServletHolder pssWebUncachedStaticHolder = new ServletHolder(mediaServlet);
            contextHandler.addServlet(pssWebUncachedStaticHolder, "/media/*");
            setupMediaServletIfPossible();
        }

        // Static flag, so it affects media group batches for the whole JVM.
        MediaGroupBatchImpl.USE_COOKIE_SECURITY = initSettings.useCookieSecurityForMediaRequests();

        DefaultServlet pssWebUncachedStaticServlet = new SecureDefaultServlet(httpHeaderOptions);
        ServletHolder pssWebUncachedStaticHolder = new ServletHolder(pssWebUncachedStaticServlet);
        pssWebUncachedStaticHolder.setInitParameter("acceptRanges", "true");
        pssWebUncachedStaticHolder.setInitParameter("dirAllowed", "false");
        pssWebUncachedStaticHolder.setInitParameter("pathInfoOnly", "true");
        pssWebUncachedStaticHolder.setInitParameter("resourceBase", new File(webResourceDirectory, "pss-web").getPath());
        pssWebUncachedStaticHolder.setInitParameter("cacheControl", "max-age=0, no-cache, no-store");
        pssWebUncachedStaticHolder.setInitParameter("gzip", "true");
        pssWebUncachedStaticHolder.setInitParameter("etags", "true");
        contextHandler.addServlet(pssWebUncachedStaticHolder, "/app-static/uncached/*");

        // Same pss-web root, but max-age=0 lets clients keep the file and revalidate it with the
        // ETag.
        DefaultServlet pssWebStaticServlet = new SecureDefaultServlet(httpHeaderOptions);
        ServletHolder pssWebStaticStaticHolder = new ServletHolder(pssWebStaticServlet);
        pssWebStaticStaticHolder.setInitParameter("acceptRanges", "true");
        pssWebStaticStaticHolder.setInitParameter("dirAllowed", "false");
        pssWebStaticStaticHolder.setInitParameter("pathInfoOnly", "true");
        pssWebStaticStaticHolder.setInitParameter("resourceBase", new File(webResourceDirectory, "pss-web").getPath());
        pssWebStaticStaticHolder.setInitParameter("cacheControl", "max-age=0");
        pssWebStaticStaticHolder.setInitParameter("gzip", "true");
        pssWebStaticStaticHolder.setInitParameter("etags", "true");
        contextHandler.addServlet(pssWebStaticStaticHolder, "/app-static/*");

        PssThemeRedirectServlet pssWebThemeContentHeaderServlet = new PssThemeRedirectServlet();
        ServletHolder pssWebThemeContentHeaderHolder = new ServletHolder(pssWebThemeContentHeaderServlet);
        contextHandler.addServlet(pssWebThemeContentHeaderHolder, "/app-theme/*");

        // Serves raw theme files from the theme path. resourceBase canonicalises that path when it
        // can.
        DefaultServlet pssWebConfigServlet = new SecureDefaultServlet(httpHeaderOptions);
        ServletHolder pssWebConfigHolder = new ServletHolder(pssWebConfigServlet);
        pssWebConfigHolder.setInitParameter("acceptRanges", "true");
        pssWebConfigHolder.setInitParameter("dirAllowed", "false");
        pssWebConfigHolder.setInitParameter("pathInfoOnly", "true");
        pssWebConfigHolder.setInitParameter("resourceBase", resourceBase(themeResourcesPath));
        pssWebConfigHolder.setInitParameter("cacheControl", "max-age=0");
        pssWebConfigHolder.setInitParameter("gzip", "true");
        pssWebConfigHolder.setInitParameter("etags", "true");
        contextHandler.addServlet(pssWebConfigHolder, "/app-theme-raw/*");

        if (!isWorker) {
            PssWebServlet pssWebAppServlet = new PssWebServlet();
            ServletHolder pssWebAppHolder = new ServletHolder(pssWebAppServlet);
            contextHandler.addServlet(pssWebAppHolder, "/app/*");
            contextHandler.addServlet(new ServletHolder(new PssWebRootServlet(httpHeaderOptions)), "/*");

            // One holder is mapped to four prefixes, so a single servlet instance serves them all.
            ServletHolder anonHolder = new ServletHolder(new PssWebAnonymousAccessServlet());
            contextHandler.addServlet(anonHolder, "/access/*");
            contextHandler.addServlet(anonHolder, "/incident/*");
            contextHandler.addServlet(anonHolder, "/custom/*");
            contextHandler.addServlet(anonHolder, "/download/*");

            ServletHolder liveViewHolder = new ServletHolder(new LiveViewServlet());
            contextHandler.addServlet(liveViewHolder, "/liveView/*");
        }

        // The upload and feed endpoints are registered on workers too.
        contextHandler.addServlet(new ServletHolder(new PssWebUploadServlet()), "/api-upload/*");
        contextHandler.addServlet(new ServletHolder(new PssWebServiceFeedServlet()), "/api-feeds/*");
        contextHandler.addServlet(new ServletHolder(new PssWebServiceWebSocketFeedServlet()), "/api-ws-feeds/*");

        boolean webApiVerbose = initSettings.getVerboseWebApiLogging();

        // A fresh CXF bus is made each start, carrying the general exception mapper. Attachments
        // above 128000 bytes are not kept in memory by CXF.
        CXFNonSpringJaxrsServlet jaxrsServlet = new CXFNonSpringJaxrsServlet();
        Bus bus = BusFactory.newInstance().createBus();
        bus.setProperty("javax.ws.rs.ext.ExceptionMapper", new PssGeneralExceptionMapper());
        bus.setProperty("attachment-memory-threshold", 128000L);
        jaxrsServlet.setBus(bus);

        ServletHolder jaxrsHolder = new ServletHolder(jaxrsServlet);
        // The resource classes published depend on the external-agent setting, worker mode,
        // production mode and grid standby mode.
        jaxrsHolder.setInitParameter("jaxrs.serviceClasses", PssWebService.getRootResourceClassNames(isExternalAgentServer, !isWorker, logic.productionMode(), logic.gridLogic().isStandbyMode()));
        jaxrsHolder.setInitParameter("jaxrs.providers", PssWebService.PROVIDER_NAMES);
        jaxrsHolder.setInitParameter("jaxrs.invoker", PssWebService.getInvokerName(webApiVerbose));
        jaxrsHolder.setInitParameter("jaxrs.static.subresources", "true");
        jaxrsHolder.setInitParameter("jaxrs.features", PssOpenApiFeature.class.getName());
        jaxrsHolder.setName("api");
        jaxrsHolder.setForcedPath("api");

        // Does nothing while logic is null. logicInitComplete sets the attributes later in that
        // case.
        setContextHandlerAttributes();
        contextHandler.addServlet(jaxrsHolder, "/api/*");
        // The holder is not initialised until the server starts, so setting these after addServlet
        // still takes effect.
        if (webApiVerbose) {
            jaxrsHolder.setInitParameter("jaxrs.inInterceptors", "org.apache.cxf.interceptor.LoggingInInterceptor");
            jaxrsHolder.setInitParameter("jaxrs.outInterceptors", "org.apache.cxf.interceptor.LoggingOutInterceptor");
        }
        // Central dispatch and the site proxy exist only on non-worker servers.
        if (!isWorker) {
            contextHandler.addServlet(new ServletHolder(new PssCentralDispatch(logic)), "/vds/*");
            contextHandler.addServlet(new ServletHolder(new VdsCvmProxyServlet()), "/site/*");
        }
        contextHandler.setContextPath(path);
        // HttpOnly keeps the session cookie out of page scripts. The cookie max age and the
        // inactivity limit come from separate init settings, both in seconds.
        sessionManager = new PssSessionManager(logic);
        sessionManager.getSessionCookieConfig().setHttpOnly(true);
        sessionManager.getSessionCookieConfig().setMaxAge(initSettings.getHttMaxSessionTimeoutSecs());
        sessionManager.setMaxInactiveInterval(initSettings.getWebserverSessionTimeout());
        contextHandler.setSessionHandler(sessionManager);
        // Built with the current logic, which may still be null. logicInitComplete updates it when
        // the handler came first.
        sessionListener = new WebServerApiSessionListener(logic);
        sessionManager.addEventListener(sessionListener);
        result.addHandler(contextHandler);
        return result;
    }

    /**
     * Falls back to the uncanonicalised path when canonicalising fails with an IOException.
     */
    private String resourceBase(String path) {
        File file = new File(path);
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getPath();
        }
    }

    /**
     * Publishes the Logic and the API-key authenticators as context attributes. Digest and bearer
     * are always present, and basic only when it is enabled in init settings. Callers call it only
     * once contextHandler exists.
     */
    private void setContextHandlerAttributes() {
        if (logic == null) {
            return;
        }
        contextHandler.setAttribute("PssResource-Logic", logic);
        contextHandler.setAttribute("PssResource-DigestAuthenticator", new PssApiKeyDigestAuthenticator("API Login", logic));
        if (logic.getInitSettings().getApiKeyWithBasicAuthEnabled())
            contextHandler.setAttribute("PssResource-BasicAuthenticator", new PssApiKeyBasicAuthenticator("API Login", logic));
        contextHandler.setAttribute("PssResource-BearerAuthenticator", new PssApiKeyBearerAuthenticator("API Login", logic));
    }

    /**
     * Acts only in READY or STARTING. It clears the media handler unless the Logic is shutting
     * down, stops FIPS, closes the firewall ports and drops the connectors so the port getters
     * return 0. It then stops Jetty and waits for its threads. If stopping fails, the error is
     * logged and the status stays STOPPING.
     */
    public void stopWebserver() {
        if (isWebserverRunning()) {
            if (logic != null && !logic.isShuttingDown()) {
                logic.gridLogic().getMediaSessionRequestHandler().clearLocalHandler();
            }
            state.updateStatus(VdsStatus.SERVER_STOPPING);
            stopFIPSLogicAndClearWarningsIfFIPSActive();

            if (firewallPortControllers != null) {
                firewallPortControllers.forEach(FirewallPortController::closePort);
                firewallPortControllers = null;
            }

            try {
                fixedPortConnectors = null;
                tunnelPortConnector = null;
                if (webServer != null) {
                    webServer.stop();
                    webServer.join();
                }
                state.updateStatus(VdsStatus.SERVER_DISABLED);
            } catch (Throwable e) {
                LOG.error(e, "Error stopping Webserver.");
            }
        }
    }

    /**
     * Unregisters this server's config listeners, stops the server and shuts down the status
     * monitor. webServer becomes null, so initialiseWebserver must run again before any later
     * start.
     */
    public void shutdown() {
        if (httpHeaderOptions != null) {
            logic.removeServerListener(httpHeaderOptions);
            httpHeaderOptions = null;
        }
        if (listener != null) {
            logic.removeServerListener(listener);
        }
        stopWebserver();
        state.shutdown();
        webServer = null;
    }

    public boolean isReady() {
        return state.isState(VdsStatus.SERVER_READY);
    }

    /**
     * Based on the reported status, so a start in progress counts as running.
     */
    public boolean isWebserverRunning() {
        return state.isState(VdsStatus.SERVER_READY) || state.isState(VdsStatus.SERVER_STARTING);
    }

    /**
     * Stores the warning so the next start attempt can clear it, raises it, then sets status
     * ERROR.
     */
    private void fail(VdsFailWarning failWarning) {
        currentWarning = failWarning;
        logic.addWarning(failWarning);
        updateStatus(VdsStatus.SERVER_ERROR, failWarning);
    }

    /**
     * A non-null warning is passed through the monitor's error path, and a null one only changes
     * the status.
     */
    public void updateStatus(VdsStatus newStatus, VdsFailWarning failWarning) {
        if (failWarning == null)
            state.updateStatus(newStatus);
        else
            state.error(newStatus, failWarning);
    }

    /**
     * Absolute URI when init settings ask for absolute redirects, otherwise the path as given.
     */
    public String getRedirectUri(String path) {
        return logic.getInitSettings().getWebserverAbsoluteRedirect() ? getServerUri(path) : path;
    }

    public String getServerUri(String path) {
        String baseUri = getBaseUri();
        return path.startsWith(baseUri) ? path : (baseUri + path);
    }

    public String getDeviceServerUri(String path) {
        String baseUri = getBaseDeviceUri();
        return path.startsWith(baseUri) ? path : (baseUri + path);
    }

    public String getBaseUri() {
        String result = webServerConfig.getWebPublicAddressOrFallback().url;
        if (OsUtil.RUNNING_IN_JUNIT)
            result = result.replace(":0", ":" + getServerListenPort(WebServerConfig.AddressFunction.WEB));
        return result;
    }

    /**
     * Same as getBaseUri, but for the device public address and the DEVICE listen port.
     */
    public String getBaseDeviceUri() {
        String result = webServerConfig.getDevicePublicAddressOrFallback().url;
        if (OsUtil.RUNNING_IN_JUNIT)
            result = result.replace(":0", ":" + getServerListenPort(WebServerConfig.AddressFunction.DEVICE));
        return result;
    }

    /**
     * Relative to the process working directory, not to webResourceDirectory.
     */
    public File getWebserverFile(String pathRelativeToWebserver) {
        File file = new File("webserver/manager", pathRelativeToWebserver);
        return file;
    }

    /**
     * Delegates the whole login to the Logic, with any PssLoginException passed to the caller.
     */
    public AuthenticateResult login(AuthenticateCredentials credentials, String machineName, PssPermission pssPermission, String originUrl, boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle) throws PssLoginException {
        return logic.loginPssUser(credentials, machineName, pssPermission, originUrl, hasCustomUrlPrefix, uiBundle);
    }

    /**
     * Does nothing before the first start, while there is no session manager.
     */
    public void killSessionsForAutoLoginUser(PssUserOrGroup user) {
        PssSessionManager mgr = sessionManager;
        if (mgr != null)
            mgr.killSessionsForAutoLoginUser(user);
    }

    public void killVdsSessions() {
        PssSessionManager mgr = sessionManager;
        if (mgr != null)
            mgr.killVdsSessions();
    }

    /**
     * Gives an empty summary while no session manager exists.
     */
    public PssActiveWebSessionSummary getActiveWebSessionSummary(Long activeTimeoutMs) {
        PssSessionManager mgr = sessionManager;
        return mgr != null ? mgr.getActiveWebSessionSummary(activeTimeoutMs) : new PssActiveWebSessionSummary();
    }

    /**
     * Creates an API-type session for the key and returns its Set-Cookie header value.
     */
    public String createAuthenticatedSession_getCookieHeader(AuditUser auditUser, ApiKey apiKey) {
        return convertCookieToSetCookieHeader(createAuthenticatedSession_getCookie(auditUser, apiKey));
    }

    /**
     * API-type session for a CVM site key. The caller chooses whether it is sessionless.
     */
    public HttpCookie createAuthenticatedSession_getCookie(AuditUser auditUser, PssApiKeyCvmSite cvmApiKey, boolean isSessionless) {
        return sessionManager.createAuthenticatedSession_getCookie(auditUser, null, null, cvmApiKey, null, null, false,
                logic.getServerBundle(), LoginType.API, isSessionless);
    }

    /**
     * Unlike the methods above, this one and those that follow dereference sessionManager
     * directly, so they need a server that has been started at least once.
     */
    public HttpCookie createAuthenticatedSession_getCookie(AuditUser auditUser, ApiKey apiKey) {
        return sessionManager.createAuthenticatedSession_getCookie(auditUser, null, apiKey, null, null, null, false,
                logic.getServerBundle(), LoginType.API, false);
    }

    public String createAuthenticatedSession_getCookieHeader(AuditUser auditUser, PssLoggedInUser user, PssSubject subject, String urlPrefix) {
        HttpCookie cookie = createAuthenticatedSession_getCookie(auditUser, user, subject, urlPrefix);
        return convertCookieToSetCookieHeader(cookie);
    }

    /**
     * PASSTHROUGH login carrying the user, subject and URL prefix, with the flag the API variants
     * leave false set to true.
     */
    public HttpCookie createAuthenticatedSession_getCookie(AuditUser auditUser, PssLoggedInUser user, PssSubject subject, String urlPrefix) {
        return sessionManager.createAuthenticatedSession_getCookie(auditUser, user, null, null, subject, urlPrefix, true,
                logic.getServerBundle(), LoginType.PASSTHROUGH, false);
    }

    /**
     * Maps the cookie value to a session id through the id manager. An unknown value gives null.
     */
    public PssVisit getVisitForCookie(HttpCookie cookie) {
        String id = sessionManager.getSessionIdManager().getId(cookie.getValue());
        if (id == null)
            return null;
        Session session = sessionManager.getSession(id);
        return PssVisit.get(null, session, false);
    }

    /**
     * Formats the cookie as an RFC 6265 Set-Cookie header value.
     */
    public String convertCookieToSetCookieHeader(HttpCookie cookie) {
        return cookie.getRFC6265SetCookie();
    }

    /**
     * Uses the tunnel connector's bound port, which is 0 while the server is stopped.
     */
    public String getLoopbackUri() {
        return "http://127.0.0.1:" + getTunnelEndpointListenPort();
    }

    public HttpHeaderOptions getHttpHeaderOptions() {
        return httpHeaderOptions;
    }

    public PssSessionManager getSessionManager() {
        return sessionManager;
    }

}
