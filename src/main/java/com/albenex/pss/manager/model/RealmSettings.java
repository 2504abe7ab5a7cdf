package com.albenex.pss.manager.model;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One way of logging in offered on the login page (a realm): the local user names and
 * passwords, Windows authentication, an OAuth2 or SAML provider, or client certificates.
 * Stored as JSON inside {@link RealmsSettings}.
 */
public class RealmSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	/** How a realm logs users in. */
	public enum RealmAuthType {
		VIDEO_MANAGER,
		WINDOWS_AUTH,
		OAUTH2,
		SAML,
		CLIENT_CERT_AUTH
	}

	/** Whether a realm is offered on the login page. */
	public enum RealmVisibilityType {
		VISIBLE,
		HIDDEN
	}

	/** Identifies the realm; used in login URLs. */
	public String identifier;
	public RealmAuthType authType;
	public String name;
	public boolean enabled;
	public RealmVisibilityType visibilityType = RealmVisibilityType.VISIBLE;
	/** True to set the groups of users from the groups the realm reports at each login. */
	public boolean autoSetGroupMembership;
	/** True to log in users whose login name matches passthroughLoginMatcher without asking. */
	public boolean usePassthroughLoginMatcher;
	public String passthroughLoginMatcher;
	public String passthroughLoginUsername;
	/** True if the realm's users are checked against the local passwords. */
	public boolean useLocalAuth;
	/** The sites the realm is offered to; null or empty for all. */
	public List<String> siteIdentifiers;
	public OAuth2Settings oAuth2Settings;
	public SamlSettings samlSettings;
	/** For client certificate realms: the CA certificates that client certificates must chain to, as PEM. */
	public List<String> caCertificates;
	/** Why the CA certificates could not be used, or null. */
	public String caCertificateErrorMsg;

	public RealmSettings() {
	}

	/** The CA certificates, parsed. */
	public List<X509Certificate> parseCaCertificates() throws GeneralSecurityException {
		List<X509Certificate> result = new ArrayList<>();
		if (caCertificates == null)
			return result;
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (String pem : caCertificates) {
			if (pem == null || pem.isBlank())
				continue;
			for (Certificate certificate : factory.generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))) {
				if (certificate instanceof X509Certificate x509)
					result.add(x509);
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RealmSettings that))
			return false;
		return enabled == that.enabled && autoSetGroupMembership == that.autoSetGroupMembership
				&& usePassthroughLoginMatcher == that.usePassthroughLoginMatcher && useLocalAuth == that.useLocalAuth
				&& Objects.equals(identifier, that.identifier) && authType == that.authType
				&& Objects.equals(name, that.name) && visibilityType == that.visibilityType
				&& Objects.equals(passthroughLoginMatcher, that.passthroughLoginMatcher)
				&& Objects.equals(passthroughLoginUsername, that.passthroughLoginUsername)
				&& Objects.equals(siteIdentifiers, that.siteIdentifiers)
				&& Objects.equals(oAuth2Settings, that.oAuth2Settings) && Objects.equals(samlSettings, that.samlSettings)
				&& Objects.equals(caCertificates, that.caCertificates)
				&& Objects.equals(caCertificateErrorMsg, that.caCertificateErrorMsg);
	}

	@Override
	public int hashCode() {
		return Objects.hash(identifier, authType, enabled);
	}

	@Override
	public String toString() {
		return "Realm[" + identifier + " " + authType + (enabled ? "" : " disabled") + "]";
	}
}
