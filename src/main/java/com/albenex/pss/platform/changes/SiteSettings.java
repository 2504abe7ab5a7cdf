package com.albenex.pss.platform.changes;

import com.albenex.pss.manager.metadata.AuditUserMetadata;

/**
 * Manager change that turns the target into a site of a central manager: whether the connection
 * is enabled, the central manager's address, and the site account identifier and password. When
 * disabled every connection field is null.
 */
public class SiteSettings extends ManagerChange {
	private static final long serialVersionUID = 1L;

	public final boolean enabled;
	public final String serverHost;
	public final Integer serverPort;
	public final Boolean serverUseSsl;
	public final String siteIdentifier;
	public final String sitePassword;
	/** Whether the site should fetch the site secret its account already has. */
	public final Boolean fetchSiteSecret;

	public SiteSettings(AuditUserMetadata user, boolean enabled, String serverHost, Integer serverPort, Boolean serverUseSsl,
			String siteIdentifier, String sitePassword, Boolean fetchSiteSecret) {
		super(user);
		this.enabled = enabled;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.serverUseSsl = serverUseSsl;
		this.siteIdentifier = siteIdentifier;
		this.sitePassword = sitePassword;
		this.fetchSiteSecret = fetchSiteSecret;
	}
}
