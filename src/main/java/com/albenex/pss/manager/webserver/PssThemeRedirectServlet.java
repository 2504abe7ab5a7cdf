package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.webserver.api.Dispatcher;
import com.albenex.pss.util.Log;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Serves theme resources under /app-theme by forwarding to the raw theme root, setting the MIME
 * type from the resource type.
 */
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
    // An empty path, a bare "/", or any nested path falls back to the raw root instead of naming a
    // resource.
    if (pathInfo.length() <= 1 || pathInfo.substring(1).contains("/")) {
      dispatcherPath = PssWebServlet.THEME_RESOURCE_RAW_ROOT + "/";
    } else {
      String themeResource = pathInfo.substring(1);
      LOG.trace("GET - serving " + themeResource + " from /app-theme");

      dispatcherPath = PssWebServlet.THEME_RESOURCE_RAW_ROOT + "/" + themeResource;

      ThemeResource.ThemeResourceType themeResourceType = ThemeResource.ThemeResourceType.fromPath(themeResource);
      // Unknown resource types leave the content type unset for the forwarded servlet to decide.
      String mimeType = themeResourceType != null ? getLogic().themeResourceLogic().getResourceMimeType(themeResourceType) : null;
      if (mimeType != null) {
        response.setContentType(mimeType);
      }
    }
    Dispatcher.forward(request, response, dispatcherPath);
  }
}
