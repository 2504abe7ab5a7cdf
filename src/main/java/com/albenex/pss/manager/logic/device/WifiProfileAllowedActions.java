package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;

/**
 * Which actions a user may take on Wi-Fi network profiles: import them (i) and export them (e),
 * the letters WifiProfileAdto.allowedActions documents.
 */
public class WifiProfileAllowedActions {
	private final boolean canImport;
	private final boolean canExport;

	public WifiProfileAllowedActions(UserPermissionProvider visit) {
		this.canImport = PssPermissions.has(visit, PssPermission.WIFI_PROFILE_IMPORT);
		this.canExport = PssPermissions.has(visit, PssPermission.WIFI_PROFILE_EXPORT);
	}

	public String asString() {
		StringBuilder sb = new StringBuilder(2);
		if (canImport)
			sb.append("i");
		if (canExport)
			sb.append("e");
		return sb.toString();
	}
}
