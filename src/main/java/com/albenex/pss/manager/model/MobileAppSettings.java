package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;

import java.io.Serializable;
import java.util.Objects;

/**
 * Settings for the mobile apps that control devices: whether they reach the server over SSL,
 * and how the second generation smart control app proves it may control a device unless a
 * device profile says otherwise. Stored as JSON in the settings.
 *
 * <p>The per app SSL flags are only kept for older clients, which read them; they are copies of
 * {@link #useSsl} made when the settings are replicated.
 */
public class MobileAppSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Binds the settings to a JSON column. */
	public static class MobileAppSettingsUserType extends JsonUserType<MobileAppSettings> {
		public MobileAppSettingsUserType() {
			super(MobileAppSettings.class);
		}
	}

	public boolean useSsl = true;
	public boolean companionAppUseSsl = true;
	public boolean smartControlUseSsl = true;
	public MobileAppAuthMode smartControl2DefaultAuthMode = MobileAppAuthMode.PROXIMITY;

	public MobileAppSettings() {
	}

	/** SSL on, and the smart control app paired by proximity. */
	public static MobileAppSettings getDefault() {
		return new MobileAppSettings();
	}

	/** The settings as the JSON they are stored as. */
	public String toJson() {
		return JsonUserType.GSON.toJson(this);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MobileAppSettings that && useSsl == that.useSsl && companionAppUseSsl == that.companionAppUseSsl
				&& smartControlUseSsl == that.smartControlUseSsl && smartControl2DefaultAuthMode == that.smartControl2DefaultAuthMode;
	}

	@Override
	public int hashCode() {
		return Objects.hash(useSsl, companionAppUseSsl, smartControlUseSsl, smartControl2DefaultAuthMode);
	}
}
