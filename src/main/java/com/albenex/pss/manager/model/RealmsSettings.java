package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The login realms of the server and the settings they share. Stored as JSON in the settings.
 */
public class RealmsSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Binds the settings to a JSON column. */
	public static class RealmsSettingsUserType extends JsonUserType<RealmsSettings> {
		public RealmsSettingsUserType() {
			super(RealmsSettings.class);
		}
	}

	/** When users made by auto provisioning are disabled for not logging in. */
	public static class AutoProvisioningSettings implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The default time after the last login: 90 days. */
		public static final Duration DEFAULT_TIME_SINCE_LAST_LOGIN = Duration.ofDays(90);

		/** True to disable auto provisioned users who have not logged in for the time below. */
		public boolean autoProvisioningPollerEnabled;
		@JsonAdapter(DurationSecondsJsonAdapter.class)
		public Duration timeSinceLastLoginToDisableAutoProvisionedUser = DEFAULT_TIME_SINCE_LAST_LOGIN;

		@Override
		public boolean equals(Object o) {
			return o instanceof AutoProvisioningSettings that && autoProvisioningPollerEnabled == that.autoProvisioningPollerEnabled
					&& Objects.equals(timeSinceLastLoginToDisableAutoProvisionedUser, that.timeSinceLastLoginToDisableAutoProvisionedUser);
		}

		@Override
		public int hashCode() {
			return Objects.hash(autoProvisioningPollerEnabled, timeSinceLastLoginToDisableAutoProvisionedUser);
		}
	}

	public List<RealmSettings> realmsSettings = new ArrayList<>();
	/** Shown on the login page when no realm is visible; null for the standard text. */
	public String allRealmsHiddenMessage;
	public AutoProvisioningSettings autoProvisioningSettings = new AutoProvisioningSettings();

	public RealmsSettings() {
	}

	/** Settings with no realms, so only the built in local login is offered. */
	public static RealmsSettings getEmpty() {
		return new RealmsSettings();
	}

	/** The settings as the JSON they are stored as. */
	public String toJson() {
		return JsonUserType.GSON.toJson(this);
	}

	/**
	 * True if the change needs the web server connectors restarted: client certificate login is
	 * set up on the connectors, so it matters whether such a realm is enabled and which CA
	 * certificates it trusts.
	 */
	public static boolean requiresWebServerConnectorRestart(RealmsSettings oldSettings, RealmsSettings newSettings) {
		return !clientCertificateSetup(oldSettings).equals(clientCertificateSetup(newSettings));
	}

	private static Set<List<String>> clientCertificateSetup(RealmsSettings settings) {
		if (settings == null || settings.realmsSettings == null)
			return Set.of();
		return settings.realmsSettings.stream()
				.filter(r -> r != null && r.enabled && r.authType == RealmSettings.RealmAuthType.CLIENT_CERT_AUTH)
				.map(r -> r.caCertificates == null ? List.<String>of() : List.copyOf(r.caCertificates))
				.collect(Collectors.toSet());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RealmsSettings that && Objects.equals(realmsSettings, that.realmsSettings)
				&& Objects.equals(allRealmsHiddenMessage, that.allRealmsHiddenMessage)
				&& Objects.equals(autoProvisioningSettings, that.autoProvisioningSettings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(realmsSettings, allRealmsHiddenMessage);
	}
}
