/*
 * Serves theme resources requested by a single extensionless name by forwarding them to the raw
 * theme root. When the name maps to a known theme resource type, the MIME type from the theme
 * logic is set here, and the response is wrapped so that the forwarded resource servlet cannot
 * replace it. Any other path is forwarded to the root directory.
 */
package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.webserver.api.Dispatcher;
import com.albenex.pss.util.Log;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;

import org.eclipse.jetty.http.HttpHeader;

public class PssThemeRedirectServlet extends PssHttpServlet {
  private static final Log LOG = Log.makeLog();
  private static final long serialVersionUID = 6252949898148468511L;

  public PssThemeRedirectServlet() {
    super(WebServerConfig.AddressFunction.WEB);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String pathInfo = request.getPathInfo();
    if (pathInfo == null) {
      pathInfo = "";
    }
    String dispatcherPath;
    // An empty path, "/" alone, or a path with more segments is sent to the raw root itself, not
    // to a named resource.
    if (pathInfo.length() <= 1 || pathInfo.substring(1).contains("/")) {
      dispatcherPath = PssWebServlet.THEME_RESOURCE_RAW_ROOT + "/";
    } else {
      String themeResource = pathInfo.substring(1);
      LOG.trace("GET - serving " + themeResource + " from /app-theme");

      dispatcherPath = PssWebServlet.THEME_RESOURCE_RAW_ROOT + "/" + themeResource;

      // The type comes from the name; if there is no type or no MIME type, the response is left
      // unwrapped.
      ThemeResource.ThemeResourceType themeResourceType = ThemeResource.ThemeResourceType.fromPath(themeResource);
      String mimeType = themeResourceType != null ? getLogic().themeResourceLogic().getResourceMimeType(themeResourceType) : null;
      if (mimeType != null) {
        response.setContentType(mimeType);
        // The resource servlet (Jetty 12) replaces the content headers with those of the file name,
        // which for these extensionless names has no type: the type set here is kept.
        response = new HttpServletResponseWrapper(response) {
          @Override
          public void setContentType(String type) {
          }

          @Override
          public void setHeader(String name, String value) {
            if (!HttpHeader.CONTENT_TYPE.is(name)) {
              super.setHeader(name, value);
            }
          }

          @Override
          public void addHeader(String name, String value) {
            if (!HttpHeader.CONTENT_TYPE.is(name)) {
              super.addHeader(name, value);
            }
          }
        };
      }
    }
    // Forwards with the wrapped response when a MIME type was set, otherwise with the original
    // one.
    Dispatcher.forward(request, response, dispatcherPath);
  }
}
