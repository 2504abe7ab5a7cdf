package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * Elevation of a visit to a role that requires it (PssRole.requiresElevation, PssVisit.elevationTimeout, audit templates ROLE_ELEVATION*).
 * Registered by PssWebService; it has no endpoints.
 */
@Controller
@Path("/privilege-elevation")
public class PrivilegeElevationResource extends PssRootResource {
}
