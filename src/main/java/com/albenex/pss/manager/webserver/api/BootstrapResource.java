package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * Initial setup of a new server (the manage-service tool does it over RMI: PssServerRemote.bootstrap).
 * Registered by PssWebService, but nothing in the tree (no caller, link, DTO or logic call made
 * for it) shows an endpoint of it, so it offers none yet; the path is guessed from the name.
 */
@Controller
@Path("/bootstrap")
public class BootstrapResource extends PssRootResource {
}
