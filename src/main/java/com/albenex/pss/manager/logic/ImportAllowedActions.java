/*
 * Works out once, at construction, which actions a user may take on an asset import job, from the
 * asset import manage permissions and the user's relation to the job's owner: ALL for any job,
 * OWN for the user's own jobs (the owner is the user or one of its groups), SUPERVISED for jobs
 * of users the user supervises.
 */
package com.albenex.pss.manager.logic;

import static com.albenex.pss.manager.auth.PssPermissions.has;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

public class ImportAllowedActions {

	private final boolean canManage;

	public ImportAllowedActions(ImportJob job, UserPermissionProvider permissions) {
		PssLoggedInUser user = permissions.getLoggedInUser();
		PssUserOrGroup owner = job.getOwner();
		this.canManage = has(permissions, PssPermission.ASSET_IMPORT_MANAGE_ALL)
				|| (user != null && user.principalMatches(owner) && has(permissions, PssPermission.ASSET_IMPORT_MANAGE_OWN))
				|| (user != null && user.supervises(owner) && has(permissions, PssPermission.ASSET_IMPORT_MANAGE_SUPERVISED));
	}

	/** A user sees an import job that it may manage. */
	public boolean isVisible() {
		return canManage;
	}

	public boolean canDelete() {
		return canManage;
	}

	/**
	 * The report letters where they apply: D delete.
	 */
	public String asString() {
		return canDelete() ? "D" : "";
	}
}
