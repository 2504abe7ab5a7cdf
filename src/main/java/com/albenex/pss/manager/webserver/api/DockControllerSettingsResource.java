/*
 * Exposes the dock controller settings. The GET builds a DTO under the settings lock, with a
 * readOnly flag based on the edit permission. The PUT validates the request, writes the
 * device-group flag and the dock controller settings in one update, and calls the dock controller
 * logic only when something changed. It then returns a fresh GET.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.DockControllerSettings;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(PssPermission.DOCK_CONTROLLER_SETTINGS_VIEW)
public class DockControllerSettingsResource extends PssSubResource {
	protected DockControllerSettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public DockControllerSettingsAdto getDockControllerSettings() {
		boolean readOnly = !hasPermission(PssPermission.DOCK_CONTROLLER_SETTINGS_EDIT);
		return SettingsResource.withLocked(this, settings -> new DockControllerSettingsAdto(settings, readOnly));
	}

	@PUT
	@PssPermissionRequired(PssPermission.DOCK_CONTROLLER_SETTINGS_EDIT)
	public DockControllerSettingsAdto saveDockControllerSettings(DockControllerSettingsAdto adto) {
		validateOrThrow(adto);
		var logic = getLogic();
		SettingsResource.updateSettings(this, adto, settings -> {
			// The comparison must come before the setter on the next line, or it would always see
			// equal values.
			var changed = settings.getEnableDeviceGroups() != adto.enableDeviceGroups;
			settings.setEnableDeviceGroups(adto.enableDeviceGroups);

			// updateDockControllerSettings is the left operand, so it always runs. For example,
			// unchanged dock settings with a toggled device-group flag give false || true, and the
			// logic is still told.
			if (settings.updateDockControllerSettings(DockControllerSettings.fromAdto(adto)) || changed)
				logic.dockControllerLogic().updateDockControllerSettings(adto);
		});

		return getDockControllerSettings();
	}

	/**
	 * A null body throws noData. Each timeout is accepted from 1 to 10 inclusive, and the same
	 * bounds are passed as the message arguments.
	 */
	protected static void validateOrThrow(DockControllerSettingsAdto adto) {
		if (adto == null)
			throw noData();
		if (adto.switchToBasModeTimeout < 1 || adto.switchToBasModeTimeout > 10)
			throw new PssWebApplicationException("errorDockControllerSetting_invalidSwitchToBasModeTimeout", 1, 10);
		if (adto.switchToVmModeTimeout < 1 || adto.switchToVmModeTimeout > 10)
			throw new PssWebApplicationException("errorDockControllerSetting_invalidSwitchToVmModeTimeout", 1, 10);
	}
}
