package com.albenex.pss.manager.model;

/**
 * The offsite configuration of a profile that exports to Box, kept as JSON in the profile.
 * boxConfigJson is the Box application configuration and is stored encrypted.
 */
public class ExportProfileBoxConfig {
	public String boxFolderId;
	/** The Box application configuration JSON, encrypted when stored. */
	public String boxConfigJson;
	public String boxEmail;
	public String boxProxyHost;
	public Integer boxProxyPort;
	/**
	 * Set only in copies sent to clients whose secret was masked: the profile the real secret can
	 * be taken from.
	 */
	public Long sourceProfileId;

	public ExportProfileBoxConfig() {
	}
}
