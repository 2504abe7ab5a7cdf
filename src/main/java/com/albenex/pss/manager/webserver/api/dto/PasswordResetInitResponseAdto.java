/*
 * Answers a password reset start request with the reset URL's ID, the password rules to show and,
 * optionally, a profile ID.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class PasswordResetInitResponseAdto {
	public long urlId;
	public PasswordComplexityBaseAdto passwordRules;
	/**
	 * Boxed, so it stays null unless the three-argument constructor sets it; the other
	 * constructors leave it unset.
	 */
	public Long profileId;

	public PasswordResetInitResponseAdto() {
		super();
	}

	public PasswordResetInitResponseAdto(long urlId, PasswordComplexityBaseAdto passwordRules) {
		super();
		this.urlId = urlId;
		this.passwordRules = passwordRules;
	}

	/**
	 * Creates a response containing the password rules for an identity
	 *
	 * @param urlId           ID of the password reset URL
	 * @param passwordRules   The {@link PasswordComplexityBaseAdto} for the requested identity
	 * @param profileId       The profile ID
	 */
	public PasswordResetInitResponseAdto(long urlId, PasswordComplexityBaseAdto passwordRules, long profileId) {
		this(urlId, passwordRules);
		this.profileId = profileId;
	}

}
