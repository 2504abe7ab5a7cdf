package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Controller;

/**
 * Tells anyone whether the server is up: 200 with its version once the server has started, 503
 * while it is still starting (clients such as the user import tool poll it before logging in).
 */
@Controller
@Path("/server/public-status")
public class ServerPublicStatusResource extends PssRootResource {

    @GET
    @PssPermissionRequired(type = ApiAuthType.PUBLIC)
    public Map<String, Object> getPublicStatus() {
        // getLogic answers 503 until startup has finished.
        getLogic();
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("version", Version.getVdsReportedVersion());
        return status;
    }
}
