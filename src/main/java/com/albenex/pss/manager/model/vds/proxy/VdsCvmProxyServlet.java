package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.manager.model.Logic;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Serves /site/*: hands every request to the site proxy manager, which proxies it to the site
 * (or takes a site's answers). 503 when this server does not proxy sites.
 */
public class VdsCvmProxyServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Logic logic = (Logic) getServletContext().getAttribute("PssResource-Logic");
        VdsCvmProxyManager manager = logic == null || logic.vdsLogic() == null ? null : logic.vdsLogic().getProxyManager();
        if (manager == null) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Site proxy not available");
            return;
        }
        manager.handleServletRequest(request, response);
    }
}
