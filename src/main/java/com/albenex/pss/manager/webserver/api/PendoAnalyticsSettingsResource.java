package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.PendoAnalyticsSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

/**
 * Product analytics settings (whether analytics is on, which agreements are required, what users
 * may see and change of their own enrolment) and the site's enrolment state, which an administrator
 * sets by accepting or refusing the analytics agreement.
 */
@Controller
@PssPermissionRequired(PssPermission.PENDO_ANALYTICS_SETTINGS_VIEW)
public class PendoAnalyticsSettingsResource extends PssSubResource {

	/** The JSON form of the settings, with the site's enrolment state. */
	public static class Adto extends SettingsValueAdto<PendoAnalyticsSettings> {
		public AnalyticsEnrolmentState siteEnrolmentState;

		public Adto() {
		}

		Adto(Settings settings, boolean readOnly) {
			super(settings, readOnly, settings.getPendoAnalyticsSettings());
			siteEnrolmentState = settings.getPendoAnalyticsSiteEnrolmentState();
		}
	}

	public PendoAnalyticsSettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public Adto get() {
		boolean readOnly = !hasPermission(PssPermission.PENDO_ANALYTICS_SETTINGS_EDIT);
		return SettingsResource.withLocked(this, s -> new Adto(s, readOnly));
	}

	@PUT
	@PssPermissionRequired(PssPermission.PENDO_ANALYTICS_SETTINGS_EDIT)
	public Adto update(Adto adto) {
		if (adto == null || adto.config == null) {
			throw noData();
		}
		SettingsResource.updateSettings(this, adto, s -> s.setPendoAnalyticsSettings(adto.config));
		return get();
	}

	/** Accepting (or refusing) the analytics agreement for the site: only siteEnrolmentState is read. */
	@PUT
	@Path("site-enrolment")
	@PssPermissionRequired(PssPermission.PENDO_ANALYTICS_ACCEPT_AGREEMENT)
	public Adto updateSiteEnrolment(Adto adto) {
		if (adto == null || adto.siteEnrolmentState == null) {
			throw noData();
		}
		SettingsResource.updateSettings(this, adto, s -> s.setPendoAnalyticsSiteEnrolmentState(adto.siteEnrolmentState));
		return get();
	}
}
