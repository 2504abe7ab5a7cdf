/*
 * Tests the account, state and self-service endpoints over HTTP against the started service.
 * Session is a cookie-keeping client that echoes the csrfToken cookie as a header, so a new
 * Session is a separate browser. createAdministrator creates each test's own user through the
 * service's client, and totp computes the current six-digit code from a Base32 key. The two-factor
 * test switches a global setting and restores the original type at the end.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.Test;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A user's own account (/api/account: log in and out, password, display name, TOTP) and the web state
 * (/api/state), self-service and analytics config, in a session of a new user.
 */
public class AccountResourceTest {

    /** A browser-like session of its own. */
    static final class Session {
        final CookieManager cookies = new CookieManager();
        /**
         * HTTP/1.1 with this Session's own CookieManager, so cookies set by one call are sent on
         * the next.
         */
        final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(cookies).build();

        HttpResponse<String> send(String method, String path, String json) throws Exception {
            // A null json sends no body and no Content-Type.
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(StartedService.BASE + path))
                    .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
            if (json != null) {
                builder.header("Content-Type", "application/json");
            }
            // The CSRF header is sent only once a csrfToken cookie exists, e.g. after login or
            // init-public-session.
            for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
                if (cookie.getName().equals("csrfToken")) {
                    builder.header("X-Pss-Csrf-Token", cookie.getValue());
                }
            }
            return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        }

        /**
         * tfaCode is omitted when null, which is how the tests log in without a second factor.
         */
        JsonObject login(String user, String password, String tfaCode) throws Exception {
            JsonObject request = new JsonObject();
            request.addProperty("userName", user);
            request.addProperty("password", password);
            if (tfaCode != null) {
                request.addProperty("tfaCode", tfaCode);
            }
            return object(send("POST", "/api/account/login", request.toString()));
        }
    }

    static JsonObject object(HttpResponse<String> response) {
        // The status is checked before parsing, so an error body shows in the failure message
        // instead of as a parse error.
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** Makes an administrator with the given name and password; returns its id. */
    public static long createAdministrator(String name, String password) throws Exception {
        StartedService service = StartedService.get();
        // Stays -1 if no role is named Administrators; with duplicates the last one wins.
        long roleId = -1;
        for (JsonElement role : JsonParser.parseString(service.send("GET", "/api/roles", null).body()).getAsJsonArray()) {
            if (role.getAsJsonObject().get("name").getAsString().equals("Administrators")) {
                roleId = role.getAsJsonObject().get("id").getAsLong();
            }
        }
        // Posted through the service's own client, not a Session, and object() requires 200.
        JsonObject created = object(service.send("POST", "/api/users", "{\"type\":\"USER\",\"username\":\"" + name
                + "\",\"password\":\"" + password + "\",\"temporaryPassword\":false,\"enabled\":true,\"roles\":[{\"id\":" + roleId
                + ",\"name\":\"Administrators\"}]}"));
        return created.get("id").getAsLong();
    }

    private static String totp(String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(key), "HmacSHA1"));
        // Counter = epoch milliseconds / 30000, e.g. 90000 ms gives 3, written as an 8-byte
        // big-endian long.
        byte[] hmac = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // The low nibble of the last HMAC byte picks where to read, e.g. a last byte 0x5A gives
        // offset 10 and bytes 10 to 13.
        int offset = hmac[hmac.length - 1] & 0xf;
        // The sign bit is masked off and the value is reduced to six digits.
        int code = (ByteBuffer.wrap(hmac, offset, 4).getInt() & 0x7fffffff) % 1000000;
        // Zero-padded, e.g. 4321 becomes "004321".
        return String.format("%06d", code);
    }

    @Test
    void userChangesPasswordAndDisplayNameAndLogsOut() throws Exception {
        // The nanoTime suffix gives each run a fresh user name.
        String name = "acct" + System.nanoTime();
        createAdministrator(name, "First-Pass-2026!");
        Session session = new Session();
        JsonObject login = session.login(name, "First-Pass-2026!", null);
        assertTrue(login.get("success").getAsBoolean(), login.toString());

        JsonObject state = object(session.send("GET", "/api/state/current", null));
        assertTrue(state.get("loggedIn").getAsBoolean(), state.toString());
        assertEquals(name, state.getAsJsonObject("user").get("name").getAsString(), state.toString());

        // Display name and password changes answer 204 with no body, so only the status is
        // checked.
        assertEquals(204, session.send("POST", "/api/account/displayname", "{\"displayName\":\"Ann " + name + "\"}").statusCode());
        assertEquals("Ann " + name, object(session.send("GET", "/api/state/current", null)).getAsJsonObject("user")
                .get("displayName").getAsString());

        assertEquals(204, session.send("POST", "/api/account/password",
                "{\"currentPassword\":\"First-Pass-2026!\",\"newPassword\":\"Second-Pass-2026!\"}").statusCode());

        assertEquals(204, session.send("POST", "/api/account/logout", null).statusCode());
        // After logout, the same cookies no longer authorise an API call.
        assertEquals(401, session.send("GET", "/api/users", null).statusCode());
        // The new password must work, proving the change took effect.
        assertTrue(session.login(name, "Second-Pass-2026!", null).get("success").getAsBoolean());
        // (a failed log-in holds the name's next log-ins back for a while, so it comes last)
        assertFalse(new Session().login(name, "First-Pass-2026!", null).get("success").getAsBoolean());
    }

    @Test
    void totpOnceSetIsAskedAtLogin() throws Exception {
        StartedService service = StartedService.get();
        String name = "tfa" + System.nanoTime();
        createAdministrator(name, "First-Pass-2026!");
        Session session = new Session();
        // This session's login comes before the setting change and is what the TOTP key is set on.
        assertTrue(session.login(name, "First-Pass-2026!", null).get("success").getAsBoolean());
        // two-factor log-in, mandatory (and so optional for administrators)
        JsonObject settings = object(service.send("GET", "/api/settings/two-factor-authentication", null));
        // The current type is kept so it can be put back at the end.
        String type = settings.get("twoFactorAuthenticationType").getAsString();
        settings.addProperty("twoFactorAuthenticationType", "MANDATORY");
        object(service.send("PUT", "/api/settings/two-factor-authentication", settings.toString()));
        String key = object(session.send("GET", "/api/account/tfa/new-totp-key", null)).get("authenticationKey").getAsString();
        // A seven-character code is rejected with 400 before the real one is sent.
        HttpResponse<String> wrong = session.send("PUT", "/api/account/tfa", "{\"authenticationKey\":\"" + key + "\",\"authenticationCode\":\"000000x\"}");
        assertEquals(400, wrong.statusCode(), wrong.body());
        // The code must come from the same key within the same 30-second window for the server to
        // accept it.
        object(session.send("PUT", "/api/account/tfa", "{\"authenticationKey\":\"" + key + "\",\"authenticationCode\":\"" + totp(key) + "\"}"));
        // Once set, the key is read back as "xxx" rather than the issued key.
        assertEquals("xxx", object(session.send("GET", "/api/account/tfa", null)).get("authenticationKey").getAsString());

        // A cookie-free session, so the earlier login does not carry over.
        Session next = new Session();
        JsonObject withoutCode = next.login(name, "First-Pass-2026!", null);
        assertFalse(withoutCode.get("success").getAsBoolean(), withoutCode.toString());
        // Without a code the login fails and reports that a second factor is required.
        assertTrue(withoutCode.get("twoFactorAuthenticationRequired").getAsBoolean(), withoutCode.toString());

        settings = object(service.send("GET", "/api/settings/two-factor-authentication", null));
        settings.addProperty("twoFactorAuthenticationType", type);
        object(service.send("PUT", "/api/settings/two-factor-authentication", settings.toString()));
    }

    /** The time since the user was last active, and the last active time as epoch milliseconds, are both taken. */
    @Test
    void userActiveTakesTheEpochTime() throws Exception {
        StartedService service = StartedService.get();
        // A small value, which the test reads as time since last activity, is accepted.
        assertEquals(204, service.send("POST", "/api/account/userActive?activeTime=1500", null).statusCode());
        HttpResponse<String> epoch = service.send("POST", "/api/account/userActive?activeTime=" + System.currentTimeMillis(), null);
        assertEquals(204, epoch.statusCode(), epoch.body());
    }

    @Test
    void publicStateAndSelfService() throws Exception {
        StartedService service = StartedService.get();
        // a public session, whose CSRF token the login page then reads
        Session browser = new Session();
        // The cookies this sets, the CSRF token among them, are kept by this Session.
        object(browser.send("GET", "/api/account/init-public-session", null));
        JsonObject csrf = object(browser.send("GET", "/api/state/csrf-token", null));
        // The token must not be empty for the login page.
        assertFalse(csrf.get("csrfToken").getAsString().isEmpty(), csrf.toString());
        JsonObject state = object(browser.send("GET", "/api/state/current", null));
        assertFalse(state.get("loggedIn").getAsBoolean(), state.toString());
        assertEquals(200, service.anonymous("GET", "/api/account/branding", null).statusCode());

        HttpResponse<String> rules = service.send("GET", "/api/account/passwordrules", null);
        assertEquals(200, rules.statusCode(), rules.body());
        // Any 4xx is accepted for an unknown reset token.
        HttpResponse<String> badToken = service.anonymous("GET", "/api/selfservice/validate-reset/no-such-token", null);
        assertTrue(badToken.statusCode() >= 400 && badToken.statusCode() < 500, badToken.statusCode() + " " + badToken.body());
        HttpResponse<String> pendo = service.send("GET", "/api/pendo-analytics/config", null);
        assertEquals(404, pendo.statusCode(), pendo.body()); // analytics is not licensed here
    }
}
