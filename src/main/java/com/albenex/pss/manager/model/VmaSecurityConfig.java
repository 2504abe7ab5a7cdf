package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.Objects;

/**
 * How strictly the server and the mobile agents (VMA) check each other's identity. Stored as
 * JSON in the settings.
 */
public class VmaSecurityConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Binds the settings to a JSON column. */
	public static class VmaSecurityConfigUserType extends JsonUserType<VmaSecurityConfig> {
		public VmaSecurityConfigUserType() {
			super(VmaSecurityConfig.class);
		}
	}

	/** From least to most strict. */
	public enum VmaSecurityMode {
		/** Nothing is checked and no warnings are shown. */
		OPEN,
		/** Failures are only warned about. */
		TRIAL,
		/** Untrusted parties are warned about and locked. */
		NORMAL,
		/** Only trusted parties may connect at all. */
		STRICT;

		/** The mode of the same name from the other mode enum (VmSecurityConfig's); null stays null. */
		public static VmaSecurityMode from(Enum<?> mode) {
			return mode == null ? null : valueOf(mode.name());
		}
	}

	public boolean enabled;
	/** What the agents require of the server. */
	public VmaSecurityMode clientStrictness = VmaSecurityMode.OPEN;
	/** What the server requires of the agents. */
	public VmaSecurityMode serverStrictness = VmaSecurityMode.OPEN;
	/** The mode agents must be enrolled in. */
	public VmaSecurityMode strictness = VmaSecurityMode.OPEN;
	/** True to show users whether each agent was verified. */
	public boolean showVerificationStatus;

	public VmaSecurityConfig() {
	}

	public boolean isShowVerificationStatus() {
		return showVerificationStatus;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VmaSecurityConfig that && enabled == that.enabled && clientStrictness == that.clientStrictness
				&& serverStrictness == that.serverStrictness && strictness == that.strictness
				&& showVerificationStatus == that.showVerificationStatus;
	}

	@Override
	public int hashCode() {
		return Objects.hash(enabled, clientStrictness, serverStrictness, strictness, showVerificationStatus);
	}
}
