/*
 * Lets the caller's session create long-polling feeds, end them, and drop subscriptions from them
 * over HTTP. Each endpoint goes through the session's SessionFeedsManager, taken from the base
 * resource. A null manager means the session has no feeds: creating a feed is then forbidden, and
 * deleting one reports the feed as expired. createFeed gets a new feed from the manager and has
 * its controller set it up for the current visit. unsubscribe finds the feed through
 * getFeedController and removes the listed subscription ids.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.api.dto.CreateFeedResponseAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.SessionFeedsManager;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.springframework.stereotype.Controller;

/**
 * Makes and ends the long-polling feeds of the caller's session. A feed is polled at
 * /api-feeds/{feedId}/events/{n}; the subscribe endpoints of the other resources add subscriptions to it.
 */
@Controller
@Path("/feeds")
public class FeedsResource extends PssRootResource {

    @POST
    @PssPermissionRequired(anon = true)
    @Operation(summary = "Creates a feed for the session, optionally with a server state subscription.")
    public CreateFeedResponseAdto createFeed(@QueryParam("serverStateSub") boolean serverStateSub) {
        SessionFeedsManager manager = getSubscriptionManager();
        // With no manager the request has no session to hold a feed, so creation is refused with
        // 403 before anything is made.
        if (manager == null) {
            throw forbidden("Feeds need a session");
        }
        FeedController feed = manager.createLongPollingFeed();
        return feed.setupFeed(serverStateSub, getVisit());
    }

    @DELETE
    @Path("{feedId}")
    @PssPermissionRequired(anon = true)
    @Operation(summary = "Ends a feed of the session.")
    public void deleteFeed(@PathParam("feedId") String feedId) {
        SessionFeedsManager manager = getSubscriptionManager();
        // The short-circuit sends two cases to the same feed-expired error: no manager at all, and
        // removeFeed returning false because this session has no feed with that id.
        if (manager == null || !manager.removeFeed(feedId, "deleted by client")) {
            throw PssWebApplicationException.newFeedExpired(feedId);
        }
    }

    @POST
    @Path("{feedId}/unsubscribe")
    @PssPermissionRequired(anon = true)
    @Operation(summary = "Removes subscriptions, by id, from a feed of the session.")
    public void unsubscribe(@PathParam("feedId") String feedId, List<Integer> subscriptionIds) {
        // An absent request body is rejected with noData instead of being treated as an empty
        // list.
        if (subscriptionIds == null) {
            throw noData();
        }
        getFeedController(feedId).removeSubscriptions(subscriptionIds);
    }
}
