package com.albenex.pss.manager.model;

import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;

/**
 * The offsite configuration of a profile that exports to an evidence.com style service, kept as
 * JSON in the profile. The client secret, the client certificate (base64) and its password are
 * stored encrypted; certificateDetails is only set in requests that upload a new certificate.
 */
public class ExportProfileEvidenceComConfig {
	/** The host name of the service. */
	public String host;
	/** The agency the evidence is uploaded for. */
	public String agencyId;
	public String clientId;
	/** Encrypted when stored. */
	public String clientSecret;
	/** True if the service is reached with a client certificate. */
	public boolean tlsEnabled;
	/** The client certificate as base64, encrypted when stored. */
	public String clientCertificate;
	/** Encrypted when stored. */
	public String clientCertPassword;
	/** An uploaded certificate, only in requests. */
	public SSLDetailAdto certificateDetails;

	public ExportProfileEvidenceComConfig() {
	}
}
