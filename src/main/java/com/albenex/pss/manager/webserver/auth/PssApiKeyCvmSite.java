/*
 * Builds a serializable snapshot of an API key, holding its key string, its audit-user metadata,
 * and either an admin flag or the set of database ordinals of its permissions. Permissions come
 * from the key's assigned role when one is set, otherwise from its key role.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class PssApiKeyCvmSite implements Serializable{

	private static final long serialVersionUID = 315036301616037739L;

	public String key;

	public boolean isAdmin;

	public Set<Integer> idPermissions;

	public AuditUserMetadata auditUserMetadata;

	public static PssApiKeyCvmSite convertToCvmSiteApiKey(Logic logic, ApiKey apiKey, AuditUser auditUser) {
		PssApiKeyCvmSite pssApiKeyCvmSite = new PssApiKeyCvmSite();
		pssApiKeyCvmSite.key = apiKey.getKey();
		pssApiKeyCvmSite.auditUserMetadata = new AuditUserMetadata(auditUser);
		// An assigned role takes precedence, and its permissions are looked up through the role
		// logic rather than read from the role itself.
		if (apiKey.getRole() != null) {
			pssApiKeyCvmSite.isAdmin = apiKey.getRole().isAdmin();
			// For admin keys idPermissions stays null, so readers must check isAdmin before using
			// the set.
			if (!pssApiKeyCvmSite.isAdmin) {
				pssApiKeyCvmSite.idPermissions = getDbOrdinalsFromPermissions(
						logic.roleLogic().getPermissionsForRole(apiKey.getRole())
				);
			}
		} else {
			pssApiKeyCvmSite.isAdmin = apiKey.getKeyRole().isAdmin();
			if (!pssApiKeyCvmSite.isAdmin) {
				pssApiKeyCvmSite.idPermissions = getDbOrdinalsFromPermissions(apiKey.getKeyRole().getPermissions());
			}
		}

		return pssApiKeyCvmSite;
	}

	private static Set<Integer> getDbOrdinalsFromPermissions(Set<PssPermission> permissions) {
		Set<Integer> dbOrdinals = new HashSet<>();
		// Duplicate ordinals collapse in the set.
		permissions.forEach(p -> dbOrdinals.add(p.dbOrdinal));

		return dbOrdinals;
	}

}
