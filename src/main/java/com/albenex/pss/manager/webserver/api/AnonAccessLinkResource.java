package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * Anonymous access links (the VIEW_ANON_LINKS permission).
 * Registered by PssWebService, but nothing in the tree (no caller, link, DTO or logic call made
 * for it) shows an endpoint of it, so it offers none yet; the path is guessed from the name.
 */
@Controller
@Path("/anon-access-links")
public class AnonAccessLinkResource extends PssRootResource {
}
