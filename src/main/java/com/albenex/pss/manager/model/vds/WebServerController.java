/*
 * Runs the embedded Jetty web server that serves the REST API and web UI, tracks its lifecycle in
 * a VdsStatusMonitor, and fronts login and session creation for callers. The expected order is the
 * constructor, then initialiseWebserver to build the Jetty Server, then logicInitComplete, which
 * wires config listeners, builds the connector and handler managers around that server and starts
 * it. Configuration changes flow through server listeners into a connector rebuild and a session
 * purge, while a per-username cache of failed logins drives login throttling. shutdown detaches
 * the listeners, tears down sessions and handlers, stops Jetty and drops the server reference.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.AlbenexServerLifeCycleManagerImpl;
import com.albenex.pss.manager.webserver.PssWadlGenerator;
import com.albenex.pss.manager.webserver.WebserverException;
import com.albenex.pss.manager.webserver.api.WebServerApiSessionListener;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssApiKeyCvmSite;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.X100SerialNumberVideoBurnin;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThrowingPrintWriter;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.ws.rs.core.Response;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpCookieUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.Session;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

/** Webserver subsystem to provide REST Api and Web UI for remote clients */
public class WebServerController {
   private static final Log LOG = Log.makeLog();
   /**
    * Immutable outcome of one login attempt, built only through the static factories, which pick
    * the valid mix of result, reason, response and audit flag.
    */
   public static class LoginResult {
      private final AuthenticateResult authResult;
      private final boolean succeed;
      private final PssLoginException reason;
      private final Response authenticationResponse;
      private final boolean shouldAudit;
      private LoginResult(
            AuthenticateResult authResult,
            boolean succeed,
            PssLoginException reason,
            Response authenticationResponse, boolean shouldAudit) {
         this.authResult = authResult;
         this.succeed = succeed;
         this.reason = reason;
         this.authenticationResponse = authenticationResponse;
         this.shouldAudit = shouldAudit;
      }

      /**
       * The shouldAudit passed here is normally not used, because isShouldAudit prefers the flag
       * on a non-null authResult.
       */
      public static LoginResult loginSucceed(AuthenticateResult result, boolean shouldAudit) {
         return new LoginResult(result, true, null, null, shouldAudit);
      }
      /**
       * Every failure and re-authentication factory records shouldAudit as true.
       */
      public static LoginResult loginFailed(PssLoginException reason) {
         return new LoginResult(null, false, reason, null, true);
      }
      public static LoginResult loginFailed(PssLoginException reason, Response response) {
         return new LoginResult(null, false, reason, response, true);
      }
      /**
       * Carries a response but no reason, so getReason returns null for this outcome.
       */
      public static LoginResult loginReauthRequired(Response response) {
         return new LoginResult(null, false, null, response, true);
      }
      public boolean isSucceed() {
         return succeed;
      }
      public AuthenticateResult getAuthResult() {
         // The assert is only checked with assertions enabled; otherwise a failed result simply
         // returns null here.
         assert succeed;
         return authResult;
      }
      public PssLoginException getReason() {
         assert !succeed;
         return reason;
      }

      /**
       * For example loginSucceed(result, false) where result.isAuditRequired() is true reports
       * true, since the result's own flag wins.
       */
      public boolean isShouldAudit() {
         if (authResult != null) {
            return authResult.isAuditRequired();
         }
         return shouldAudit;
      }
      public Response getAuthenticationResponse() {
         return authenticationResponse;
      }
   }

   /**
    * Holds the current VdsStatus and the listeners told about each change; the status checks and
    * start/stop paths all read and write it.
    */
   private final VdsStatusMonitor state = new VdsStatusMonitor();

   /**
    * Replaced on every start; methods copy it to a local before the null check so a concurrent
    * swap cannot null it between check and use.
    */
   private PssSessionManager sessionManager;
   private WebServerApiSessionListener sessionListener;
   private Server webServer;
   private WebServerConnectorManager connectorManager;
   private WebServerContextHandlerManager contextHandlerManager;
   private Logic logic;
   private final Timer systemTimer;
   private final InitSettings initSettings;
   private PssServerListener.ConfigChangeListener listener;
   private PssServerListener.ConfigChangeListener sessionConfigListener;
   /**
    * Maps a username to a marker value; entries expire a fixed time after their last write and are
    * only added through failedLogin.
    */
   private final Cache<String, Integer> failedLoginsCache;
   // Use cached private variable to avoid repeated calls to initSettings
   private boolean isLoginPageAccessThrottled;

   /**
    * The cache TTL is read once here in milliseconds, so later setting changes do not alter it.
    */
   public WebServerController(Timer systemTimer, InitSettings initSettings) {
      this.systemTimer = systemTimer;
      this.initSettings = initSettings;
      final int cacheTtlMs = initSettings.getLoginPageFailedLoginCacheTtlMs();
      this.failedLoginsCache = Caffeine.newBuilder()
            .expireAfterWrite(cacheTtlMs, TimeUnit.MILLISECONDS)
            .build();
   }

   public void logicInitComplete(Logic logic) throws WebserverException {
      this.logic = logic;

      isLoginPageAccessThrottled = initSettings.isLoginPageAccessThrottled();

      // Kept in a field so shutdown can remove it; only server-settings or FIPS changes trigger a
      // connector rebuild.
      logic.addServerListener(listener = changes -> {
         if (changes.vdsServerSettingsUpdated || changes.fipsConfigChanged) {
            reloadConfiguration();
         }
      });

      // The condition reads the current settings each time it is evaluated rather than a value
      // captured now.
      AlbenexServerLifeCycleManagerImpl.registerExtension(() -> !logic.getSettings().isRtspServerEnabledAndLicensed());
      PssWadlGenerator.ignoreRequest = !logic.getInitSettings().getWadlEnable();

      // Takes whatever webServer holds now, so initialiseWebserver must already have run or the
      // connector manager gets null.
      connectorManager = new WebServerConnectorManager(webServer, logic);
      contextHandlerManager = new WebServerContextHandlerManager(logic);

      if (logic.productionMode()) {
         X100SerialNumberVideoBurnin.enableX100SerialNumberVideoBurnin();
      }

      // Starts the server only if it is not already starting or ready.
      initWebServer();
      addPlatformStatusWriter();

      // This second listener is kept in a field and removed in shutdown. It forwards user,
      // role, elevation-timeout and API-key changes to the current session manager, if one exists.
      logic.addServerListener(sessionConfigListener = new PssServerListener.ConfigChangeListener() {

         @Override
         public void configurationChanged(ConfigChangeInfo changes) {

            if (changes.usersUpdated || changes.rolesUpdated || changes.privilegeElevationTimeoutChanged || changes.apiKeyDeleted || changes.apiKeyUpdated) {
               // Local copy guards against the field changing between the null check and the call.
               final PssSessionManager sm = sessionManager;
               if (sm != null) {
                  sm.configurationChanged(changes);
               }
            }
         }
      });
   }

   /**
    * When the OS supplies a status file, a VdsListener writes the status line on each update, an
    * error line when a warning is present, and the URL only when some listener is not
    * loopback-only; the file is deleted on shutdown.
    */
   private void addPlatformStatusWriter() {
      final File statusFile = OsUtil.getPlatformStatusFile("vds-server", 51);
      if (statusFile != null) {
         addListener(new VdsListener() {

            @Override
            public void vdsStatusUpdated(VdsStatus status, VdsFailWarning failWarning) {
               // Any failure, including from the bundle or URI lookup, is logged and kept from
               // reaching the status monitor that called the listener.
               try (ThrowingPrintWriter w = IoUtil.utf8PrintWriter(statusFile)) {
                  w.println("Web server: status " + status + (connectorManager.hasLoopbackListenersOnly() ? " inaccessible" : ""));
                  if (failWarning != null) {
                     w.println("            error " + logic.getServerBundle().formatString(failWarning.getTitle()));
                  }
                  if (!connectorManager.hasLoopbackListenersOnly()) {
                     w.println("            url " + getServerUri("/"));
                  }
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
    * Builds the Jetty server on a daemon thread pool capped by settings, with its own daemon
    * scheduler; Jetty stops it on JVM shutdown, allowing 5000 ms for a graceful stop, and any
    * failure is wrapped in WebserverException.
    */
   public void initialiseWebserver() throws WebserverException {
      try {
         final QueuedThreadPool threadPool = new QueuedThreadPool();
         threadPool.setDaemon(true);
         threadPool.setMaxThreads(initSettings.getMaxVdsServerThreads());
         threadPool.setName("WebServerController");
         webServer = new Server(threadPool);
         webServer.addBean(new ScheduledExecutorScheduler("WebServerController-sch", true));
         webServer.setStopAtShutdown(true);
         webServer.setStopTimeout(5000);
      } catch (Throwable t) {
         throw new WebserverException("Error initialising Webserver", t);
      }
   }

   public void initWebServer() throws WebserverException {
      // SERVER_ERROR, SERVER_DISABLED and SERVER_STOPPING all count as not running and so allow a
      // start attempt.
      if (!isWebserverRunning()) {
         startWebserver();
      }
   }

   /**
    * Under JUnit the rebuild runs inline so tests see it at once; otherwise it is deferred 100 ms
    * on the shared timer so the listener callback returns before connectors are torn down.
    */
   private void reloadConfiguration() {
      if (OsUtil.RUNNING_IN_JUNIT) {
         reconfigureConnectorsAndClearSessions();
      } else {
         systemTimer.schedule(new TimerTask() {

            @Override
            public void run() {
               reconfigureConnectorsAndClearSessions();
            }
         }, 100);
      }
   }

   /**
    * Connectors are rebuilt first, then VDS sessions are killed and all sessions shut down so none
    * outlive the old settings, and finally boundary services are restarted.
    */
   private void reconfigureConnectorsAndClearSessions() {
      connectorManager.reconfigureConnectors();

      killVdsSessions();
      closeSessions();

      logic.gridLogic()
      .restartBoundaryServices("web server reconfigured");
   }

   public Connector[] getConnectors() {
      return connectorManager.getConnectors();
   }

   public String[] getEnabledProtocols() {
      return connectorManager.getEnabledProtocols();
   }

   public String[] getEnabledCiphers() {
      return connectorManager.getEnabledCiphers();
   }

   /**
    * An already running Jetty is only logged, not thrown; a start failure leaves status
    * SERVER_ERROR and is rethrown wrapped.
    */
   public void startWebserver() throws WebserverException {
      if (webServer.isRunning()) {
         LOG.error("Webserver is already running");
      } else {
         state.updateStatus(VdsStatus.SERVER_STARTING);
         try {
            tryStartWebserver();
         } catch (Exception e) {
            LOG.error(e, "Error starting Webserver");
            state.updateStatus(VdsStatus.SERVER_ERROR);
            throw new WebserverException("Error starting webserver", e);
         }
      }
   }

   /**
    * A new session manager is made first because the handler tree is built around it; initial
    * connectors are added before start and reconfigured after.
    */
   private void tryStartWebserver() throws Exception {
      createSessionManager();
      final ContextHandlerCollection handler = contextHandlerManager.createWebserverHandler(sessionManager);
      webServer.setHandler(handler);
      connectorManager.addInitialConnectors();
      webServer.start();
      // start can return successfully even if initialisation fails
      // and it will be stopped.
      if (webServer.isFailed()) {
         throw new Exception("Unknown webserver startup error");
      }
      // Reapplies the current connector configuration once Jetty is up, before the status moves to
      // SERVER_READY.
      connectorManager.reconfigureConnectors();
      state.updateStatus(VdsStatus.SERVER_READY);
      LOG.info("Public URI is now: " + getBaseUri());
   }

   public boolean isStartupComplete() {
      return webServer.isStarted();
   }

   public int getServerListenPort(WebServerConfig.AddressFunction af) {
      return connectorManager.getServerListenPort(af);
   }

   public boolean getServerListenIsSsl(WebServerConfig.AddressFunction af) {
      return connectorManager.getServerListenIsSsl(af);
   }

   public Executor getThreadPool() {
      return webServer.getThreadPool();
   }

   public int getPrivateEndpointListenPort() {
      return connectorManager.getPrivateEndpointListenPort();
   }

   /**
    * Session cookies are HttpOnly; the cookie max age and the inactivity timeout come from
    * separate settings.
    */
   private void createSessionManager() {
      sessionManager = PssSessionManager.create(logic);
      sessionManager.setHttpOnly(true);
      sessionManager.setMaxCookieAge(initSettings.getHttMaxSessionTimeoutSecs());
      sessionManager.setMaxInactiveInterval(initSettings.getWebserverSessionTimeout());
      sessionListener = new WebServerApiSessionListener(logic);
      sessionManager.addEventListener(sessionListener);
   }

   /**
    * Does nothing unless status is READY or STARTING; the local media handler is cleared only when
    * logic is not already shutting down.
    */
   public void stopWebserver() {
      if (isWebserverRunning()) {
         if (logic != null && !logic.isShuttingDown()) {
            logic.gridLogic().getMediaSessionRequestHandler().clearLocalHandler();
         }

         state.updateStatus(VdsStatus.SERVER_STOPPING);
         // Connectors are stopped before Jetty, and join waits for Jetty's threads; on any error
         // the status stays SERVER_STOPPING and the error is only logged.
         try {
            if (connectorManager != null) {
               connectorManager.stop();
            }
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
    * Listeners are removed first so a config change cannot trigger a reconfigure mid-teardown;
    * webServer is set to null at the end, so a later start needs initialiseWebserver again.
    */
   public void shutdown() {
      if (listener != null && logic.getServerListeners() != null) {
         logic.removeServerListener(listener);
      }
      if (sessionConfigListener != null && logic.getServerListeners() != null) {
         logic.removeServerListener(sessionConfigListener);
      }
      if (sessionManager != null) {
         sessionManager.shutdown();
      }
      if (contextHandlerManager != null) {
         contextHandlerManager.shutdown();
      }
      stopWebserver();
      state.shutdown();
      webServer = null;
   }

   public boolean isReady() {
      return state.isState(VdsStatus.SERVER_READY);
   }

   public boolean isWebserverRunning() {
      // STARTING counts as running, so initWebServer will not begin a second start while one is in
      // progress.
      return state.isState(VdsStatus.SERVER_READY) || state.isState(VdsStatus.SERVER_STARTING);
   }

   public String getRedirectUri(String path) {
      return connectorManager.getRedirectUri(path);
   }

   public String getServerUri(String path) {
      return connectorManager.getServerUri(path);
   }

   public String getDeviceServerUri(String path) {
      return connectorManager.getDeviceServerUri(path);
   }

   public String getBaseUri() {
      return connectorManager.getBaseUri();
   }

   /**
    * When throttling is on and the username has a live failed-login entry, the call sleeps for the
    * configured delay and then fails without checking the credentials; this method never records
    * failures itself.
    */
   public AuthenticateResult login(AuthenticateCredentials credentials, String machineName, PssPermission pssPermission, String originUrl, boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle) throws PssLoginException {
      if (isLoginPageAccessThrottled && credentials != null && hasFailedLoginForUser(credentials.getCredentials().getUsername())) {
         try {
            Thread.sleep(initSettings.getLoginPageThrottleDelayResponseMs());
         } catch (InterruptedException ignored) {

         }
         throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_ERROR, "Previously failed login. Please wait a moment before trying again.");
      }
      return logic.loginPssUser(credentials, machineName, pssPermission, originUrl, hasCustomUrlPrefix, uiBundle);
   }

   public void killSessionsForAutoLoginUser(PssUserOrGroup user) {
      final PssSessionManager mgr = sessionManager;
      if (mgr != null) {
         mgr.killSessionsForAutoLoginUser(user);
      }
   }

   public void killVdsSessions() {
      final PssSessionManager mgr = sessionManager;
      if (mgr != null) {
         mgr.killVdsSessions();
      }
   }

   /**
    * Errors from shutting down sessions are logged rather than thrown, so reconfiguration
    * continues past them.
    */
   public void closeSessions() {
      try {
         final PssSessionManager mgr = sessionManager;
         if (mgr != null) {
            mgr.shutdownSessions();
         }
      } catch (Exception e) {
         LOG.error(e, "Error closing sessions.");
      }
   }

   /**
    * Returns an empty summary when no session manager exists yet.
    */
   public PssActiveWebSessionSummary getActiveWebSessionSummary(Long activeTimeoutMs) {
      final PssSessionManager mgr = sessionManager;
      return mgr != null ? mgr.getActiveWebSessionSummary(activeTimeoutMs) : new PssActiveWebSessionSummary();
   }

   /**
    * Creates an API-type session for a CVM API key; isSessionless is passed straight through.
    */
   public HttpCookie createAuthenticatedSession_getCookie(AuditUser auditUser, PssApiKeyCvmSite cvmApiKey, boolean isSessionless) {
      return sessionManager.createAuthenticatedSession_getCookie(auditUser, null, null, cvmApiKey, null, null, false, logic.getServerBundle(), LoginType.API
            , isSessionless);
   }

   /**
    * Creates an API-type session for a plain API key, always with a session.
    */
   public HttpCookie createAuthenticatedSession_getCookie(AuditUser auditUser, ApiKey apiKey) {
      return sessionManager.createAuthenticatedSession_getCookie(auditUser, null, apiKey, null, null, null, false, logic.getServerBundle(), LoginType.API, false);
   }

   /**
    * Returns the session cookie rendered as an RFC 6265 Set-Cookie header value.
    */
   public String createAuthenticatedSession_getCookieHeader(AuditUser auditUser, PssLoggedInUser user, PssSubject subject, String urlPrefix) {
      final HttpCookie cookie = createAuthenticatedSession_getCookie(auditUser, user, subject, urlPrefix);
      return HttpCookieUtils.getRFC6265SetCookie(cookie);
   }

   /**
    * Creates a passthrough session for an already logged-in user and subject, the only overload
    * passing true for the flag before the bundle.
    */
   public HttpCookie createAuthenticatedSession_getCookie(AuditUser auditUser, PssLoggedInUser user, PssSubject subject, String urlPrefix) {
      return sessionManager.createAuthenticatedSession_getCookie(auditUser, user, null, null, subject, urlPrefix, true, logic.getServerBundle(), LoginType.PASSTHROUGH, false);
   }

   /**
    * The cookie value is mapped to a session id through the id manager; an unrecognised value
    * yields null instead of a lookup.
    */
   public PssVisit getVisitForCookie(HttpCookie cookie) {
      final String id = sessionManager.getSessionIdManager().getId(cookie.getValue());
      if (id == null) {
         return null;
      }
      final Session session = sessionManager.getManagedSessionById(id);
      return PssVisit.get(session, false);
   }

   /**
    * Always plain http on the IPv4 loopback address, using the private endpoint port.
    */
   public String getLoopbackUri() {
      return "http://127.0.0.1:" + getPrivateEndpointListenPort();
   }

   public PssSessionManager getSessionManager() {
      return sessionManager;
   }

   public boolean hasFailedLoginForUser(String username) {
      // A null username is never treated as throttled.
      if (username == null) {
         return false;
      }
      return failedLoginsCache.getIfPresent(username) != null;
   }

   /**
    * The stored 1 is only a marker; each new failure rewrites the entry and restarts its TTL, so
    * with a 30000 ms TTL, failures at 0 s and 20 s keep the user throttled until 50 s.
    */
   public void failedLogin(String username) {
      failedLoginsCache.put(username, 1);
   }

}
