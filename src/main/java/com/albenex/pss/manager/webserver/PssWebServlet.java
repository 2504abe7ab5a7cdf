/*
 * Serves the web client by mapping each GET path under the app root to the page or internal API
 * path it should be forwarded to. The branches are tried in a fixed order: top-level .js files
 * first, then initial-setup mode, the public, anonymous and OAuth2 pages, incident clip files, the
 * login page, and finally report, video and help views before the main page. The PssVisit found
 * for the request decides whether protected paths may be reached. When the login page is served,
 * the redaction state is cleared and the session is ended.
 */
package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.InitialSetupMode;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.webserver.api.Dispatcher;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the web client.
 *
 */
public class PssWebServlet extends PssHttpServlet {
  private static final Log LOG = Log.makeLog();

  public static final String STATIC_RESOURCE_ROOT = "/app-static";
  public static final String STATIC_RESOURCE_PATTERN = "/app-static/*";

  public static final String THEME_RESOURCE_RAW_ROOT = "/app-theme-raw";
  public static final String THEME_RESOURCE_RAW_PATTERN = "/app-theme-raw/*";

  public static final String THEME_RESOURCE_ROOT = "/app-theme";
  public static final String THEME_RESOURCE_PATTERN = "/app-theme/*";
  public static final String STATIC_DISK_PATH = "pss-web";

  public static final String APP_ROOT = "/app";
  public static final String APP_PATTERN = APP_ROOT + "/*";

  private static final String SERVLET_LOGIN_PATH = "/login";
  private static final String SERVLET_PUBLIC_PATH = "/public";
  private static final String SERVLET_ANON_PATH = "/anon";
  private static final String SERVLET_OAUTH2_PATH = "/oauth2";
  private static final String SERVLET_INDEX_PAGE_PATH = "/uncached/index.html";
  private static final String SERVLET_LOGIN_PAGE_PATH = "/uncached/login.html";
  private static final String SERVLET_OAUTH2_PAGE_PATH = "/uncached/oauth2.html";
  /**
   * Group 1 is the report id, and group 2 is an optional tail starting with "/" that is kept in
   * the forwarded path.
   */
  private static final Pattern SERVLET_VIEW_REPORT_PATH = Pattern.compile("^/status/reports/(\\d+)/view(|/.*)$");
  private static final Pattern SERVLET_VIDEO_VIEW_FILE_PATH = Pattern.compile("^/videos/(\\d+)/fileview(|/.*)$");
  private static final Pattern SERVLET_INCIDENT_VIEW_FILE_PATH = Pattern.compile("^/incidents/(\\d+)/clips/(\\d+)/fileview(|/.*)$");
  /**
   * Group 1 is one path segment, which may be empty, and becomes the locale segment of the help
   * API path.
   */
  private static final Pattern SERVLET_VIEW_HELP_PATH = Pattern.compile("^/help/([^/]*)(|/.*)$");

  public static final String INDEX_PAGE_URL = "/app-static" + SERVLET_INDEX_PAGE_PATH;
  public static final String LOGIN_PAGE_URL = "/app-static" + SERVLET_LOGIN_PAGE_PATH;
  public static final String LOGIN_URL = APP_ROOT + SERVLET_LOGIN_PATH;

  /**
   * Builds an absolute server URI under /app/public/, for example "/app/public/x" for the path
   * "x".
   */
  public static String makePublicLink(Logic logic, String path) {
    return logic.getWebServerController().getServerUri(APP_ROOT + SERVLET_PUBLIC_PATH + "/" + path);
  }

  public static final String APP_URL = APP_ROOT;

  private static final String OAUTH2_PAGE_URL = "/app-static" + SERVLET_OAUTH2_PAGE_PATH;
  public static final String OAUTH2_URL = APP_ROOT + SERVLET_OAUTH2_PATH;

  private static final long serialVersionUID = 1L;

  public PssWebServlet() {
    super(WebServerConfig.AddressFunction.WEB);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String pathInfo = request.getPathInfo();
    if (pathInfo == null) {
      pathInfo = "";
    }
    LOG.trace("GET %s", pathInfo);

    if (AutoLoginUtil.handleAutoLogin(getLogic(), request, response)) {
      return;
    }

    String query = request.getQueryString();
    // Both lookups are made: the unchecked visit is still needed to clear redaction state when the
    // login page is served.
    PssVisit uncheckedVisit = PssVisit.get(request, false, false);
    PssVisit visit = PssVisit.get(request, true, false);
    String dispatcherPath;
    InitialSetupMode initialSetupMode = getLogic().getInitialSetupRequired();

    // Top-level .js files are served before any setup or login check, so the login and setup pages
    // can load their scripts.
    if (pathInfo.length() > 1 && !pathInfo.substring(1).contains("/") &&
      pathInfo.endsWith(".js")) {
      String filename = pathInfo.substring(1);
      LOG.trace("GET - serving " + filename + " from /app-static");

      dispatcherPath = STATIC_RESOURCE_ROOT + "/" + filename;

    } else if (initialSetupMode != null) {
      if (visit == null) {
        visit = AutoLoginUtil.setupVisitForPublicAccess(request, AuditUser.PUBLIC_ACCESS_USER);
      }
      // The number passed to setSpecialLoginMode tells the page which setup state to show: 2 for
      // local admin setup, 4 for the local-address error, 32 when this is not the primary server.
      switch (initialSetupMode) {
        case ADMIN_USER:
          if (AutoLoginUtil.isLocalAddress(request)) {
            // User can only complete setup from local addresses
            LOG.trace("GET - returning main page with initial setup");

            dispatcherPath = INDEX_PAGE_URL;
            visit.setSpecialLoginMode(2);

          } else {
            // User can only complete setup from local addresses
            LOG.trace("GET - returning main page with local host setup error");

            dispatcherPath = INDEX_PAGE_URL;
            visit.setSpecialLoginMode(4);
          }

          break;

        case NOT_PRIMARY_SERVER:
          dispatcherPath = INDEX_PAGE_URL;
          visit.setSpecialLoginMode(32);
          break;

        default:
          // Reached only by a mode not handled above; Error is thrown, not an exception.
          throw new Error("Unknown initial setup mode: " + initialSetupMode);
      }

    } else if (pathInfo.startsWith(SERVLET_PUBLIC_PATH)) {
      LOG.trace("GET - returning public page");

      dispatcherPath = INDEX_PAGE_URL;
      if (visit == null) {
        visit = AutoLoginUtil.setupVisitForPublicAccess(request, AuditUser.PUBLIC_ACCESS_USER);
      }
    } else if (pathInfo.startsWith(SERVLET_ANON_PATH) && (visit != null) && (visit.allowAnonymousAccess() || visit.allowLoggedInAccess())) {
      LOG.trace("GET - returning anon page");

      dispatcherPath = INDEX_PAGE_URL;
    } else if (pathInfo.startsWith(SERVLET_OAUTH2_PATH)) {
      LOG.trace("GET - returning oauth2 page");

      dispatcherPath = OAUTH2_PAGE_URL;
    } else {

      Matcher incidentFileMatcher;
      // Checked before the login test, so anonymous visits can open clip files. Because matches()
      // covers the whole path, the buffer holds only the replacement; e.g.
      // "/incidents/12/clips/3/fileview/a.mp4" becomes "/api/incidents/12/clips/3/fileview", and
      // the tail is dropped.
      if ((pathInfo != null) && ((incidentFileMatcher = SERVLET_INCIDENT_VIEW_FILE_PATH.matcher(pathInfo)).matches()) && (visit != null) && (visit.allowAnonymousAccess() || visit.allowLoggedInAccess())) {
        StringBuffer apiPath = new StringBuffer();
        incidentFileMatcher.appendReplacement(apiPath, "/api/incidents/$1/clips/$2/fileview");
        dispatcherPath = apiPath.toString();

      } else if ((visit == null) || !visit.allowLoggedInAccess() || SERVLET_LOGIN_PATH.equals(pathInfo) || ((query != null) && (query.contains("login=true")))) {
        LOG.trace("returning login page");

        dispatcherPath = LOGIN_PAGE_URL;

        // Clear our redaction status
        getLogic().calipsaRedactionLogic().clearVisit(uncheckedVisit);

        // Invalidate the session
        HttpSession session = request.getSession(false);
        // request.getSession(false) does not create a session, so there is only something to end
        // when one exists.
        if (session != null) {
          session.invalidate();
        }
      } else {
        Matcher reportViewMatcher;
        if ((pathInfo != null) && ((reportViewMatcher = SERVLET_VIEW_REPORT_PATH.matcher(pathInfo)).matches())) {
          StringBuffer apiPath = new StringBuffer();
          // Unlike clip paths, the tail is kept; e.g. "/status/reports/7/view/a.pdf" becomes
          // "/api/reports/7/view/a.pdf".
          reportViewMatcher.appendReplacement(apiPath, "/api/reports/$1/view$2");
          dispatcherPath = apiPath.toString();

        } else {
          Matcher videoFileMatcher;
          if ((pathInfo != null) && ((videoFileMatcher = SERVLET_VIDEO_VIEW_FILE_PATH.matcher(pathInfo)).matches())) {
            StringBuffer apiPath = new StringBuffer();
            videoFileMatcher.appendReplacement(apiPath, "/api/videos/$1/fileview");
            dispatcherPath = apiPath.toString();

          } else {
            Matcher helpMatcher;
            if ((pathInfo != null) && ((helpMatcher = SERVLET_VIEW_HELP_PATH.matcher(pathInfo)).matches())) {
              StringBuffer apiPath = new StringBuffer();
              // For example "/help/en" becomes "/api/locale/en/helpFile/view".
              helpMatcher.appendReplacement(apiPath, "/api/locale/$1/helpFile/view$2");
              dispatcherPath = apiPath.toString();

            } else {
              LOG.trace("GET - returning main page");

              dispatcherPath = INDEX_PAGE_URL;
            }
          }
        }
      }
    }

    // Every branch sets dispatcherPath, so each GET ends in exactly one forward.
    Dispatcher.forward(request, response, dispatcherPath);
  }
}
