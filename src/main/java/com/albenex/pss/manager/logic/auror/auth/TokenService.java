/*
 * Fetches OAuth access tokens with the client-credentials grant. The form fields are built once in
 * the constructor and posted to /oauth/token through AurorHttpClient on each call. The JSON reply
 * is then mapped to an OAuthAccessToken. A shutdown flag, checked before sending and again after
 * the reply, makes calls fail with IllegalStateException once shutdown has been called.
 */
package com.albenex.pss.manager.logic.auror.auth;

import com.albenex.pss.manager.logic.auror.http.AurorHttpClient;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.eclipse.jetty.client.FormRequestContent;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;

public class TokenService {
    private static final Log LOG = Log.makeLog();
    private final AurorHttpClient client;
    private final Fields fields;
    private final Gson gson;
    private final boolean DEBUG;
    /**
     * Set only by shutdown and never cleared.
     */
    private boolean shutdown;

    public TokenService(AurorHttpClient client, String clientId, String clientSecret, String audience, boolean debug) {
        this.client = client;
        this.DEBUG = debug;
        this.gson = MetadataGsonBuilder.createSimpleGson();
        this.fields = new Fields();
        fields.add("grant_type", "client_credentials");
        // Null credentials become empty strings, so the form always carries all four fields.
        fields.add("client_id", clientId == null ? "" : clientId);
        fields.add("client_secret", clientSecret == null ? "" : clientSecret);
        fields.add("audience", audience == null ? "" : audience);
    }

    public void shutdown() {
        this.shutdown = true;
    }

    public void getAccessToken(ResultHandler<OAuthAccessToken> result) {
        if (shutdown) {
            result.handle(AsyncResult.failedResult(new IllegalStateException("Service is shutdown")));
            return;
        }

        if (DEBUG) {
            // Only the grant type and client id are logged; the secret and audience are left out.
            LOG.info("REQUEST(getAccessToken): %s - %s", fields.get("grant_type"), fields.get("client_id"));
        }

        // The producer builds new form content on each invocation, so the client's one-time EOF
        // retry sends a fresh body.
        client.clientRequest(HttpMethod.POST, "/oauth/token", () -> new FormRequestContent(fields), null, res -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
                return;
            } else if (DEBUG) {
                LOG.info("RESPONSE(getAccessToken): %s", res.result());
            }

            AuthToken token;
            try {
                token = gson.fromJson(res.result().content, AuthToken.class);
                // Gson returns null for empty content, which is turned into a failure here rather
                // than a token with no value.
                if (token == null) {
                    throw new IllegalArgumentException("Cannot determine access token");
                }
            } catch (Exception e) {
                result.handle(AsyncResult.failedResult(e));
                return;
            }

            // The second check drops a token whose reply arrives after shutdown was called.
            if (shutdown) {
                result.handle(AsyncResult.failedResult(new IllegalStateException("Service is shutdown")));
            } else {
                result.handle(AsyncResult.succeededResult(new OAuthAccessToken(token.accessToken, token.expiresIn)));
            }
        });
    }

    /**
     * Mirrors the token endpoint's JSON; expiresIn stays 0 if the reply omits it, and tokenType is
     * parsed but not passed on.
     */
    public static class AuthToken {
        @SerializedName("access_token")
        public String accessToken;
        @SerializedName("token_type")
        public String tokenType;
        @SerializedName("expires_in")
        public long expiresIn;
    }
}
