/*
 * Checks an HTTP Basic Authorization header against a stored API key secret. The header is
 * base64-decoded into key and secret, and apiKeyLogin from the base class is given the key, a
 * check of the stored secret and the request. Any header that is missing or malformed, or a login
 * with no result, ends in a 401 with a Basic challenge for the realm.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.WebServerController.LoginResult;
import com.albenex.pss.manager.webserver.api.dto.AuthRequestAdto;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.eclipse.jetty.http.HttpHeader;

/**
 * Authenticates an API key sent with HTTP Basic authentication (key as user name, secret as
 * password). It is only registered when the init settings allow Basic auth for API keys.
 */
public class PssApiKeyBasicAuthenticator extends PssApiKeyAuthenticator {

    public PssApiKeyBasicAuthenticator(String realm, Logic logic) {
        super(realm, logic);
    }

    @Override
    public LoginResult authenticate(HttpServletRequest request, AuthCallback callback, AuthRequestAdto authRequestAdto) {
        String auth = getAuthenticationScheme(request);
        // The scheme is matched without regard to case over its 6 characters, including the space.
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // Invalid base64 counts as no credentials and leads to the challenge.
                decoded = null;
            }
            int colon = decoded == null ? -1 : decoded.indexOf(':');
            // The split is at the first colon, so the secret may contain colons: "key:a:b" gives
            // user "key" and password "a:b"; ":x" has colon 0 and is refused.
            if (colon > 0) {
                String user = decoded.substring(0, colon);
                String password = decoded.substring(colon + 1);
                // MessageDigest.isEqual compares the whole byte arrays without stopping at the
                // first difference; a null stored secret never matches.
                LoginResult result = apiKeyLogin(callback, user, storedSecret -> storedSecret != null
                        && MessageDigest.isEqual(storedSecret.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)),
                    request, authRequestAdto);
                if (result != null) {
                    return result;
                }
            }
        }
        // The challenge names UTF-8, the charset the credentials are decoded with.
        return LoginResult.loginReauthRequired(Response.status(Response.Status.UNAUTHORIZED)
            .header(HttpHeader.WWW_AUTHENTICATE.asString(), "Basic realm=\"" + realm + "\", charset=\"UTF-8\"")
            .build());
    }
}
