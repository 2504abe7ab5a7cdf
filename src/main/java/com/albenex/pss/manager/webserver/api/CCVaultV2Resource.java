package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * The second generation evidence vault connection (logic/ccvault CCVaultV2Helper).
 * Registered by PssWebService, but nothing in the tree (no caller, link, DTO or logic call made
 * for it) shows an endpoint of it, so it offers none yet; the path is guessed from the name.
 */
@Controller
@Path("/ccvault-v2")
public class CCVaultV2Resource extends PssRootResource {
}
