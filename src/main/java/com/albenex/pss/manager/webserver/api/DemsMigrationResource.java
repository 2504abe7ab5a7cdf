package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * Migration of evidence to or from another evidence management system.
 * Registered by PssWebService; it has no endpoints.
 */
@Controller
@Path("/dems-migration")
public class DemsMigrationResource extends PssRootResource {
}
