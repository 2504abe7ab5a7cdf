package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * Legal information of the product (shown on the about page, ABOUT_LEGAL_VIEW).
 * Registered by PssWebService; it has no endpoints.
 */
@Controller
@Path("/legal")
public class LegalResource extends PssRootResource {
}
