package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * Anonymous access URLs (see model/TemporaryAccessUrl and PssWebAnonymousAccessServlet).
 * Registered by PssWebService, but nothing in the tree (no caller, link, DTO or logic call made
 * for it) shows an endpoint of it, so it offers none yet; the path is guessed from the name.
 */
@Controller
@Path("/anonymous-access-urls")
public class AnonymousAccessUrlResource extends PssRootResource {
}
