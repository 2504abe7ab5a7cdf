package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.DeviceProfileFamily;

/**
 * Which actions a user may take on the device profiles of a family, with the letters
 * DeviceProfileAdto.allowedActions documents: import (i), export (e) and Record After the Fact
 * configuration (c). The RATF camera settings belong to the WG profile families and need
 * EDIT_RATF_SETTINGS (as DeviceProfilesResource.validateRATFConfiguration checks).
 */
public class DeviceProfileAllowedActions {
	private final boolean canImport;
	private final boolean canExport;
	private final boolean canConfigureRatf;

	public DeviceProfileAllowedActions(UserPermissionProvider visit, DeviceProfileFamily family) {
		this.canImport = PssPermissions.has(visit, PssPermission.DEVICE_PROFILE_IMPORT);
		this.canExport = PssPermissions.has(visit, PssPermission.DEVICE_PROFILE_EXPORT);
		this.canConfigureRatf = family != null && family.isWgDeviceProfileFamily()
				&& PssPermissions.has(visit, PssPermission.EDIT_RATF_SETTINGS);
	}

	public String asString() {
		StringBuilder sb = new StringBuilder(3);
		if (canImport)
			sb.append("i");
		if (canExport)
			sb.append("e");
		if (canConfigureRatf)
			sb.append("c");
		return sb.toString();
	}
}
