package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * The file systems of the grid nodes.
 * Registered by PssWebService; it has no endpoints.
 */
@Controller
@Path("/grid-filesystem")
public class GridFilesystemResource extends PssRootResource {
}
