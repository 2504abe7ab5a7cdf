/*
 * Drives the certificate settings endpoints of the started service. createAndRead makes a CA from
 * the JSON built by createRequest, then reads it back through the list, by id and as a PEM
 * download, and returns its id so each test can check what the server allows for that CA.
 * Certificates for upload and import are built in the test with the key and certificate helpers of
 * SettingsTestSession. Common names carry System.nanoTime(), so each run adds distinct CAs to the
 * shared service.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The certificate settings (/api/settings/certificates/...): footage-signing and VMA certificate authorities are made,
 * listed, read and downloaded; the client/server certificate security is saved; trust anchors are listed; a trusted
 * timestamp CA is uploaded, listed and deleted.
 */
class FootageSigningCertificatesResourceTest {

    private static final String CERTIFICATES = "/api/settings/certificates/";

    private static JsonObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * The expiry is 400 days from now, written by Instant.toString in ISO-8601 UTC form; the
     * common name is inserted without escaping, so it must not contain quotes or backslashes.
     */
    private static String createRequest(String commonName) {
        return "{\"subject\":{\"commonName\":\"" + commonName + "\",\"org\":\"Test Org\"},\"expiryDate\":\""
                + java.time.Instant.now().plus(java.time.Duration.ofDays(400)) + "\"}";
    }

    /** Makes a CA through the given create path, then reads it from the list, by id and as a download. */
    private static long createAndRead(String base, String createPath, String commonName) throws Exception {
        StartedService service = StartedService.get();
        JsonObject created = json(service.send("POST", base + createPath, createRequest(commonName)));
        long id = created.get("id").getAsLong();
        assertEquals(commonName, created.getAsJsonObject("subject").get("commonName").getAsString());
        // The list is searched for the id followed by a comma, so a longer id sharing the same
        // leading digits is not taken as a match.
        assertTrue(service.send("GET", base, null).body().contains("\"id\":" + id + ","));
        assertEquals(commonName, json(service.send("GET", base + id, null)).getAsJsonObject("subject").get("commonName").getAsString());
        HttpResponse<String> download = service.send("GET", base + id + "/download", null);
        assertEquals(200, download.statusCode());
        // The download is PEM text, so it must start with the certificate header line.
        assertTrue(download.body().startsWith("-----BEGIN CERTIFICATE-----"), download.body());
        return id;
    }

    @Test
    void footageSigningCaIsCreatedReadAndKeptWhileActive() throws Exception {
        long id = createAndRead(CERTIFICATES + "vmca/", "create", "Footage CA " + System.nanoTime());
        // Deleting the CA just made answers 400, which the test name reads as the CA being kept
        // while it is active; id plus 100000 is taken as an id that no CA has, giving 404.
        assertEquals(400, StartedService.get().send("DELETE", CERTIFICATES + "vmca/" + id, null).statusCode());
        assertEquals(404, StartedService.get().send("GET", CERTIFICATES + "vmca/" + (id + 100000), null).statusCode());
    }

    @Test
    void footageSigningCaIsImportedFromAPasswordedStore() throws Exception {
        KeyPair keys = SettingsTestSession.newKeyPair();
        String commonName = "Imported CA " + System.nanoTime();
        // The PKCS12 store holds the private key and its self-signed certificate under the alias
        // ca, and is written out protected by the password p12-pass.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("ca", keys.getPrivate(), "p12-pass".toCharArray(),
                new Certificate[]{SettingsTestSession.selfSignedCa(keys, commonName)});
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        store.store(p12, "p12-pass".toCharArray());

        StartedService service = StartedService.get();
        // The raw store bytes are uploaded first; because the store is password protected the
        // server answers NEEDS_PASSWORD, and the import call, which carries no file, completes
        // that pending upload with the password.
        JsonObject uploaded = json(service.send(service.request("POST", CERTIFICATES + "vmca/upload", null)
                .header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(p12.toByteArray()))));
        assertEquals("NEEDS_PASSWORD", uploaded.get("result").getAsString(), uploaded.toString());
        JsonObject imported = json(service.send("POST", CERTIFICATES + "vmca/import", "{\"doImport\":true,\"password\":\"p12-pass\"}"));
        assertEquals("SUCCESS", imported.get("result").getAsString(), imported.toString());
        assertTrue(service.send("GET", CERTIFICATES + "vmca", null).body().contains(commonName));
    }

    @Test
    void vmaCaIsCreatedAndAllowsClientServerSecurity() throws Exception {
        // The VMA create path is empty, so the CA is made by a POST to the vma base itself.
        createAndRead(CERTIFICATES + "vma/", "", "VMA CA " + System.nanoTime());
        StartedService service = StartedService.get();
        JsonObject security = json(service.send("GET", "/api/settings/client-server-certificate-security", null));
        // Once a VMA CA exists the server reports that client/server certificate authentication
        // can be enabled.
        assertTrue(security.get("canEnableClientServerCertAuth").getAsBoolean(), security.toString());
        // The settings as read are changed and PUT back whole: TRIAL is accepted and echoed back,
        // while STRICT is refused with 400.
        security.addProperty("serverStrictness", "TRIAL");
        assertEquals("TRIAL", json(service.send("PUT", "/api/settings/client-server-certificate-security", security.toString()))
                .get("serverStrictness").getAsString());
        security.addProperty("serverStrictness", "STRICT");
        assertEquals(400, service.send("PUT", "/api/settings/client-server-certificate-security", security.toString()).statusCode());
    }

    @Test
    void trustAnchorsAreListed() throws Exception {
        for (String anchors : new String[]{"server-trust-anchor", "client-trust-anchor"}) {
            HttpResponse<String> response = StartedService.get().send("GET", CERTIFICATES + anchors, null);
            assertEquals(200, response.statusCode());
            // Each anchor list only has to be a JSON array; it may be empty.
            assertTrue(JsonParser.parseString(response.body()).isJsonArray(), response.body());
        }
    }

    @Test
    void trustedTimestampCaIsUploadedListedAndDeleted() throws Exception {
        // getEncoded gives the DER bytes of the certificate, which are uploaded as octet-stream.
        byte[] certificate = SettingsTestSession.selfSignedCa(SettingsTestSession.newKeyPair(), "Timestamp CA " + System.nanoTime()).getEncoded();

        StartedService service = StartedService.get();
        HttpResponse<String> uploaded = service.send(service.request("POST", CERTIFICATES + "trustedtimestamp/upload", null)
                .header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(certificate)));
        long id = json(uploaded).get("id").getAsLong();
        assertTrue(service.send("GET", CERTIFICATES + "trustedtimestamp", null).body().contains("\"id\":" + id + ","));
        assertEquals(204, service.send("DELETE", CERTIFICATES + "trustedtimestamp/" + id, null).statusCode());
        // After the delete, reading the same id answers 404.
        assertEquals(404, service.send("GET", CERTIFICATES + "trustedtimestamp/" + id, null).statusCode());
    }
}
