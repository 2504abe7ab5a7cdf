/*
 * Checks HTTP Digest credentials for an API key login and builds the 401 challenge when they are
 * missing or wrong. authenticate parses the Authorization header into lower-cased parameters,
 * checks the realm and that the nonce is one this instance issued in the last five minutes, then
 * hands apiKeyLogin a secret check that recomputes the expected MD5 response from the stored
 * secret. Every path that does not return apiKeyLogin's result ends in challenge, which issues and
 * records a fresh nonce, so the nonce cache links one challenge to the next authenticate call.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.WebServerController.LoginResult;
import com.albenex.pss.manager.webserver.api.dto.AuthRequestAdto;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpHeader;

/**
 * Authenticates an API key sent with HTTP Digest authentication (RFC 7616, MD5, qop "auth"):
 * the key is the user name and its secret the password. Requests without valid credentials get
 * a 401 carrying a fresh challenge; nonces are issued here and expire after five minutes.
 */
public class PssApiKeyDigestAuthenticator extends PssApiKeyAuthenticator {

    /**
     * One name=value pair per match: group 1 is the name, group 2 a quoted value with its
     * backslash escapes still in place, group 3 an unquoted value running up to whitespace or a
     * comma; for example nc=00000001 fills groups 1 and 3.
     */
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s,]+))");

    private final SecureRandom random = new SecureRandom();
    /**
     * Only the presence of a key matters. Entries expire five minutes after being put, and at most
     * 10000 are held, so a size eviction can drop a nonce sooner and its next request is then
     * answered as stale.
     */
    private final Cache<String, Boolean> nonces = CacheBuilder.newBuilder()
        .maximumSize(10000)
        .expireAfterWrite(Duration.ofMinutes(5))
        .build();

    public PssApiKeyDigestAuthenticator(String realm, Logic logic) {
        super(realm, logic);
    }

    @Override
    public LoginResult authenticate(HttpServletRequest request, AuthCallback callback, AuthRequestAdto authRequestAdto) {
        String auth = getAuthenticationScheme(request);
        // Set only when the header is well formed but its nonce is unknown or expired, so the new
        // challenge carries stale=true and the client may retry with the same credentials and the
        // new nonce.
        boolean stale = false;
        // Case-insensitive match of the scheme plus its following space; 7 is the length of
        // "Digest ", which substring then cuts off.
        if (auth != null && auth.regionMatches(true, 0, "Digest ", 0, 7)) {
            Map<String, String> params = parse(auth.substring(7));
            String user = params.get("username");
            String nonce = params.get("nonce");
            String response = params.get("response");
            // All of username, nonce and response must be present and the realm must equal this
            // one exactly; otherwise a challenge without stale is sent.
            if (user != null && nonce != null && response != null && realm.equals(params.get("realm"))) {
                if (nonces.getIfPresent(nonce) == null) {
                    stale = true;
                } else {
                    String method = request.getMethod();
                    // Rebuilds the request target as the client sent it, path plus query, so the
                    // secret check can compare it with the uri parameter; a mismatch fails the
                    // check.
                    String uri = request.getQueryString() == null ? request.getRequestURI() : request.getRequestURI() + "?" + request.getQueryString();
                    // The predicate runs on the secret stored for the key named by user; a null
                    // secret fails it. A null result from apiKeyLogin falls through to a new
                    // challenge, like a failed check.
                    LoginResult result = apiKeyLogin(callback, user,
                        storedSecret -> storedSecret != null && uri.equals(params.get("uri")) && response.equalsIgnoreCase(expectedResponse(params, storedSecret, method)),
                        request, authRequestAdto);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return LoginResult.loginReauthRequired(challenge(stale));
    }

    /**
     * HA1 = MD5(user:realm:secret) and HA2 = MD5(method:uri). With a qop the final hash also
     * covers nc, cnonce and qop; without one, the older MD5(HA1:nonce:HA2) is used. A missing nc
     * or cnonce is joined in as the text "null".
     */
    private String expectedResponse(Map<String, String> params, String secret, String method) {
        String ha1 = md5(params.get("username") + ":" + realm + ":" + secret);
        String ha2 = md5(method + ":" + params.get("uri"));
        String qop = params.get("qop");
        if (qop == null) {
            return md5(ha1 + ":" + params.get("nonce") + ":" + ha2);
        }
        return md5(ha1 + ":" + params.get("nonce") + ":" + params.get("nc") + ":" + params.get("cnonce") + ":" + qop + ":" + ha2);
    }

    private Response challenge(boolean stale) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        // 16 random bytes give a 32-character lowercase hex nonce.
        String nonce = HexFormat.of().formatHex(bytes);
        // Recorded before the header is sent so the client's next request with this nonce passes
        // the cache check in authenticate.
        nonces.put(nonce, Boolean.TRUE);
        String header = "Digest realm=\"" + realm + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + nonce + "\""
            + (stale ? ", stale=true" : "");
        return Response.status(Response.Status.UNAUTHORIZED)
            .header(HttpHeader.WWW_AUTHENTICATE.asString(), header)
            .build();
    }

    /**
     * Names are lower-cased so they match whatever case the client used; a repeated name keeps its
     * last value, and text that forms no pair is skipped.
     */
    private static Map<String, String> parse(String header) {
        Map<String, String> params = new HashMap<>();
        Matcher m = PARAM.matcher(header);
        while (m.find()) {
            // Inside quotes a backslash followed by any character becomes that character alone.
            String value = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3);
            params.put(m.group(1).toLowerCase(), value);
        }
        return params;
    }

    /**
     * MD5 is an algorithm every Java SE platform must provide, so the checked exception is only
     * wrapped.
     */
    private static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
