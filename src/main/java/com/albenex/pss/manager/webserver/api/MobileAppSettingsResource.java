package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.MobileAppSettings;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

/**
 * Settings of the mobile apps (SSL use per app, default authentication mode).
 * GET returns the value with the settings version; PUT stores the value sent and returns the
 * saved one (see SettingsResource.updateSettings for the version check).
 */
@PssPermissionRequired(PssPermission.MOBILE_APP_SETTINGS_VIEW)
public class MobileAppSettingsResource extends PssSubResource {

	/** The JSON form of the value; a subclass so the JSON provider knows the config type. */
	public static class Adto extends SettingsValueAdto<MobileAppSettings> {
		public Adto() {
		}

		Adto(com.albenex.pss.manager.model.Settings settings, boolean readOnly) {
			super(settings, readOnly, settings.getMobileAppSettings());
		}
	}

	public MobileAppSettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public Adto get() {
		boolean readOnly = !hasPermission(PssPermission.MOBILE_APP_SETTINGS_EDIT);
		return SettingsResource.withLocked(this, s -> new Adto(s, readOnly));
	}

	@PUT
	@PssPermissionRequired(PssPermission.MOBILE_APP_SETTINGS_EDIT)
	public Adto update(Adto adto) {
		if (adto == null || adto.config == null) {
			throw noData();
		}
		SettingsResource.updateSettings(this, adto, s -> s.setMobileAppSettings(adto.config));
		return get();
	}
}
