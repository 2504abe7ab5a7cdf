/*
 * Exercises the OIDC administration API, the built-in provider and SAML on the shared started
 * service. One test creates, reads, duplicates and deletes a scope. Another checks that the
 * discovery document is served only for a request marked as forwarded over https. The main test
 * builds a role holding the provider sign-in permission, a user with that role and a client, then
 * walks a Browser through the authorization code flow with PKCE to the token and userinfo
 * endpoints. Browser carries the provider's session cookie from request to request and adds the
 * https forwarding header.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The built-in OIDC provider (/oidc), its administration (/api/oidc) and SAML log-in (/api/account/saml) on the started service. */
class OidcAdministrationResourceTest {

    @Test
    void scopeIsCreatedReadAndDeleted() throws Exception {
        StartedService service = StartedService.get();
        // The nanoTime suffix keeps the name unique across runs against the same database, so the
        // duplicate check below meets only this scope.
        String name = "scope" + System.nanoTime();
        // Whichever permission is listed first is used; the scope only needs one valid id.
        int permission = JsonParser.parseString(service.send("GET", "/api/oidc/permissions", null).body()).getAsJsonArray()
                .get(0).getAsJsonObject().get("id").getAsInt();
        HttpResponse<String> created = service.send("POST", "/api/oidc/scopes",
                "{\"name\":\"" + name + "\",\"description\":\"test scope\",\"enabled\":true,\"permissionIds\":[" + permission + "]}");
        assertEquals(200, created.statusCode(), created.body());
        JsonObject scope = JsonParser.parseString(created.body()).getAsJsonObject();
        long id = scope.get("id").getAsLong();
        HttpResponse<String> read = service.send("GET", "/api/oidc/scopes/" + id, null);
        assertEquals(200, read.statusCode(), read.body());
        assertTrue(read.body().contains(name), read.body());
        assertTrue(service.send("GET", "/api/oidc/scopes", null).body().contains(name));
        // A second scope with the same name is refused with 409.
        assertEquals(409, service.send("POST", "/api/oidc/scopes", "{\"name\":\"" + name + "\",\"enabled\":true,\"permissionIds\":[" + permission + "]}").statusCode());

        // Deletion takes the scope's version as a query parameter; the version comes from the
        // creation response.
        assertEquals(204, service.send("DELETE", "/api/oidc/scopes/" + id + "?version=" + scope.get("version").getAsLong(), null).statusCode());
        assertEquals(404, service.send("GET", "/api/oidc/scopes/" + id, null).statusCode());

        HttpResponse<String> clients = service.send("GET", "/api/oidc/clients", null);
        assertEquals(200, clients.statusCode(), clients.body());
        HttpResponse<String> permissions = service.send("GET", "/api/oidc/permissions", null);
        assertEquals(200, permissions.statusCode(), permissions.body());
    }

    @Test
    void providerPublishesItsDiscoveryDocument() throws Exception {
        StartedService service = StartedService.get();
        String path = "/oidc/.well-known/openid-configuration";
        HttpResponse<String> plain = service.anonymous("GET", path, null);
        // Without the forwarded-proto header the request counts as plain HTTP and is refused.
        assertEquals(403, plain.statusCode(), plain.body()); // HTTPS only
        // as a TLS proxy on this machine forwards it
        HttpResponse<String> discovery = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(
                service.request("GET", path, null).header("X-Forwarded-Proto", "https").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, discovery.statusCode(), discovery.body());
        // The issuer must equal OIDC_ISSUER, the prefix Browser rewrites back to /oidc when it
        // follows redirects.
        assertEquals(StartedService.OIDC_ISSUER, JsonParser.parseString(discovery.body()).getAsJsonObject().get("issuer").getAsString());
    }

    /** A browser behind the TLS proxy: keeps the provider's session cookie (sent over https only) and follows no redirect. */
    private static final class Browser {
        /**
         * Holds only the name=value part of the last Set-Cookie; it starts empty, so the first
         * request sends an empty Cookie header.
         */
        private String cookie = "";

        HttpResponse<String> send(String path, String form, String authorization) throws Exception {
            // Redirect locations carry the full issuer address; replacing it with /oidc turns them
            // into paths on BASE, so a Location can be passed straight back to send.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(StartedService.BASE + path.replace(StartedService.OIDC_ISSUER, "/oidc")))
                    .header("X-Forwarded-Proto", "https").header("Cookie", cookie);
            // With a form the request becomes a POST; otherwise the builder's default GET is sent.
            if (form != null) {
                request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
            }
            if (authorization != null) {
                request.header("Authorization", authorization);
            }
            HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Only the first Set-Cookie header is read, cut at the first semicolon to drop its
            // attributes; a response without one leaves the stored cookie in place.
            response.headers().firstValue("Set-Cookie").ifPresent(c -> cookie = c.split(";")[0]);
            return response;
        }

        /** Asks for a code and signs in at the provider's login form; gives where the sign-in sends the browser. */
        String signIn(String authorize, String user, String password) throws Exception {
            // Without a signed-in session the authorize request must redirect to the login form;
            // any cookie set on the way is kept for the next two calls.
            assertEquals("/oidc/login", send(authorize, null, null).headers().firstValue("Location").orElse(null));
            // The login page carries a CSRF token in a hidden input; the pattern captures its
            // value, which is posted back with the same cookie.
            Matcher csrf = Pattern.compile("name=\"_csrf\" type=\"hidden\" value=\"([^\"]+)\"").matcher(send("/oidc/login", null, null).body());
            assertTrue(csrf.find());
            // Only the password is URL-encoded; the user names here are plain letters and digits.
            // An answer without Location gives an empty string.
            return send("/oidc/login", "username=" + user + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8)
                    + "&_csrf=" + csrf.group(1), null).headers().firstValue("Location").orElse("");
        }
    }

    /**
     * A role given the provider's sign-in (by the administrator, who doesn't hold it), a user of it and a client: the user
     * signs in, the client's redirect address gets a code, the code and PKCE verifier give the tokens, the access token
     * the user's info. The administrator, without the role, is refused.
     */
    @Test
    void userOfARoleSignsInThroughTheProvider() throws Exception {
        StartedService service = StartedService.get();
        String name = "oidc" + System.nanoTime();
        JsonElement permission = null;
        // Scans every permission for the one described as the provider sign-in; if several match,
        // the last wins.
        for (JsonElement p : JsonParser.parseString(service.send("GET", "/api/roles/permissions", null).body()).getAsJsonArray()) {
            if (p.getAsJsonObject().get("description").getAsString().equals("Login OIDC provider")) {
                permission = p;
            }
        }
        // The test needs the permission assignable in order to put it in a new role.
        assertTrue(permission.getAsJsonObject().get("assignable").getAsBoolean(), permission.toString());
        // The permission object is sent whole, as the list gave it.
        HttpResponse<String> role = service.send("POST", "/api/roles", "{\"name\":\"" + name + "\",\"permissions\":[" + permission + "]}");
        assertEquals(200, role.statusCode(), role.body());
        HttpResponse<String> user = service.send("POST", "/api/users", "{\"type\":\"USER\",\"username\":\"" + name + "\",\"password\":"
                + "\"User-Pass-2026!\",\"temporaryPassword\":false,\"enabled\":true,\"roles\":[{\"id\":"
                + JsonParser.parseString(role.body()).getAsJsonObject().get("id") + "}]}");
        assertEquals(200, user.statusCode(), user.body());
        HttpResponse<String> client = service.send("POST", "/api/oidc/clients", "{\"clientId\":\"" + name + "\",\"displayName\":\"App\","
                + "\"enabled\":true,\"authenticationMethod\":\"CLIENT_SECRET_BASIC\",\"redirectUris\":[\"https://app.example.org/cb\"],\"audience\":\"api1\"}");
        // Client creation answers 201, and its body carries the generated secret used below for
        // Basic authentication at the token endpoint.
        assertEquals(201, client.statusCode(), client.body());
        String secret = JsonParser.parseString(client.body()).getAsJsonObject().get("clientSecret").getAsString();

        // The fixed digits keep the verifier above the 43-character minimum PKCE sets.
        String verifier = "verifier-" + name + "-0123456789-0123456789";
        // S256 challenge: base64url without padding of the SHA-256 of the ASCII verifier, which
        // the provider checks against the verifier sent with the code.
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        String authorize = "/oidc/authorize?response_type=code&client_id=" + name + "&redirect_uri=https://app.example.org/cb&scope=openid"
                + "&state=s1&code_challenge=" + challenge + "&code_challenge_method=S256";
        // The administrator doesn't hold the role, so the sign-in sends the browser back to the
        // login form with an error; its own Browser keeps that session apart.
        assertTrue(new Browser().signIn(authorize, StartedService.ADMIN, StartedService.ADMIN_PASSWORD).endsWith("/oidc/login?error"));
        Browser browser = new Browser();
        // Following where the sign-in sends the browser, with the same session cookie, must
        // redirect to the client's registered address with the code.
        String back = browser.send(browser.signIn(authorize, name, "User-Pass-2026!"), null, null).headers().firstValue("Location").orElse("");
        // The redirect must carry just the code and the state s1 given in the authorize request.
        Matcher code = Pattern.compile("^https://app\\.example\\.org/cb\\?code=([^&]+)&state=s1$").matcher(back);
        assertTrue(code.find(), back);

        // Exchanges the code, the same redirect address and the plain verifier, with client id and
        // secret as HTTP Basic credentials.
        HttpResponse<String> token = browser.send("/oidc/token", "grant_type=authorization_code&code=" + code.group(1)
                + "&redirect_uri=https://app.example.org/cb&code_verifier=" + verifier,
                "Basic " + Base64.getEncoder().encodeToString((name + ":" + secret).getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, token.statusCode(), token.body());
        JsonObject tokens = JsonParser.parseString(token.body()).getAsJsonObject();
        // Decodes the JWT payload, the second dot-separated part, without checking the signature,
        // only to read its sub claim.
        JsonObject idToken = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(
                tokens.get("id_token").getAsString().split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        HttpResponse<String> info = browser.send("/oidc/userinfo", null, "Bearer " + tokens.get("access_token").getAsString());
        assertEquals(200, info.statusCode(), info.body());
        // The userinfo subject must match the ID token's, tying both tokens to the signed-in user.
        assertEquals(idToken.get("sub"), JsonParser.parseString(info.body()).getAsJsonObject().get("sub"), info.body());
    }

    @Test
    void samlRefusesAnUnknownRealm() throws Exception {
        StartedService service = StartedService.get();
        // Metadata for a realm name that isn't configured answers 404.
        assertEquals(404, service.anonymous("GET", "/api/account/saml/no-such-realm/metadata", null).statusCode());
    }
}
