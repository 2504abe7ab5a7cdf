/*
 * Holds the settings for the second vault integration: the enabled flag, agency, authentication
 * endpoint, host, client credentials, and which user identity is attached to commits. It is
 * Serializable and is persisted as a single JSON value through the nested user type. equals and
 * hashCode compare the same fields, so configs with identical values are interchangeable.
 */
package com.albenex.pss.manager.logic.ccvault2;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class CCVaultV2Config implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum VaultCommitUserType {
		NONE, MANUAL, USER,
		/**
		 * Read and written in JSON as "OPERATOR"; the other constants use their own names.
		 */
		@SerializedName("OPERATOR")
		OPERATOR_USERNAME,
		OPERATOR_EMAIL,
		OPERATOR_AUTH_ID;
	}

	public static class CCVaultV2ConfigUserType extends JsonUserType<CCVaultV2Config>{
		public CCVaultV2ConfigUserType() {
			super(CCVaultV2Config.class);
		}
	}

	public boolean enabled;
	public String agencyId;
	public String authEndpoint;
	public String vaultHost;
	public String clientId;
	@JsonRedact
	public String clientSecret;
	/**
	 * NONE is used whenever no user type is set.
	 */
	public VaultCommitUserType vaultUserType = VaultCommitUserType.NONE;
	public String vaultUser;
	public boolean incidentCommitEnabled;

	/**
	 * True only when both the integration as a whole and incident commit are enabled.
	 */
	public boolean isIncidentCommitEnabled() {
		return enabled && incidentCommitEnabled;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CCVaultV2Config other = (CCVaultV2Config) obj;
		return enabled == other.enabled &&
				StringUtil.areEqual(agencyId, other.agencyId) &&
				StringUtil.areEqual(authEndpoint, other.authEndpoint) &&
				StringUtil.areEqual(vaultHost, other.vaultHost) &&
				StringUtil.areEqual(clientId, other.clientId) &&
				StringUtil.areEqual(clientSecret, other.clientSecret) &&
				vaultUserType == other.vaultUserType &&
				StringUtil.areEqual(vaultUser, other.vaultUser) &&
				incidentCommitEnabled == other.incidentCommitEnabled;
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields that equals compares, so equal configs always hash alike.
		return Objects.hash(enabled, agencyId, authEndpoint,
				vaultHost, clientId, clientSecret, vaultUserType,
				vaultUser, incidentCommitEnabled);
	}

}
