package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * The file systems of the grid nodes.
 * Registered by PssWebService, but nothing in the tree (no caller, link, DTO or logic call made
 * for it) shows an endpoint of it, so it offers none yet; the path is guessed from the name.
 */
@Controller
@Path("/grid-filesystem")
public class GridFilesystemResource extends PssRootResource {
}
