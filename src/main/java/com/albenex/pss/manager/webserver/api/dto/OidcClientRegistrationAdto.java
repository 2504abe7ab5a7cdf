/*
 * Pairs a client's API view with its plain-text secret in one response, storing both references
 * exactly as the caller passes them.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class OidcClientRegistrationAdto {

	public OidcClientAdto client;

	/** Plain text secret is returned only when generated or rotated. */
	@Schema(description = "Returned only when a client secret is generated or rotated; not retrievable later")
	public String clientSecret;

	public OidcClientRegistrationAdto(OidcClientAdto client, String clientSecret) {
		this.client = client;
		this.clientSecret = clientSecret;
	}
}
