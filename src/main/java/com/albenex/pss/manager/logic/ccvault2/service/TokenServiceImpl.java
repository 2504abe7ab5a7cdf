/*
 * Gets an OAuth access token using the client-credentials grant. The constructor fixes the form
 * fields from the given client id, secret and scope. getAccessToken posts them to the token
 * endpoint, parses the JSON body into AuthToken, and passes either an OAuthAccessToken or the
 * failure to the handler.
 */
package com.albenex.pss.manager.logic.ccvault2.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.logic.ccvault.service.ServiceBase;
import com.albenex.pss.manager.logic.ccvault.service.TokenService;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.google.gson.annotations.SerializedName;

import org.eclipse.jetty.client.FormRequestContent;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;

public class TokenServiceImpl extends ServiceBase implements TokenService {

	/**
	 * Mirrors the JSON token response; because expiresIn is a primitive, a response without
	 * expires_in reads as 0.
	 */
	public static class AuthToken {
		@SerializedName("access_token")
		 public String accessToken;
		@SerializedName("token_type")
		public String tokenType;
		@SerializedName("expires_in")
		public long expiresIn;
	}

	private final Fields fields;

	public TokenServiceImpl(CCVaultHttpClient client, String clientId, String clientSecret, String clientScope) {
		super(client);

		fields = new Fields();
		fields.add("grant_type", "client_credentials");
		fields.add("scope", clientScope);
		fields.add("client_id", clientId);
		fields.add("client_secret", clientSecret);
	}

	@Override
	public void getAccessToken(ResultHandler<OAuthAccessToken> result) {
		client.clientRequest(
				HttpMethod.POST,
				"/as/token.oauth2",
				() -> new FormRequestContent(fields),
				null,
				res -> {
					if (res.failed()) {
						result.handle(AsyncResult.failedResult(res.cause()));
						return;
					}

					AuthToken token = null;
					try {
						// Gson returns null for an empty body, and the null check turns that into
						// a reported failure instead of a NullPointerException when the token is
						// built below.
						token = gson.fromJson(res.result().response, AuthToken.class);
						if (token == null) {
							throw new IllegalArgumentException(
									"Cannot determine access token");
						}
					} catch (Exception e) {
						result.handle(AsyncResult.failedResult(e));
						return;
					}

					result.handle(AsyncResult.succeededResult(new OAuthAccessToken(token.accessToken, token.expiresIn)));
				});
	}
}
