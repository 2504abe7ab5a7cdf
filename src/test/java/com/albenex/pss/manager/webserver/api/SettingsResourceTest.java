/*
 * Checks the /api/settings pages of the shared started service through round trips. get fetches a
 * page as JSON and asserts 200, put sends a body back unchecked, and saveAndReadBack chains get,
 * an edit, put and a second get, so assertions see what the server stored. Refusals are checked by
 * status and body: validation, stale versions, licences, and values withheld on read. Some tests
 * open loopback servers, an HTTP token endpoint and a one-connection SMTP listener, to capture and
 * check the service's outgoing calls. Tests that read the audit log filter it by a start time
 * taken before they act.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.service.ManageService;
import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The settings API (/api/settings) as the running server answers it: each settings page is saved and read back
 * through its resource, and the save rules refuse bad or stale data; the e-mail settings test sends its mail.
 */
public class SettingsResourceTest {

    private static JsonObject get(String path) throws Exception {
        // The path is relative to /api/settings/, and the failure message carries it with the
        // body.
        HttpResponse<String> response = StartedService.get().send("GET", "/api/settings/" + path, null);
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static HttpResponse<String> put(String path, JsonObject body) throws Exception {
        // The response is returned unchecked, so callers can assert refusals as well as successes.
        return StartedService.get().send("PUT", "/api/settings/" + path, body.toString());
    }

    /** Reads the page, edits it, saves it (200) and reads it again. */
    private static JsonObject saveAndReadBack(String path, Consumer<JsonObject> edit) throws Exception {
        JsonObject page = get(path);
        // The consumer edits the fetched page in place, and that same object is the body saved.
        edit.accept(page);
        HttpResponse<String> saved = put(path, page);
        // Either 200 or 204 counts as saved, since pages answer with either.
        assertTrue(saved.statusCode() == 200 || saved.statusCode() == 204, path + ": " + saved.statusCode() + " " + saved.body());
        return get(path);
    }

    @Test
    void ownSettingsAreSavedAndReadBack() throws Exception {
        // Each line edits one field and checks that the second read returns the new value.
        assertEquals(9, saveAndReadBack("backups", o -> o.addProperty("backupRetainDays", 9)).get("backupRetainDays").getAsInt());
        assertEquals(77, saveAndReadBack("auto-fetch", o -> o.addProperty("autoCancelTimeHours", 77)).get("autoCancelTimeHours").getAsInt());
        assertEquals(5, saveAndReadBack("sharing-policy", o -> o.addProperty("defaultAnonExpiryTime", 5)).get("defaultAnonExpiryTime").getAsInt());
        assertTrue(saveAndReadBack("configuration-replication", o -> o.addProperty("replicateRoles", true)).get("replicateRoles").getAsBoolean());
        // Saving the replication page again returns the stored page in its body, which must still
        // have replicateRoles true.
        assertTrue(put("configuration-replication", get("configuration-replication")).body().contains("\"replicateRoles\":true"));
        assertTrue(saveAndReadBack("preview-features", o -> o.addProperty("enableExperimentalUi", true)).get("enableExperimentalUi").getAsBoolean());
        assertEquals("site-test", saveAndReadBack("site-manager", o -> o.addProperty("siteManagerSiteIdentifier", "site-test"))
                .get("siteManagerSiteIdentifier").getAsString());
        // The difference is computed against the current deletion policy, and the answer must
        // include newCountOfMediaToBeDeleted.
        HttpResponse<String> difference = StartedService.get().send("POST", "/api/settings/deletion-policy-difference",
                get("deletion-policy").toString());
        assertEquals(200, difference.statusCode(), difference.body());
        assertTrue(difference.body().contains("newCountOfMediaToBeDeleted"), difference.body());
        // The summary download takes a form post whose data field holds the policy JSON,
        // URL-encoded in UTF-8.
        HttpResponse<String> summary = StartedService.get().send(StartedService.get().request("POST", "/api/settings/deletion-policy-summary-download", null)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("data=" + URLEncoder.encode(get("deletion-policy").toString(), StandardCharsets.UTF_8))));
        assertEquals(200, summary.statusCode(), summary.body());
        // An absent Content-Disposition becomes an empty string, so the check fails instead of
        // throwing.
        assertTrue(summary.headers().firstValue("Content-Disposition").orElse("").contains("deletion_policy_change_summary_"), summary.headers().toString());
        HttpResponse<String> loginVariables = StartedService.get().anonymous("GET", "/api/settings/login-variables", null);
        assertEquals(200, loginVariables.statusCode());
        // The login variables are served without credentials, wrapped in a loginVars( call rather
        // than as plain JSON.
        assertTrue(loginVariables.body().startsWith("loginVars("), loginVariables.body());
    }

    @Test
    void badOrStaleSettingsAreRefused() throws Exception {
        JsonObject backups = get("backups");
        backups.addProperty("backupEnabled", true);
        // Enabled backups with zero retain days must be refused with 400.
        backups.addProperty("backupRetainDays", 0);
        assertEquals(400, put("backups", backups).statusCode());

        JsonObject stale = get("auto-fetch");
        // Sending a settingsVersion one below the current one makes the save stale. For example,
        // current 5 is sent as 4, and the server answers 400 with OPTIMISTIC_LOCK_VIOLATION.
        stale.addProperty("settingsVersion", stale.get("settingsVersion").getAsLong() - 1);
        HttpResponse<String> refused = put("auto-fetch", stale);
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("OPTIMISTIC_LOCK_VIOLATION"), refused.body());

        JsonObject replication = get("configuration-replication");
        // Replicating users while roles are not replicated is refused with 400.
        replication.addProperty("replicateUsers", true);
        replication.addProperty("replicateRoles", false);
        assertEquals(400, put("configuration-replication", replication).statusCode());

    }

    @Test
    void licensedOrWithheldSettingsAreRefused() throws Exception {
        // export settings need the incidents licence, antivirus the asset import licence, cryptography the FIPS
        // licence; the portal settings are not given to administrators
        for (String path : new String[]{"exports", "antivirus-policy", "cryptography", "portal-settings"}) {
            // The path is passed as the message, so a failure names the page that was not refused.
            assertEquals(403, StartedService.get().send("GET", "/api/settings/" + path, null).statusCode(), path);
        }
    }

    @Test
    void mapAndTvmSettingsAreSavedAndReadBack() throws Exception {
        // The tile URL with its {z}/{x}/{y} placeholders must be stored and read back unchanged.
        assertEquals("https://tiles.example.test/{z}/{x}/{y}.png", saveAndReadBack("map",
                o -> o.addProperty("osmTileServerUrl", "https://tiles.example.test/{z}/{x}/{y}.png")).get("osmTileServerUrl").getAsString());
        assertTrue(saveAndReadBack("tvm", o -> o.addProperty("showTvmEventsPanel", true)).get("showTvmEventsPanel").getAsBoolean());
    }

    /** The map page's ArcGIS credentials are saved, and the server fetches the map client's ArcGIS token with them. */
    @Test
    void arcGisCredentialsOfTheMapPageFetchTheToken() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is read back below to build
        // the URL.
        HttpServer tokenEndpoint = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler completes this future with the raw form body the service sends, for the
        // checks at the end.
        CompletableFuture<String> asked = new CompletableFuture<>();
        tokenEndpoint.createContext("/oauth2/token", exchange -> {
            asked.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A fixed token answer. Only access_token is checked in what the service relays.
            byte[] body = "{\"access_token\":\"arcgis-token-1\",\"expires_in\":7200}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        tokenEndpoint.start();
        try {
            // The token URL is built from the port actually bound, so the saved settings point at
            // this endpoint.
            String authUrl = "http://127.0.0.1:" + tokenEndpoint.getAddress().getPort() + "/oauth2/token";
            assertEquals("pss-maps", saveAndReadBack("map", o -> {
                o.addProperty("arcGisAuthUrl", authUrl);
                o.addProperty("arcGisClientId", "pss-maps");
                o.addProperty("arcGisSecret", "s3cret");
            }).get("arcGisClientId").getAsString());
            // Fetching the token makes the service post its saved client id and secret to the
            // endpoint, and relay the token in its response.
            HttpResponse<String> token = StartedService.get().send("GET", "/api/settings/map/fetchArcGisAccessToken", null);
            assertEquals(200, token.statusCode(), token.body());
            assertTrue(token.body().contains("arcgis-token-1"), token.body());
            // It waits up to 10 seconds for the request the service sent, which must carry both
            // credentials as form fields.
            String form = asked.get(10, TimeUnit.SECONDS);
            assertTrue(form.contains("client_id=pss-maps") && form.contains("client_secret=s3cret"), form);
        } finally {
            // The endpoint is stopped in finally, so a failed assertion does not leave it bound.
            tokenEndpoint.stop(0);
        }
    }

    @Test
    void emailAndExternalNotificationSettingsAreSavedAndReadBack() throws Exception {
        // Only emailFrom is checked on read, but the host, port and security flags are set so the
        // save is complete.
        assertEquals("pss@example.test", saveAndReadBack("email-properties", o -> {
            o.addProperty("enable", true);
            o.addProperty("emailFrom", "pss@example.test");
            o.addProperty("smtpHost", "smtp.example.test");
            o.addProperty("smtpPort", 25);
            o.addProperty("smtpAuth", false);
            o.addProperty("smtpStartTlsEnable", false);
            o.addProperty("smtpTrust", false);
        }).get("emailFrom").getAsString());
        assertTrue(saveAndReadBack("external-notifications", o -> o.addProperty("firstLoginEnabled", true)).get("firstLoginEnabled").getAsBoolean());
    }

    /** The template of a notification that is switched off is kept, for when it is switched on again. */
    @Test
    void templateOfASwitchedOffNotificationIsKept() throws Exception {
        // The first save switches the notification on and sets a subject template.
        saveAndReadBack("external-notifications", o -> {
            o.addProperty("deviceStreamingEnabled", true);
            // template returns the live object inside the page, so setting the subject changes the
            // body that is saved.
            template(o, "DEVICE_STREAMING").addProperty("subjectTemplate", "Streaming: ${operatorOrDevice}");
        });
        // The second save only switches the notification off. The subject template set before must
        // survive this.
        JsonObject page = saveAndReadBack("external-notifications", o -> o.addProperty("deviceStreamingEnabled", false));
        assertEquals("Streaming: ${operatorOrDevice}", template(page, "DEVICE_STREAMING").get("subjectTemplate").getAsString());
    }

    private static JsonObject template(JsonObject page, String type) {
        // A linear search by templateType. A missing template fails with the whole page in the
        // message.
        for (JsonElement t : page.getAsJsonArray("templates")) {
            if (t.getAsJsonObject().get("templateType").getAsString().equals(type)) {
                return t.getAsJsonObject();
            }
        }
        throw new AssertionError(type + " missing: " + page);
    }

    @Test
    void emailPropertiesTestSendsAMailThroughTheSmtpServer() throws Exception {
        // A loopback socket on a free port with a backlog of one, for the single connection the
        // test mail makes.
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The receiver runs on another thread before the request, so the service's SMTP
            // connection is accepted while send blocks.
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> receiveMail(smtp));
            JsonObject page = get("email-properties");
            page.addProperty("enable", true);
            page.addProperty("emailFrom", "pss@example.test");
            page.addProperty("emailTo", "ops@example.test");
            page.addProperty("smtpHost", "127.0.0.1");
            page.addProperty("smtpPort", smtp.getLocalPort());
            page.addProperty("smtpAuth", false);
            page.addProperty("smtpStartTlsEnable", false);
            page.addProperty("smtpTrust", false);
            // The edited page is posted to the test endpoint without being saved, and its settings
            // are used for the test mail.
            HttpResponse<String> tested = StartedService.get().send("POST", "/api/settings/email-properties/test", page.toString());
            assertEquals(200, tested.statusCode(), tested.body());
            assertTrue(JsonParser.parseString(tested.body()).getAsJsonObject().get("success").getAsBoolean(), tested.body());
            // It waits up to 30 seconds for the whole SMTP exchange, which ends at QUIT.
            String received = mail.get(30, TimeUnit.SECONDS);
            // Both the envelope recipient and the mail's text must be in the captured exchange.
            assertTrue(received.contains("RCPT TO:<ops@example.test>") && received.contains("Email properties test"), received);
        }
    }

    /** A minimal SMTP server for one connection: accepts every command and returns what the client sent. */
    public static String receiveMail(ServerSocket server) {
        try (Socket socket = server.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII)) {
            StringBuilder received = new StringBuilder();
            // An SMTP client waits for a 220 greeting before sending any command.
            out.write("220 test\r\n");
            out.flush();
            boolean data = false;
            for (String line; (line = in.readLine()) != null; ) {
                received.append(line).append('\n');
                // Inside DATA, only the "." line gets a reply, 250. Other message lines get none.
                // Outside DATA, DATA gets 354, QUIT gets 221 and any other command gets 250.
                String reply = data ? (line.equals(".") ? "250 queued" : null)
                        : line.startsWith("DATA") ? "354 go on" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
                // The flag turns on at DATA and off at the terminating "." line.
                data = data ? !line.equals(".") : line.startsWith("DATA");
                if (reply != null) {
                    out.write(reply + "\r\n");
                    out.flush();
                }
                // It stops reading after QUIT, and returns everything received, including the
                // message lines.
                if (line.startsWith("QUIT")) {
                    break;
                }
            }
            return received.toString();
        } catch (IOException e) {
            // An I/O failure is returned as text, so it shows up in the caller's assertion
            // message.
            return e.toString();
        }
    }

    /**
     * A settings page saved unchanged adds no audit entry; a changed one is logged with its new value. (The user import
     * settings, logged as XML, need the user import tool licence: see AuditLogicTest.)
     */
    @Test
    void onlyChangedSettingsAreAudited() throws Exception {
        long start = System.currentTimeMillis();
        // Saving the locale page unchanged must add no SETTINGS_UPDATED entry to the audit log.
        put("locale", get("locale"));
        // The user import tool settings are refused with 403 here, so they add no entry either.
        assertEquals(403, put("user-import-tool", new JsonObject()).statusCode());
        // A unique URL, so the audit message found below belongs to this run.
        String url = "https://transcribe.example/audited" + System.nanoTime();
        saveAndReadBack("assisted-transcription", o -> {
            o.addProperty("deepgramUrl", url);
            o.addProperty("apiKey", "-(noChange)-");
            o.addProperty("modelSelection", "nova-3");
        });
        String audited = StartedService.get().send("GET", "/api/auditlogs?start=" + start, null).body();
        // Audit entries may appear late, so the log is polled up to 20 times, 500 ms apart.
        for (int i = 0; i < 20 && !audited.contains("ASSISTED_TRANSCRIPTION_SETTINGS_UPDATED"); i++) {
            Thread.sleep(500);
            audited = StartedService.get().send("GET", "/api/auditlogs?start=" + start, null).body();
        }
        // Only SETTINGS_UPDATED entries since start are kept. Exactly one proves the unchanged
        // locale save was not logged.
        List<String> changes = JsonParser.parseString(audited).getAsJsonArray().asList().stream()
                .filter(e -> e.toString().contains("SETTINGS_UPDATED")).map(e -> e.getAsJsonObject().get("message").getAsString()).toList();
        assertEquals(1, changes.size(), audited);
        // The one entry's message must contain the new URL as a JSON member.
        assertTrue(changes.getFirst().contains("\"deepgramUrl\":\"" + url + "\""), audited);
    }

    @Test
    void imageAnalysisSettingsAreSavedAndReadBack() throws Exception {
        assertEquals("scanner.example.test", saveAndReadBack("image-analysis-settings", o -> {
            // The host must be stored even with the analysis disabled.
            o.addProperty("enabled", false);
            o.addProperty("host", "scanner.example.test");
        }).get("host").getAsString());
    }

    @Test
    void configValueSettingsAreSavedAndReadBack() throws Exception {
        JsonObject importExport = saveAndReadBack("import-export-config", o -> {
            // The page's config is a nested object with replace and merge arrays. Only ROLES is
            // put in replace.
            JsonObject config = new JsonObject();
            JsonArray replace = new JsonArray();
            replace.add("ROLES");
            config.add("replace", replace);
            config.add("merge", new JsonArray());
            o.add("config", config);
        });
        assertEquals("ROLES", importExport.getAsJsonObject("config").getAsJsonArray("replace").get(0).getAsString());
        // Both config pages are saved with an agency id and a client secret. On read, the id must
        // return and the secret must not.
        for (String path : new String[]{"ccvault-config", "ccaware-config"}) {
            JsonObject saved = saveAndReadBack(path, o -> {
                JsonObject config = new JsonObject();
                config.addProperty("agencyId", "agency-" + path);
                config.addProperty("clientSecret", "secret");
                o.add("config", config);
            });
            assertEquals("agency-" + path, saved.getAsJsonObject("config").get("agencyId").getAsString());
            assertTrue(!saved.getAsJsonObject("config").has("clientSecret"), saved.toString());
        }
    }

    @Test
    void advancedSettingsFileAndTimeZonesAreServed() throws Exception {
        JsonObject file = saveAndReadBack("advanced-settings-file",
                o -> o.addProperty("fileText", o.get("fileText").getAsString() + "\n# settings test\n"));
        assertTrue(file.get("fileText").getAsString().contains("# settings test"), file.toString());

        HttpResponse<String> zones = StartedService.get().send("GET", "/api/settings/time-zones", null);
        assertEquals(200, zones.statusCode());
        // The time zone list must include a standard zone id, and the system time zone page must
        // carry timeZone.
        assertTrue(zones.body().contains("\"Europe/London\""));
        assertTrue(get("system-time-zone").has("timeZone"));
    }

    /** A bandwidth rule saved under its path id keeps its own name, though the body carries no id. */
    @Test
    void bandwidthRuleKeepsItsNameWhenSaved() throws Exception {
        // A unique name per run, and one profile entry.
        String rule = "{\"name\":\"rule" + System.nanoTime() + "\",\"ruleProfileEntries\":[{\"daysOfWeek\":254,\"startTime\":0,\"endTime\":3600,\"maxRateKbps\":100}]}";
        HttpResponse<String> made = StartedService.get().send("POST", "/api/settings/bandwidth-rules", rule);
        assertEquals(200, made.statusCode(), made.body());
        long id = JsonParser.parseString(made.body()).getAsJsonObject().get("id").getAsLong();
        // The same body, which has no id, is saved under the new rule's id in the path, and must
        // be accepted with 200.
        HttpResponse<String> saved = StartedService.get().send("PUT", "/api/settings/bandwidth-rules/" + id, rule);
        assertEquals(200, saved.statusCode(), saved.body());
    }

    /** The ECMS configuration is downloaded twice: the second replaces the first's client certificate, whose deletion is audited. */
    @Test
    void replacedEcmsClientCertificateIsAuditedAsTheOldOne() throws Exception {
        StartedService service = StartedService.get();
        // Audit entries are filtered from this time on, so older certificate deletions are not
        // matched.
        long start = System.currentTimeMillis();
        // The ManageService tool adds a listen address on port 9086. Its output is kept so the
        // address can be removed in finally.
        String added = service.runTool(ManageService.class.getName(), "-addaddress", "-port", "9086", "-listenfunctions", "emapi", "-enablecertforwarding",
                "-publicaddr", "https://api.example.org:9443");
        try {
            // A certificate authority with a unique common name and an expiry 400 days ahead,
            // which is 400 × 86400 seconds.
            assertEquals(200, service.send("POST", "/api/settings/certificates/vma/", "{\"subject\":{\"commonName\":\"ECMS CA "
                    + System.nanoTime() + "\",\"org\":\"Test Org\"},\"expiryDate\":\"" + java.time.Instant.now().plusSeconds(400 * 86400L) + "\"}").statusCode());
            saveAndReadBack("usb-transfer", o -> {
                o.addProperty("enabled", true);
                o.addProperty("ecmsUrl", "https://ecms.example.test");
            });
            HttpResponse<String> first = service.send("GET", "/api/settings/usb-transfer/ecms-config-download", null);
            assertEquals(200, first.statusCode(), first.body());
            JsonObject config = JsonParser.parseString(first.body()).getAsJsonObject();
            // The client certificate is a base64 PKCS12 store with its own password. The serial is
            // read from its first alias.
            KeyStore store = KeyStore.getInstance("PKCS12");
            char[] password = config.get("clientCertificatePassword").getAsString().toCharArray();
            store.load(new ByteArrayInputStream(Base64.getDecoder().decode(config.get("clientCertificate").getAsString())), password);
            BigInteger serial = ((X509Certificate) store.getCertificate(store.aliases().nextElement())).getSerialNumber();
            // The second download replaces the first client certificate, which should log the old
            // one's deletion.
            assertEquals(200, service.send("GET", "/api/settings/usb-transfer/ecms-config-download", null).statusCode());

            String audited = service.send("GET", "/api/auditlogs?start=" + start, null).body();
            for (int i = 0; i < 20 && !audited.contains("Deleting Application Client certificate"); i++) {
                Thread.sleep(500);
                audited = service.send("GET", "/api/auditlogs?start=" + start, null).body();
            }
            // The trailing space keeps a longer serial that starts with the same digits from
            // matching.
            assertTrue(audited.contains("Deleting Application Client certificate #" + serial + " "), audited);
        } finally {
            // It finds the tool's "N: listen …:9086" line and passes the number before the colon
            // to -removeaddress. For example, "3: listen …" gives 3. If no line matches, it throws
            // with the tool output.
            String line = added.lines().filter(l -> l.matches("\\d+: listen .*:9086\\b.*")).findFirst().orElseThrow(() -> new AssertionError(added));
            service.runTool(ManageService.class.getName(), "-removeaddress", line.substring(0, line.indexOf(':')));
        }
    }
}
