package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.webserver.api.dto.RealmSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The authentication realms (local, OAuth2, SAML ...) with their full details, for the
 * authentication settings page. Only a view permission exists for these settings, and this
 * resource only reads them.
 */
@PssPermissionRequired(PssPermission.AUTHENTICATION_SETTINGS_VIEW)
public class AuthenticationSettingsResource extends PssSubResource {

	public AuthenticationSettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public List<RealmSettingsAdto> getRealms() {
		Map<Long, PssRole> roles = new HashMap<>();
		for (PssRole role : getLogic().roleLogic().getPssRoles()) {
			roles.put(role.getId(), role);
		}
		List<RealmSettingsAdto> adtos = new ArrayList<>();
		RealmsSettings realmsSettings = getLogic().getSettings().get().getRealmsSettings();
		if (realmsSettings != null) {
			realmsSettings.realmsSettings.forEach(realm -> adtos.add(new RealmSettingsAdto(realm, roles, false)));
		}
		return adtos;
	}
}
