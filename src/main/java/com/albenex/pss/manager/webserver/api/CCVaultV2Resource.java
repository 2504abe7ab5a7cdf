package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * The second generation evidence vault connection (logic/ccvault CCVaultV2Helper).
 * Registered by PssWebService; it has no endpoints.
 */
@Controller
@Path("/ccvault-v2")
public class CCVaultV2Resource extends PssRootResource {
}
