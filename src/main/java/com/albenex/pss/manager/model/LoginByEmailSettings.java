package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.Objects;

/**
 * Login by e-mail: a user who has given a password gets a link by e-mail that completes the
 * login, as a second factor. The subject and content are FreeMarker templates; they can use
 * siteName, siteUrl, siteHost, loginUrl and expirationTime (the link's life in minutes). Stored
 * as JSON in the settings.
 */
public class LoginByEmailSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Binds the settings to a JSON column. */
	public static class LoginByEmailSettingsUserType extends JsonUserType<LoginByEmailSettings> {
		public LoginByEmailSettingsUserType() {
			super(LoginByEmailSettings.class);
		}
	}

	public static final int DEFAULT_EXPIRY_TIME_MINUTES = 15;
	public static final String DEFAULT_SUBJECT_TEMPLATE = "Log in to ${siteName}";
	public static final String DEFAULT_CONTENT_TEMPLATE = "To finish logging in to ${siteName} at ${siteHost}, open this link:\n\n"
			+ "${loginUrl}\n\nThe link can be used once and expires in ${expirationTime} minutes.\n";

	/** DISABLED for no login by e-mail; PER_ROLE when the roles of a user decide. */
	public TwoFactorAuthenticationType type = TwoFactorAuthenticationType.DISABLED;
	/** How long a login link stays valid. */
	public int expiryTimeMinutes = DEFAULT_EXPIRY_TIME_MINUTES;
	public String subjectTemplate = DEFAULT_SUBJECT_TEMPLATE;
	public String contentTemplate = DEFAULT_CONTENT_TEMPLATE;

	public LoginByEmailSettings() {
	}

	/** Login by e-mail off, with the standard link life and texts. */
	public static LoginByEmailSettings getDefault() {
		return new LoginByEmailSettings();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LoginByEmailSettings that && type == that.type && expiryTimeMinutes == that.expiryTimeMinutes
				&& Objects.equals(subjectTemplate, that.subjectTemplate) && Objects.equals(contentTemplate, that.contentTemplate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, expiryTimeMinutes, subjectTemplate, contentTemplate);
	}
}
