package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * Initial setup of a new server (the manage-service tool does it over RMI: PssServerRemote.bootstrap).
 * Registered by PssWebService; it has no endpoints.
 */
@Controller
@Path("/bootstrap")
public class BootstrapResource extends PssRootResource {
}
