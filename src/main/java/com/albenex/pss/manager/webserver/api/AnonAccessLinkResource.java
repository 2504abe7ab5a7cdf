package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * Anonymous access links (the VIEW_ANON_LINKS permission).
 * Registered by PssWebService; it has no endpoints.
 */
@Controller
@Path("/anon-access-links")
public class AnonAccessLinkResource extends PssRootResource {
}
