/*
 * Answers permission checks on behalf of an impersonated user. The constructor wraps that user in
 * a logged-in user object. A general check passes only when the permission is not disabled and the
 * logic grants it to that user's subject. Object-specific checks are always refused.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

public class PssImpersonateUserProvider implements UserPermissionProvider {

	private Logic logic;
	private PssLoggedInUser pssUser;

	public PssImpersonateUserProvider(Logic logic, PssUserOrGroup pssImpersonateUser) {
		this.logic = logic;
		this.pssUser = new PssLoggedInUser(logic, pssImpersonateUser, false);
	}

	@Override
	public boolean hasPermission(PssPermission permission) {
		PssSubject s = pssUser.getSubject();
		if (s != null) {
			// A disabled permission is refused before the logic is consulted.
			return isPermissionPossible(permission) && logic.havePermission(s, permission);
		} else {
			return false;
		}
	}

	@Override
	public boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType, long id, com.albenex.pss.manager.logic.SpecificActionPermission.ActionType action) {
		// Denies every specific action, whatever the object type, id or action.
		return false;
	}

	@Override
	public PssLoggedInUser getLoggedInUser() {
		return pssUser;
	}

	private boolean isPermissionPossible(PssPermission permission){
		return !PssPermissions.isDisabled(permission);
	}

}
