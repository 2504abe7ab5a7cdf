package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.ClearanceServiceAuth;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.BaseSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;

/**
 * The default authentication of the clearance service (its stored JSON, as the audit adapter
 * also reads it). This resource only reads it.
 */
@PssPermissionRequired(PssPermission.CLEARANCE_SETTINGS_VIEW)
public class ClearanceAuthSettingsResource extends PssSubResource {

	public static class ClearanceAuthSettingsAdto extends BaseSettingsAdto {
		/** The stored authentication JSON of the default clearance service, or null if none is set. */
		public String json;

		public ClearanceAuthSettingsAdto() {
		}

		ClearanceAuthSettingsAdto(Settings settings, boolean readOnly) {
			super(settings, readOnly);
			ClearanceServiceAuth auth = settings.getDefaultClearanceServiceAuth();
			json = auth == null ? null : auth.getJson();
		}
	}

	public ClearanceAuthSettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public ClearanceAuthSettingsAdto getClearanceAuthSettings() {
		boolean readOnly = !hasPermission(PssPermission.CLEARANCE_SETTINGS_EDIT);
		return SettingsResource.withLocked(this, s -> new ClearanceAuthSettingsAdto(s, readOnly));
	}
}
