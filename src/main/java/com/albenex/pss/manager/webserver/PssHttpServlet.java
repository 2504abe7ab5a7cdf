/*
 * Base servlet that accepts a request only when it arrives for one of the address functions given
 * at construction; any other request is answered by PssWebUtil and never reaches doGet or the
 * other handlers. It also finds the shared Logic in the servlet context when first needed and
 * offers a helper that writes a status with an optional plain-text message.
 */
package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.PssWebUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class PssHttpServlet extends HttpServlet {
  private static final long serialVersionUID = 7923039694034316619L;

  private transient Logic logic;
  private WebServerConfig.AddressFunction[] servletFunctions;

  protected PssHttpServlet(WebServerConfig.AddressFunction function) {
    servletFunctions = new WebServerConfig.AddressFunction[] {function};
  }

  protected PssHttpServlet(WebServerConfig.AddressFunction[] functions) {
    servletFunctions = functions;
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Checked before super.service, so a rejected request never reaches the subclass's doGet.
    if (rejectIfWrongFunction(request, response)) return;
    super.service(request, response);
  }

  protected boolean rejectIfWrongFunction(HttpServletRequest request, HttpServletResponse response) {
    return PssWebUtil.rejectRequestIfWrongFunction(request, response, servletFunctions);
  }

  protected Logic getLogic() {
    if (logic == null) {
      // Looked up lazily because the servlet context is only available after init; once found, the
      // value is kept.
      logic = (Logic) getServletContext().getAttribute("PssResource-Logic");
    }
    return logic;
  }

  public static void sendResponse(HttpServletResponse resp, int error, String message) {
    resp.setStatus(error);
    // Only a 401 gets the authentication challenge header.
    if (error == 401) { // Set auth header
      resp.addHeader("WWW-Authenticate", "pss-web realm=\"pss\"");
    }
    if (message != null) {
      resp.setContentType("text/plain");
      // A failure to write the body is ignored; the status set above still stands.
      try {
        resp.getWriter().println(message);
      } catch (IOException e) {
        // Fine if we get nothing delivered
      }
    }
  }
}
