package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.Objects;

/**
 * The connection to the vendor's customer portal: its API and token endpoints, the client
 * registration (the secret is stored encrypted) and where the analytics configuration is read
 * from. Stored as JSON in the settings.
 */
public class MsiPortalSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Binds the settings to a JSON column. */
	public static class MsiPortalSettingsUserType extends JsonUserType<MsiPortalSettings> {
		public MsiPortalSettingsUserType() {
			super(MsiPortalSettings.class);
		}
	}

	public String tokenEndpoint;
	public String endpoint;
	public String clientId;
	/** Encrypted. */
	public String clientSecret;
	public String pendoConfigEndpoint;

	public MsiPortalSettings() {
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MsiPortalSettings that && Objects.equals(tokenEndpoint, that.tokenEndpoint)
				&& Objects.equals(endpoint, that.endpoint) && Objects.equals(clientId, that.clientId)
				&& Objects.equals(clientSecret, that.clientSecret) && Objects.equals(pendoConfigEndpoint, that.pendoConfigEndpoint);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tokenEndpoint, endpoint, clientId, pendoConfigEndpoint);
	}
}
