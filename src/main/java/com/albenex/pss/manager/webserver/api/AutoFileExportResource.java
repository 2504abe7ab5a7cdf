package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.AutoFileMetadataFile;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.BaseSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

/**
 * Automatic file export: the mode, the folder and file name pattern of file exports and the
 * metadata file written beside each exported file. Saving goes through
 * Settings.updateExportSettings, which stores the path and name only in FILE_EXPORT mode and
 * leaves the other export settings (passed as null) alone.
 */
@PssPermissionRequired(PssPermission.FILE_EXPORTS_SETTINGS_VIEW)
public class AutoFileExportResource extends PssSubResource {

	public static class AutoFileExportAdto extends BaseSettingsAdto {
		public Settings.AutoExportMode mode;
		public String path;
		public String name;
		/** The path and name used when none is set. */
		public String defaultPath;
		public String defaultName;
		public AutoFileMetadataFile metadataFile;

		public AutoFileExportAdto() {
		}

		AutoFileExportAdto(Settings settings, boolean readOnly) {
			super(settings, readOnly);
			mode = settings.getAutoFileExportMode();
			path = settings.getAutoFileExportPath();
			name = settings.getAutoFileExportName();
			defaultPath = settings.autoFileExportPath();
			defaultName = settings.autoFileExportName();
			metadataFile = settings.getAutoFileMetadataFile();
		}
	}

	public AutoFileExportResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public AutoFileExportAdto getAutoFileExport() {
		boolean readOnly = !hasPermission(PssPermission.FILE_EXPORTS_SETTINGS_EDIT);
		return SettingsResource.withLocked(this, s -> new AutoFileExportAdto(s, readOnly));
	}

	@PUT
	@PssPermissionRequired(PssPermission.FILE_EXPORTS_SETTINGS_EDIT)
	public AutoFileExportAdto updateAutoFileExport(AutoFileExportAdto adto) {
		if (adto == null || adto.mode == null) {
			throw noData();
		}
		SettingsResource.updateSettings(this, adto, s -> s.updateExportSettings(adto.mode, adto.path, adto.name,
				null, null, null, null, null, adto.metadataFile));
		return getAutoFileExport();
	}
}
