package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.springframework.stereotype.Controller;

/**
 * Offered (instead of the main API) while this server is a standby core waiting to take over from
 * the active one: tells the web client that the server is on standby, so it shows that rather
 * than a login page. Nothing about the grid is given out.
 */
@Controller
@Path("/standby")
public class StandbyModeResource extends PssRootResource {

    /** Web API JSON for the standby state. */
    public static class StandbyModeAdto {
        public boolean standby;

        StandbyModeAdto(boolean standby) {
            this.standby = standby;
        }
    }

    @GET
    @PssPermissionRequired(type = ApiAuthType.PUBLIC)
    @Produces(MediaType.APPLICATION_JSON)
    public StandbyModeAdto getStandbyMode() {
        return new StandbyModeAdto(getLogic().gridLogic().isStandbyMode());
    }
}
