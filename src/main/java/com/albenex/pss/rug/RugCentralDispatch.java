package com.albenex.pss.rug;

import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A servlet that hands each request to the {@link RugRequestHandler} the subclass finds for its
 * path (the path info without its leading slash); 404 when there is none, 500 when the handler
 * fails.
 */
public abstract class RugCentralDispatch extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Log LOG = Log.makeLog();

    public abstract RugRequestHandler getHandler(String url);

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo();
        if (path == null) {
            path = "";
        } else if (path.startsWith("/")) {
            path = path.substring(1);
        }
        RugRequestHandler handler = getHandler(path);
        if (handler == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            handler.handle(new RugHandleContext(request, response, path));
        } catch (Throwable t) {
            LOG.error(t, "Request %s %s failed", request.getMethod(), request.getRequestURI());
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
}
