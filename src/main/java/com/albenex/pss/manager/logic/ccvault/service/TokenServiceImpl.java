/*
 * Obtains an OAuth access token through an implicit-style authorization request
 * (response_type=token). The constructor builds the fixed form once, getAccessToken posts it
 * through the shared HTTP client, and computeAccessToken reads the token and expiry from the
 * fragment of the redirect Location header. Transport failures, parse errors and a missing token
 * all reach the caller as one failed AsyncResult through the handler.
 */
package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.logic.ccvault.VaultResponse;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.eclipse.jetty.client.FormRequestContent;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;

public class TokenServiceImpl implements TokenService {
	private final Log LOG = Log.makeLog();

	private final CCVaultHttpClient client;
	/**
	 * Built once in the constructor and shared by every request; each request wraps the fields in
	 * new form content.
	 */
	private final Fields fields;

	public TokenServiceImpl(CCVaultHttpClient client) {
		this.client = client;

		fields = new Fields();
		fields.add("response_type", "token");
		fields.add("scope", "msi_vault.upload cc_device-config.read_firmware cc_device-config.read_config");
		fields.add("client_id", "fusion");
		fields.add("redirect_uri", "napps://localhost/");
	}

	@Override
	public void getAccessToken(ResultHandler<OAuthAccessToken> result) {
		client.clientRequest(
				HttpMethod.POST,
				"/as/authorization.oauth2",
				() -> new FormRequestContent(fields),
				null,
				res -> {
					if (res.failed()) {
						result.handle(AsyncResult.failedResult(res.cause()));
						return;
					}

					OAuthAccessToken accessToken;
					try {
						accessToken = computeAccessToken(res.result());
						// A null result is turned into an exception so that the catch below
						// reports it the same way as a parse error.
						if (accessToken == null) {
							throw new IllegalArgumentException(
									"Cannot determine access token");
						}
					}
					catch (Exception e) {
						result.handle(AsyncResult.failedResult(e));
						return;
					}

					result.handle(AsyncResult.succeededResult(accessToken));
				});
	}



	OAuthAccessToken computeAccessToken(VaultResponse vaultRequest) throws Exception {
		Map<String, String> attributes = new HashMap<>();
		String location = vaultRequest.headers.get(HttpHeader.LOCATION);
		if (location != null) {
			List<NameValuePair> params = URLEncodedUtils.parse(
					new URI(location).getFragment(),
					Charset.forName("UTF-8"));
			params.forEach(pair -> attributes.put(pair.getName(), pair.getValue()));
		}

		String token = attributes.get("access_token");

		Long expiresIn = null;
		try {
			// Long.parseLong throws NumberFormatException for both null and non-numeric text, so a
			// missing or bad expires_in leaves expiresIn null and the method returns null instead
			// of throwing.
			expiresIn = Long.parseLong(attributes.get("expires_in"));
		} catch (NumberFormatException e) {
		}

		if (token != null && expiresIn != null) {
			return new OAuthAccessToken(token, expiresIn);
		}

		LOG.info("No token details found in location header : ",
				location != null ? location : "<no location header>");
		return null;
	}
}
