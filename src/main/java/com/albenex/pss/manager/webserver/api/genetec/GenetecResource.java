package com.albenex.pss.manager.webserver.api.genetec;

import java.util.Map;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.PssRootResource;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Entry point of the video management system link ({@link GenetecGateway}): it reads how the RTSP
 * output is set up, as plain text, one key=value a line, with
 * {@link GenetecUtils#unsupported} markers for values the server cannot give.
 */
@Controller
@Path("/genetec")
@PssPermissionRequired(PssPermission.RECORDER_VIEW_RTSP_ALL)
public class GenetecResource extends PssRootResource {

    @Autowired
    GenetecGateway gateway;

    @GET
    @Path("streaming")
    @Produces(MediaType.TEXT_PLAIN)
    public String getStreaming() {
        if (gateway == null || !gateway.isRunning()) {
            throw webException(Response.Status.SERVICE_UNAVAILABLE, "Gateway not running");
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : gateway.describeStreaming().entrySet()) {
            text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return text.toString();
    }
}
