package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * Messages shown on every user's dashboard (model/DashboardMessage, audit templates DASHBOARD_MESSAGES_*); the message entity holds no content yet, so nothing can be listed or edited.
 * Registered by PssWebService; it has no endpoints.
 */
@Controller
@Path("/dashboard-messages")
public class DashboardMessagesResource extends PssRootResource {
}
