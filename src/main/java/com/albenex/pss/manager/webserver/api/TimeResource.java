package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.javaagent.ClockSync;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.springframework.stereotype.Controller;

/**
 * The server's clock for sites and agents that set theirs from it: a four-timestamp exchange
 * ({@link ClockSync}) in which the server stamps when the request arrived and when it answered.
 */
@Controller
@Path("/time")
public class TimeResource extends PssRootResource {

    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(ClockSync.class, new ClockSync.Adapter()).create();

    @POST
    @Path("sync")
    @PssPermissionRequired(type = ApiAuthType.PUBLIC)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String sync(String body) {
        ClockSync sync;
        try {
            sync = GSON.fromJson(body, ClockSync.class);
        } catch (JsonParseException | NullPointerException | IllegalStateException e) {
            throw badRequest("Invalid clock sync request");
        }
        if (sync == null) {
            throw noData();
        }
        return GSON.toJson(sync);
    }
}
