package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * Elevation of a visit to a role that requires it (PssRole.requiresElevation, PssVisit.elevationTimeout, audit templates ROLE_ELEVATION*); the steps of the exchange (password, second factor) are not shown by the tree.
 * Registered by PssWebService, but nothing in the tree (no caller, link, DTO or logic call made
 * for it) shows an endpoint of it, so it offers none yet; the path is guessed from the name.
 */
@Controller
@Path("/privilege-elevation")
public class PrivilegeElevationResource extends PssRootResource {
}
