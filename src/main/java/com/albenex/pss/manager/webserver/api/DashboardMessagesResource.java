package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * Messages shown on every user's dashboard (model/DashboardMessage, audit templates DASHBOARD_MESSAGES_*); the message entity holds no content yet, so nothing can be listed or edited.
 * Registered by PssWebService, but nothing in the tree (no caller, link, DTO or logic call made
 * for it) shows an endpoint of it, so it offers none yet; the path is guessed from the name.
 */
@Controller
@Path("/dashboard-messages")
public class DashboardMessagesResource extends PssRootResource {
}
