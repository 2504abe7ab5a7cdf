package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * Log lines sent by the web client.
 * Registered by PssWebService; it has no endpoints.
 */
@Controller
@Path("/client-log")
public class ClientLogResource extends PssRootResource {
}
