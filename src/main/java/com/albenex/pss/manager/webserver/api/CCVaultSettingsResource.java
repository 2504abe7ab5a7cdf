package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.ccvault2.CCVaultV2Config;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/**
 * Connection settings of the evidence vault service (agency, hosts, client credentials, who commits).
 * The client secret is stored encrypted and never sent to the client; a save that sends no secret
 * keeps the stored one. There is no edit permission of its own for these settings: saving needs SETTINGS_MANAGE.
 */
@PssPermissionRequired(PssPermission.CC_CONFIG_SETTINGS_VIEW)
public class CCVaultSettingsResource extends PssSubResource {

	/** The JSON form of the value; a subclass so the JSON provider knows the config type. */
	public static class Adto extends SettingsValueAdto<CCVaultV2Config> {
		public Adto() {
		}

		Adto(Settings settings, boolean readOnly) {
			super(settings, readOnly, withoutSecret(settings.getCcVaultV2Config()));
		}
	}

	public CCVaultSettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public Adto get() {
		boolean readOnly = !hasPermission(PssPermission.SETTINGS_MANAGE);
		return SettingsResource.withLocked(this, s -> new Adto(s, readOnly));
	}

	@PUT
	@PssPermissionRequired(PssPermission.SETTINGS_MANAGE)
	public Adto update(Adto adto) {
		if (adto == null || adto.config == null) {
			throw noData();
		}
		if (adto.config.clientSecret != null) {
			// kept encrypted, as the vault's helpers read it
			try {
				adto.config.clientSecret = getLogic().certificateLogic().getEncryptor().encrypt(adto.config.clientSecret);
			} catch (Exception e) {
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("The client secret cannot be encrypted").build());
			}
		}
		SettingsResource.updateSettings(this, adto, s -> {
			CCVaultV2Config current = s.getCcVaultV2Config();
			if (adto.config.clientSecret == null && current != null) {
				adto.config.clientSecret = current.clientSecret;
			}
			s.setCcVaultV2Config(adto.config);
		});
		return get();
	}

	private static CCVaultV2Config withoutSecret(CCVaultV2Config config) {
		if (config == null) {
			return null;
		}
		CCVaultV2Config copy = JsonUserType.GSON.fromJson(JsonUserType.GSON.toJson(config), CCVaultV2Config.class);
		copy.clientSecret = null;
		return copy;
	}
}
