/*
 * Works out once, at construction, which actions a user may take on an export job, from the
 * export permissions and the user's relation to the job's owner: each action has an ALL
 * permission, an OWN(ED) one that applies to the user's own exports (the owner is the user or one
 * of its groups) and a SUPERVISED one that applies to exports of users the user supervises.
 */
package com.albenex.pss.manager.logic;

import static com.albenex.pss.manager.auth.PssPermissions.has;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

public class ExportAllowedActions {

	private final boolean canManage;
	private final boolean canAnonShare;
	private final boolean canViewAudit;

	public ExportAllowedActions(ExportJob export, UserPermissionProvider permissions) {
		PssLoggedInUser user = permissions.getLoggedInUser();
		PssUserOrGroup owner = export.getOwner();
		boolean owned = user != null && user.principalMatches(owner);
		boolean supervised = user != null && user.supervises(owner);

		this.canManage = allowed(permissions, owned, supervised,
				PssPermission.EXPORT_MANAGE_ALL, PssPermission.EXPORT_MANAGE_OWN, PssPermission.EXPORT_MANAGE_SUPERVISED);
		this.canAnonShare = allowed(permissions, owned, supervised,
				PssPermission.EXPORT_ANON_SHARE_ALL, PssPermission.EXPORT_ANON_SHARE_OWN, PssPermission.EXPORT_ANON_SHARE_SUPERVISED);
		this.canViewAudit = allowed(permissions, owned, supervised,
				PssPermission.EXPORT_VIEW_AUDIT_LOG_ALL, PssPermission.EXPORT_VIEW_AUDIT_LOG_OWNED, PssPermission.EXPORT_VIEW_AUDIT_LOG_SUPERVISED);
	}

	private static boolean allowed(UserPermissionProvider permissions, boolean owned, boolean supervised,
			PssPermission all, PssPermission own, PssPermission supervisedPermission) {
		return has(permissions, all)
				|| (owned && has(permissions, own))
				|| (supervised && has(permissions, supervisedPermission));
	}

	/** A user sees an export that it may manage. */
	public boolean isVisible() {
		return canManage;
	}

	public boolean canUpdate() {
		return canManage;
	}

	public boolean canDelete() {
		return canManage;
	}

	public boolean canRetry() {
		return canManage;
	}

	public boolean canDownload() {
		return canManage;
	}

	public boolean canAccessAnonymousShares() {
		return canAnonShare;
	}

	public boolean canViewAuditLog() {
		return canViewAudit;
	}

	/**
	 * The web client's letters, in the order u D r d s a: update, delete, retry, download,
	 * anonymous shares, audit log. The code shows no letters for exports, so these follow the
	 * report letters where they overlap (D delete, r retry, d download).
	 */
	public String asString() {
		StringBuilder sb = new StringBuilder(6);
		if (canUpdate())
			sb.append("u");
		if (canDelete())
			sb.append("D");
		if (canRetry())
			sb.append("r");
		if (canDownload())
			sb.append("d");
		if (canAccessAnonymousShares())
			sb.append("s");
		if (canViewAuditLog())
			sb.append("a");
		return sb.toString();
	}
}
