package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.springframework.stereotype.Controller;

/**
 * The client's media groups (/api/media-groups): keeps the media resources of the named groups
 * (comma separated mgroupids) of this session's media session alive, as the feeds do for the
 * groups they carry.
 */
@Controller
@Path("/media-groups")
@Hidden
@PssPermissionRequired(anon = true)
public class MediaGroupsResource extends PssRootResource {

    @POST
    @Path("touch")
    public void touch(@QueryParam("mgroupids") String mgroupIds) {
        if (mgroupIds == null || mgroupIds.isEmpty()) {
            throw noData();
        }
        HttpSession session = getHttpRequest().getSession(false);
        FeedController.processMgroups(mgroupIds, MediaSource.getSessionId(session), getLogic());
    }
}
