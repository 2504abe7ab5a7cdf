package com.albenex.pss.user.importer.tool.model.azure;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The Azure AD (Microsoft Graph) source of the configuration: the tenant, and the id and secret of
 * the application registration the tool signs in as.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AzureActiveDirectory {

	@XmlElement
	private String tenantId;

	@XmlElement
	private String clientId;

	/**
	 * Held as plain text exactly as read from the configuration.
	 */
	@XmlElement
	private String clientSecret;

	public String getTenantId() {
		return tenantId;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}
}
