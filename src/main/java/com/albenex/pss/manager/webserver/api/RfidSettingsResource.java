package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.RfidSettings;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

import org.springframework.stereotype.Controller;

/**
 * RFID tag reading settings (how each tag type is read), sent to devices that read RFID tags. There is no RFID edit permission: saving needs SETTINGS_MANAGE.
 * GET returns the value with the settings version; PUT stores the value sent and returns the
 * saved one (see SettingsResource.updateSettings for the version check).
 */
@Controller
@PssPermissionRequired(PssPermission.RFID_SETTINGS_VIEW)
public class RfidSettingsResource extends PssSubResource {

	/** The JSON form of the value; a subclass so the JSON provider knows the config type. */
	public static class Adto extends SettingsValueAdto<RfidSettings> {
		public Adto() {
		}

		Adto(com.albenex.pss.manager.model.Settings settings, boolean readOnly) {
			super(settings, readOnly, settings.getRfidSettings());
		}
	}

	public RfidSettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public Adto get() {
		boolean readOnly = !hasPermission(PssPermission.SETTINGS_MANAGE);
		return SettingsResource.withLocked(this, s -> new Adto(s, readOnly));
	}

	@PUT
	@PssPermissionRequired(PssPermission.SETTINGS_MANAGE)
	public Adto update(Adto adto) {
		if (adto == null || adto.config == null) {
			throw noData();
		}
		SettingsResource.updateSettings(this, adto, s -> s.setRfidSettings(adto.config));
		return get();
	}
}
