package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.Objects;

/**
 * How strictly the server and the external agents of devices check each other's identity.
 * Stored as JSON in the settings.
 */
public class VmSecurityConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Binds the settings to a JSON column. */
	public static class VmSecurityConfigUserType extends JsonUserType<VmSecurityConfig> {
		public VmSecurityConfigUserType() {
			super(VmSecurityConfig.class);
		}
	}

	/** From least to most strict; the name is sent to agents as is. */
	public enum VmSecurityMode {
		/** Nothing is checked and no warnings are shown. */
		OPEN,
		/** Failures are only warned about. */
		TRIAL,
		/** Untrusted parties are warned about and locked. */
		NORMAL,
		/** Only trusted parties may connect at all. */
		STRICT;

		/** The mode of the same name from the other mode enum (VmaSecurityConfig's); null stays null. */
		public static VmSecurityMode from(Enum<?> mode) {
			return mode == null ? null : valueOf(mode.name());
		}
	}

	public boolean enabled;
	/** What the agents require of the server. */
	public VmSecurityMode clientStrictness = VmSecurityMode.OPEN;
	/** What the server requires of the agents. */
	public VmSecurityMode serverStrictness = VmSecurityMode.OPEN;

	public VmSecurityConfig() {
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VmSecurityConfig that && enabled == that.enabled && clientStrictness == that.clientStrictness
				&& serverStrictness == that.serverStrictness;
	}

	@Override
	public int hashCode() {
		return Objects.hash(enabled, clientStrictness, serverStrictness);
	}
}
