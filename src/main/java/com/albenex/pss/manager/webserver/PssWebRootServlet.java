/*
 * Answers GET requests to the web root. It first adds the configured response headers and gives
 * auto-login a chance to answer. It then serves robots.txt and favicon.ico from the static and
 * theme roots, and redirects every other path to the app or to the login page, depending on
 * whether the request has a PssVisit.
 */
package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.HttpHeaderOptions;
import com.albenex.pss.manager.webserver.api.Dispatcher;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Redirects users from "/" to the main page if logged in, otherwise to the login page.
 *
 */
public class PssWebRootServlet extends PssHttpServlet {

  private static final long serialVersionUID = 1L;
  
  /**
   * Transient, so it is not serialized; only the constructor sets it.
   */
  private transient HttpHeaderOptions httpHeaderOptions;

  /**
   * Constructor
   *
   * @param httpHeaderOptions options to use when making headers
   */
  public PssWebRootServlet(HttpHeaderOptions httpHeaderOptions) {
    super(WebServerConfig.AddressFunction.WEB);
    this.httpHeaderOptions = httpHeaderOptions;
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Headers are added before any branch, so redirects and forwarded files carry them too.
    httpHeaderOptions.addResponseHeaders(request, response, true);

    // If auto-login has already answered the request, nothing more may be written.
    if (AutoLoginUtil.handleAutoLogin(getLogic(), request, response)) {
      return;
    }

    String path = request.getPathInfo();
    // The path is matched ignoring case, so "/ROBOTS.TXT" is served as well.
    if ("/robots.txt".equalsIgnoreCase(path)) {
      Dispatcher.forward(request, response, PssWebServlet.STATIC_RESOURCE_ROOT + "/robots.txt");
      return;
      
    } else if ("/favicon.ico".equalsIgnoreCase(path)) {
      Dispatcher.forward(request, response, PssWebServlet.THEME_RESOURCE_RAW_ROOT + "/favicon");
      return;
      
    } else {
      PssVisit visit = PssVisit.get(request, true, false);
      response.sendRedirect(formRedirectPath(visit));
    }
  }

  private String formRedirectPath(PssVisit visit) {
    // Any visit returned above sends the user to the app; none sends them to the login page.
    String path = visit != null ? PssWebServlet.APP_URL : PssWebServlet.LOGIN_URL;
    return getLogic().getWebServerController().getRedirectUri(path);
  }
}
