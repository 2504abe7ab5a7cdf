package com.albenex.pss.manager.model;

/**
 * The offsite configuration of a profile that exports to Auror, kept as JSON in the profile. The
 * subscription key and client secret are stored encrypted.
 */
public class ExportProfileAurorConfig {
	/** Base URL of the Auror API. */
	public String apiHost;
	/** Base URL of the token service. */
	public String tokenHost;
	public String clientId;
	/** Encrypted when stored. */
	public String clientSecret;
	public String audience;
	/** Encrypted when stored. */
	public String subscriptionKey;
	/**
	 * Set only in copies sent to clients whose secrets were masked: the profile the real secrets
	 * can be taken from.
	 */
	public Long sourceProfileId;

	public ExportProfileAurorConfig() {
	}
}
