/*
 * Answers GET and HEAD alike through serve, which needs the Logic stored in the servlet context,
 * takes the stream id from the path info and asks the temporary file access logic for that stream.
 * A found stream is handed, with an async context, to a TempFileAccessHttpRequest that carries the
 * exchange on after serve returns.
 */
package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.Log;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Streams a file opened for temporary access (/media-stream/{id}, see TempFileAccessLogic) to the
 * local tools that read it by URL, with HEAD and byte ranges. Unknown or closed ids get 404.
 */
public class TempFileAccessServlet extends HttpServlet {
    private static final Log LOG = Log.makeLog();
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        serve(req, resp);
    }

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        serve(req, resp);
    }

    private void serve(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Logic logic = (Logic) getServletContext().getAttribute("PssResource-Logic");
        // Without the Logic in the context, the request gets 503 and no lookup is made.
        if (logic == null) {
            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        String id = req.getPathInfo();
        // Path info "/abc" gives id "abc"; no path info or a bare "/" leaves a null or empty id,
        // answered 404 without a lookup.
        if (id != null && id.startsWith("/")) {
            id = id.substring(1);
        }
        MediaServerStream stream = id == null || id.isEmpty() ? null : logic.tempFileAccessLogic().getStream(id);
        if (stream == null) {
            LOG.info("No temporary access %s", id);
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        AsyncContext async = req.startAsync();
        new TempFileAccessHttpRequest(id, async, stream, null).initRequest();
    }
}
