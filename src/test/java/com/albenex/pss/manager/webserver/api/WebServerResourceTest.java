/*
 * Exercises the web server endpoints of the shared started service over HTTP: one test covers
 * settings and the helper lookups, the other covers certificate uploads. Every successful answer
 * goes through json, which asserts status 200 before parsing, so a failed call shows its body
 * rather than a parse error. The certificate test first uploads a bare certificate. It then builds
 * a password-protected PKCS#12 store in memory and uploads that. Finally it calls the unlock
 * endpoint, with the uploadId the upload returned, first with a wrong password and then with the
 * right one.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The web server's settings (/api/settings/web-server) and tools (/api/web-server): listen addresses and SSL info are
 * read, host names resolved, and certificates uploaded (a locked PKCS#12 store is unlocked with its password).
 */
class WebServerResourceTest {

    /**
     * Asserts 200 first, with the body as the failure message, then parses the body; a body that
     * is not a JSON object throws from getAsJsonObject.
     */
    private static JsonObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    @Test
    void settingsAndAddressesAreServed() throws Exception {
        StartedService service = StartedService.get();
        JsonObject settings = json(service.send("GET", "/api/settings/web-server", null));
        // Only the first listen address is checked, and the test service is expected to listen on
        // 9080 there.
        assertEquals(9080, settings.getAsJsonArray("listenAddresses").get(0).getAsJsonObject().get("port").getAsInt(), settings.toString());
        assertTrue(json(service.send("GET", "/api/web-server/ssl-info", null)).has("connectors"));
        // The assertion expects the IPv4 loopback address, so an answer of ::1 would not match.
        assertEquals("127.0.0.1", json(service.send("GET", "/api/web-server/resolve-host?host=localhost", null)).get("address").getAsString());
        assertTrue(json(service.send("GET", "/api/web-server/guess-public-address", null)).has("address"));
    }

    @Test
    void certificatesAreUploadedAndUnlocked() throws Exception {
        KeyPair keys = SettingsTestSession.newKeyPair();
        // The common name given here is what both uploads are later checked against.
        java.security.cert.X509Certificate certificate = SettingsTestSession.selfSignedCa(keys, "web.example.test");
        StartedService session = StartedService.get();

        // The client upload sends the certificate's raw DER bytes as an octet stream, not PEM
        // text.
        JsonObject client = json(session.send(session.request("POST", "/api/web-server/certificate/client/upload", null)
                .header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(certificate.getEncoded()))));
        assertEquals("web.example.test", client.getAsJsonObject("subject").get("commonName").getAsString(), client.toString());

        // load(null, null) initialises an empty in-memory store, which KeyStore requires before
        // any entry can be set.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The key entry and the store file share the password p12-pass, so the single password
        // later sent to unlock covers both.
        store.setKeyEntry("web", keys.getPrivate(), "p12-pass".toCharArray(), new Certificate[]{certificate});
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        store.store(p12, "p12-pass".toCharArray());
        JsonObject locked = json(session.send(session.request("POST", "/api/web-server/certificate/upload", null)
                .header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(p12.toByteArray()))));
        // The encrypted store comes back reported as locked, together with the uploadId that the
        // unlock path below is built from.
        assertTrue(locked.get("isLocked").getAsBoolean(), locked.toString());
        String unlock = "/api/web-server/certificate/unlock/" + locked.get("uploadId").getAsString();
        // The password travels as the raw request body. A wrong one gives 400, and the same
        // uploadId still works for the next call.
        assertEquals(400, session.send(session.request("POST", unlock, "")
                .POST(HttpRequest.BodyPublishers.ofString("wrong"))).statusCode());
        JsonObject unlocked = json(session.send(session.request("POST", unlock, "")
                .POST(HttpRequest.BodyPublishers.ofString("p12-pass"))));
        assertFalse(unlocked.get("isLocked").getAsBoolean());
        assertEquals("web.example.test", unlocked.getAsJsonObject("subject").get("commonName").getAsString(), unlocked.toString());
    }
}
