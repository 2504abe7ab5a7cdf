/*
 * Answers a long poll from a logged-in, non-temporary session for one of its feeds. The path gives
 * the feed id and the event id to continue from, and the session's feeds manager supplies the
 * feed. The request is then switched to async mode and handed to the LongPollingFeedController. An
 * async listener ties the container's timeout, completion and error events back to that feed, so a
 * held poll is answered when it times out and released from the feed when it ends.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.webserver.PssHttpServlet;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.LongPollingFeedController;
import com.albenex.pss.manager.webserver.api.feed.SessionFeedsManager;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.JettyServletUtil;

/**
 * Serves the long-polling feeds (/api-feeds/{feedId}/events/{eventId}[?mgroup=a,b]) on the web
 * and device addresses: a poll is held until the feed has an event or its wait time runs out, and
 * is then answered with the next event set. Feeds are made through the feeds resource of the web
 * API.
 */
public class PssWebServiceFeedServlet extends PssHttpServlet {
    private static final Log LOG = Log.makeLog();
    private static final long serialVersionUID = 1L;
    /**
     * Allowing at most nine digits keeps the event id within int range, so the parseInt below
     * cannot throw.
     */
    private static final Pattern EVENTS_PATH = Pattern.compile("/([^/]+)/events/(\\d{1,9})");

    public PssWebServiceFeedServlet() {
        super(new WebServerConfig.AddressFunction[] {WebServerConfig.AddressFunction.WEB, WebServerConfig.AddressFunction.DEVICE});
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        PssVisit visit = PssVisit.get(req, true, false);
        HttpSession session = req.getSession(false);
        // Both a visit and an existing session are needed because feeds are looked up per session;
        // getSession(false) does not create one.
        if (visit == null || session == null || visit.isTemporary()) {
            sendResponse(resp, HttpServletResponse.SC_UNAUTHORIZED, "Not logged in");
            return;
        }
        // String.valueOf turns a missing path into the text "null", which fails the match and
        // gives 400 rather than a NullPointerException.
        Matcher path = EVENTS_PATH.matcher(String.valueOf(req.getPathInfo()));
        if (!path.matches()) {
            sendResponse(resp, HttpServletResponse.SC_BAD_REQUEST, "No eventId");
            return;
        }
        String feedId = path.group(1);
        int eventId = Integer.parseInt(path.group(2));
        SessionFeedsManager manager = getLogic().feedsLogic().createManager(session);
        FeedController feed = manager.getFeed(feedId);
        // An unknown feed id and a feed of another kind both get 410.
        if (!(feed instanceof LongPollingFeedController pollingFeed)) {
            sendResponse(resp, HttpServletResponse.SC_GONE, "Feed expired");
            return;
        }
        JettyServletUtil.touchHttpSession(session);
        String mgroup = req.getParameter("mgroup");
        if (StringUtil.isNotEmpty(mgroup)) {
            FeedController.processMgroups(mgroup, MediaSource.getSessionId(session), getLogic());
        }
        resp.setHeader("Cache-Control", LongPollingFeedController.CACHE_CONTROL_VALUE);

        // The listener is added before getEventsAsync, so timeout, completion and error events
        // during the hold reach the feed.
        AsyncContext async = req.startAsync(req, resp);
        async.addListener(new AsyncListener() {
            @Override
            public void onTimeout(AsyncEvent event) throws IOException {
                pollingFeed.respondNow(async, true);
            }

            @Override
            public void onComplete(AsyncEvent event) {
                pollingFeed.asyncRequestCompleted(async);
            }

            @Override
            public void onError(AsyncEvent event) {
                pollingFeed.asyncRequestCompleted(async);
            }

            @Override
            public void onStartAsync(AsyncEvent event) {
            }
        });
        // Converts seconds to milliseconds in long arithmetic; for example, a 1800 s session
        // interval gives 1,800,000 ms.
        long sessionTimeoutMs = session.getMaxInactiveInterval() * 1000L;
        try {
            pollingFeed.getEventsAsync(async, sessionTimeoutMs, resp, eventId);
        } catch (IOException e) {
            LOG.info("Feed %s poll failed: %s", feedId, e.getMessage());
            async.complete();
        }
    }
}
