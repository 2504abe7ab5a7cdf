package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.msiportal.PendoConfigAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Controller;

/**
 * The product analytics configuration the web client loads analytics with (read by
 * PendoAnalyticsLogic from the portal). Not found while analytics is not licensed, not enabled or
 * its configuration has not been read yet.
 */
@Controller
@Path("/pendo-analytics")
@PssPermissionRequired(type = ApiAuthType.WEB)
public class PendoAnalyticsResource extends PssRootResource {

	@GET
	@Path("config")
	public PendoConfigAdto getConfig() {
		PendoConfigAdto config = getLogic().pendoAnalyticsLogic().getPendoConfig();
		if (!PssOptionalFeature.hasPendoAnalytics() || !getLogic().getSettings().getPendoAnalyticsSettings().enabled
				|| config == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return config;
	}
}
