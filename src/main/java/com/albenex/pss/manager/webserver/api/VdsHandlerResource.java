package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * Site (VDS) requests handled through the API rather than the /vds dispatch.
 * Registered by PssWebService; it has no endpoints.
 */
@Controller
@Path("/vds-handler")
public class VdsHandlerResource extends PssRootResource {
}
