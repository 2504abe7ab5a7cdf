package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.springframework.stereotype.Controller;

/**
 * TVM (video wall) walls (/api/tvm-walls/{identifier}): a shared wall, or a wall of the caller's
 * own session made on first use; each through {@link TvmWallResource}.
 */
@Controller
@Path("/tvm-walls")
@PssPermissionRequired(PssPermission.TVM_WALL_VIEW)
public class TvmWallsResource extends PssRootResource {

    /** Request to follow a wall's changes on a feed. */
    public static class TvmWallSubscriptionAdto extends CreateSubscriptionRequestAdto {
    }

    @Path("{identifier}")
    public TvmWallResource getWall(@PathParam("identifier") String identifier) {
        return new TvmWallResource(getResourceContext(), identifier);
    }
}
