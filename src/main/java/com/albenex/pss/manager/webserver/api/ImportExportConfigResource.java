package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.ImportExportConfig;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

/**
 * Which configuration kinds a configuration import replaces and which it merges.
 * GET returns the value with the settings version; PUT stores the value sent and returns the
 * saved one (see SettingsResource.updateSettings for the version check).
 */
@PssPermissionRequired(PssPermission.IMPORT_EXPORT_CONFIG_VIEW)
public class ImportExportConfigResource extends PssSubResource {

	/** The JSON form of the value; a subclass so the JSON provider knows the config type. */
	public static class Adto extends SettingsValueAdto<ImportExportConfig> {
		public Adto() {
		}

		Adto(com.albenex.pss.manager.model.Settings settings, boolean readOnly) {
			super(settings, readOnly, settings.getImportExportConfig());
		}
	}

	public ImportExportConfigResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public Adto get() {
		boolean readOnly = !hasPermission(PssPermission.IMPORT_EXPORT_CONFIG_EDIT);
		return SettingsResource.withLocked(this, s -> new Adto(s, readOnly));
	}

	@PUT
	@PssPermissionRequired(PssPermission.IMPORT_EXPORT_CONFIG_EDIT)
	public Adto update(Adto adto) {
		if (adto == null || adto.config == null) {
			throw noData();
		}
		SettingsResource.updateSettings(this, adto, s -> s.setImportExportConfig(adto.config));
		return get();
	}
}
