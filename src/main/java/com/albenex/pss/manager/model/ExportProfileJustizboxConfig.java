package com.albenex.pss.manager.model;

import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;

/**
 * The offsite configuration of a profile that exports to a Justizbox, kept as JSON in the
 * profile. Certificates and trust stores are base64 and, like their passwords, stored encrypted;
 * the *Details fields are only set in requests that upload a new file.
 */
public class ExportProfileJustizboxConfig {
	/** True if the token service is reached with a client certificate. */
	public boolean tokenMtlsEnabled;
	public String tokenClientCertificate;
	public String tokenClientCertPassword;
	/** An uploaded client certificate, only in requests. */
	public SSLDetailAdto certificateDetails;
	/** True if a trust store of its own is used for the mutual TLS connection. */
	public boolean mtlsTrustStoreEnabled;
	public String mtlsTrustStore;
	public String mtlsTrustStorePassword;
	/** An uploaded trust store, only in requests. */
	public SSLDetailAdto trustStoreDetails;

	public ExportProfileJustizboxConfig() {
	}
}
