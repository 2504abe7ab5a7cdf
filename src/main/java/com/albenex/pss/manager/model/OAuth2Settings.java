package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * How one OAuth2 / OpenID Connect realm logs users in: the provider, the client registration,
 * which claims carry the user name, display name and groups, and which roles users get.
 *
 * <p>Stored as JSON inside the realm settings; the client secret is stored encrypted. The
 * endpoint URLs are only kept for realms set up before they were discovered from the issuer.
 */
public class OAuth2Settings implements Serializable {
	private static final long serialVersionUID = 1L;

	/** What the user claim is matched against to find the local user. */
	public enum UserClaimMapping {
		/** The user name of the local user. */
		USERNAME,
		/** The authentication id stored on the local user. */
		AUTHENTICATION_ID
	}

	/** The roles, and whether the user supervises the group, given to members of one provider group. */
	public static class OAuth2MappedGroups implements Serializable {
		private static final long serialVersionUID = 1L;

		/** Ids of the roles. */
		public List<Long> roles;
		public boolean supervisor;

		public OAuth2MappedGroups() {
		}

		public OAuth2MappedGroups(List<Long> roles, boolean supervisor) {
			this.roles = roles;
			this.supervisor = supervisor;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof OAuth2MappedGroups that && supervisor == that.supervisor && Objects.equals(roles, that.roles);
		}

		@Override
		public int hashCode() {
			return Objects.hash(roles, supervisor);
		}
	}

	/** Binds the settings to a JSON column. */
	public static class OAuth2SettingsUserType extends JsonUserType<OAuth2Settings> {
		public OAuth2SettingsUserType() {
			super(OAuth2Settings.class);
		}
	}

	public String issuerUrl;
	public String clientId;
	/** Encrypted. */
	public String clientSecret;
	/** The claim holding the user name. */
	public String userClaim;
	public UserClaimMapping userClaimMapping = UserClaimMapping.USERNAME;
	/** The claim holding the display name; null to leave it unchanged. */
	public String nameClaim;
	/** The claim holding the application id, for providers that send one. */
	public String appIdClaim;
	/** The claim holding the user's groups. */
	public String groupClaim;
	/** The OAuth2 response type, such as "code" or "id_token token". */
	public String responseType;
	/** The prompt sent with the login request, such as "select_account"; null for none. */
	public String loginPrompt;
	/** True to log out of the provider too when logging out. */
	public boolean logoutOAuth2;
	public boolean pkceEnabled;
	public List<String> extraScopes;

	public String endpointAuthorizeUrl;
	public String endpointTokenUrl;
	public String endpointKeysUrl;

	/** Ids of the roles every user of the realm gets. */
	public List<Long> defaultRoles;
	/** Roles by provider group. */
	public Map<String, OAuth2MappedGroups> groupMappings;
	/** True for realms whose users were given roles by the group mappings above. */
	public boolean legacyProvisioning;

	/** True to make local users for provider users on their first login. */
	public boolean autoProvisioningEnabled;
	/** Local group identifiers by provider group, for users made by auto provisioning. */
	public Map<String, List<String>> autoProvisioningGroupMappings;

	public OAuth2Settings() {
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OAuth2Settings that))
			return false;
		return logoutOAuth2 == that.logoutOAuth2 && pkceEnabled == that.pkceEnabled
				&& legacyProvisioning == that.legacyProvisioning && autoProvisioningEnabled == that.autoProvisioningEnabled
				&& Objects.equals(issuerUrl, that.issuerUrl) && Objects.equals(clientId, that.clientId)
				&& Objects.equals(clientSecret, that.clientSecret) && Objects.equals(userClaim, that.userClaim)
				&& userClaimMapping == that.userClaimMapping && Objects.equals(nameClaim, that.nameClaim)
				&& Objects.equals(appIdClaim, that.appIdClaim) && Objects.equals(groupClaim, that.groupClaim)
				&& Objects.equals(responseType, that.responseType) && Objects.equals(loginPrompt, that.loginPrompt)
				&& Objects.equals(extraScopes, that.extraScopes)
				&& Objects.equals(endpointAuthorizeUrl, that.endpointAuthorizeUrl)
				&& Objects.equals(endpointTokenUrl, that.endpointTokenUrl)
				&& Objects.equals(endpointKeysUrl, that.endpointKeysUrl)
				&& Objects.equals(defaultRoles, that.defaultRoles) && Objects.equals(groupMappings, that.groupMappings)
				&& Objects.equals(autoProvisioningGroupMappings, that.autoProvisioningGroupMappings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(issuerUrl, clientId, userClaim, groupClaim);
	}
}
