package com.albenex.pss.manager.logic;

import static com.albenex.pss.manager.auth.PssPermissions.has;

import com.albenex.pss.manager.auth.PssPermission;

/**
 * Which actions a user may take on import profiles, from the import profile permissions (as the
 * ImportProfileResource endpoints require them): e edit and delete, x export. The code shows no
 * letters for profiles, so these are the plainest.
 */
public class ImportProfileAllowedActions {

	private final boolean canEdit;
	private final boolean canExport;

	public ImportProfileAllowedActions(UserPermissionProvider permissions) {
		this.canEdit = has(permissions, PssPermission.IMPORT_PROFILE_EDIT);
		this.canExport = has(permissions, PssPermission.IMPORT_PROFILE_EXPORT);
	}

	public String asString() {
		StringBuilder sb = new StringBuilder(2);
		if (canEdit)
			sb.append("e");
		if (canExport)
			sb.append("x");
		return sb.toString();
	}
}
