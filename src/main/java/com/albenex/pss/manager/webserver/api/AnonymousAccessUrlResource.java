package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * Anonymous access URLs (see model/TemporaryAccessUrl and PssWebAnonymousAccessServlet).
 * Registered by PssWebService; it has no endpoints.
 */
@Controller
@Path("/anonymous-access-urls")
public class AnonymousAccessUrlResource extends PssRootResource {
}
