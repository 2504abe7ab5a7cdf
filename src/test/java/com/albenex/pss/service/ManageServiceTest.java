/*
 * Runs ManageService's commands against the one shared started service, and checks each result
 * through the web API, the settings table, the service's files or a later tool run. The helpers
 * run the tool, send GET and PUT requests that must return 200 with a JSON object, and parse
 * -listaddresses output into an address's number or its address lines. Tests that add addresses
 * remove them or reset the web server. Login by e-mail is disabled in a finally block. Users are
 * named with System.nanoTime(), so each run creates new ones.
 */
package com.albenex.pss.service;

import com.albenex.pss.manager.webserver.api.SettingsResourceTest;
import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * manage-service's commands run against the started service, each read back through the web API, the next
 * -listaddresses or the service's files, and a wrong input refused with its message.
 */
class ManageServiceTest {

    /**
     * Runs ManageService by class name through the shared service and returns its whole output as
     * one string.
     */
    private static String tool(String... arguments) throws Exception {
        return StartedService.get().runTool(ManageService.class.getName(), arguments);
    }

    /**
     * Fails the test with the path and body on any status other than 200; the body must parse as a
     * JSON object.
     */
    private static JsonObject get(String path) throws Exception {
        HttpResponse<String> response = StartedService.get().send("GET", path, null);
        assertEquals(200, response.statusCode(), path + " " + response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Sends the whole object as the PUT body, so callers fetch an object, change fields and put it
     * back.
     */
    private static JsonObject put(String path, JsonObject body) throws Exception {
        HttpResponse<String> response = StartedService.get().send("PUT", path, body.toString());
        assertEquals(200, response.statusCode(), path + " " + response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** The listen address of the web server settings (API) on the port, or null. */
    private static JsonObject listenAddress(int port) throws Exception {
        // Matches on port alone, so if two addresses share a port the first one is returned.
        for (JsonElement la : get("/api/settings/web-server").getAsJsonArray("listenAddresses")) {
            if (la.getAsJsonObject().get("port").getAsInt() == port) {
                return la.getAsJsonObject();
            }
        }
        return null;
    }

    /** The number -listaddresses gives the address listening on the port. */
    private static String index(String listing, int port) {
        for (String line : listing.split("\n")) {
            // A line looks like "2: listen *:9086 [EMAPI]", which gives "2". The \b keeps 9086
            // from matching a line for port 90860.
            if (line.matches("\\d+: listen .*:" + port + "\\b.*")) {
                return line.substring(0, line.indexOf(':'));
            }
        }
        // If no line is on the port, the test fails with the whole listing.
        throw new AssertionError("no address on " + port + " in " + listing);
    }

    /** The address lines of a listing (without the tool's log lines). */
    private static List<String> addresses(String listing) {
        // Keeps the numbered listen lines and the public lines, so log lines don't affect a
        // comparison of two listings.
        return listing.lines().filter(l -> l.matches("\\d+: listen .*|public .*")).toList();
    }

    @Test
    void addressesAreAddedEditedRemovedAndReset() throws Exception {
        // Kept to compare with the listing after -resetwebserver.
        String before = tool("-listaddresses");
        assertTrue(before.contains("1: listen "), before);

        // Adds an external API address on 9086 with certificate forwarding and a public URL, then
        // checks both through the API.
        String added = tool("-addaddress", "-port", "9086", "-listenfunctions", "emapi", "-enablecertforwarding",
                "-publicaddr", "https://api.example.org:9443");
        assertTrue(added.contains("Web server configuration updated"), added);
        JsonObject emapi = listenAddress(9086);
        assertTrue(emapi != null && emapi.get("useCertificateForwarding").getAsBoolean(), String.valueOf(emapi));
        assertTrue(get("/api/settings/web-server").get("publicAddresses").toString().contains("https://api.example.org:9443"));

        // The tool's output after the add includes the listing, from which the new address's
        // number is read.
        String n = index(added, 9086);
        String edited = tool("-editaddress", n, "-port", "9087", "-enablecrl", "-disablecertforwarding", "-enablessl");
        // The line must show the new port, ssl, EMAPI, crl and the public URL kept from the add;
        // (?s) lets .* cross the other output lines.
        assertTrue(edited.matches("(?s).*" + n + ": listen \\*:9087 \\(ssl\\) \\[EMAPI] crl public https://api.example.org:9443.*"), edited);

        // An address number not in the list and an unknown function name are each refused with
        // their message.
        assertTrue(tool("-editaddress", "99", "-port", "9088").contains("No address 99"));
        assertTrue(tool("-editaddress", n, "-listenfunctions", "bogus").contains("Unknown address function bogus"));
        // the web API's own checks: the one web address can't lose its web function
        assertTrue(tool("-configurewebserver", "-listenfunctions", "device").contains("No web listen address"));

        String removed = tool("-removeaddress", n);
        // After removal neither the port nor the address's public URL appears in the output.
        assertFalse(removed.contains(":9087") || removed.contains("api.example.org"), removed);

        // the web address's public URL, then the installation's addresses again
        String configured = tool("-configurewebserver", "-publicaddr", "http://pss.example.org:9080");
        assertTrue(get("/api/settings/web-server").get("publicAddresses").toString().contains("http://pss.example.org:9080"), configured);
        // Reset must drop the public URL just configured, and the address lines must then equal
        // those from before the test.
        String reset = tool("-resetwebserver");
        assertFalse(reset.contains("pss.example.org"), reset);
        assertEquals(addresses(before), addresses(tool("-listaddresses")));
    }

    @Test
    void certificateIsUpdatedWithItsPassphraseAndDeleted() throws Exception {
        StartedService service = StartedService.get();
        // Deleted so that keytool writes a new keystore rather than adding to one left from an
        // earlier run.
        File p12 = service.home.resolve("server.p12").toFile();
        p12.delete();
        // keytool from the running JDK creates a PKCS12 store holding one RSA key pair under the
        // alias pss-test, with the passphrase used below.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", "Cert-Pass-1", "-alias", "pss-test",
                "-dname", "CN=127.0.0.1", "-keyalg", "RSA", "-validity", "30").redirectErrorStream(true).start();
        // Reading all output before waitFor keeps keytool from blocking on a full pipe;
        // redirectErrorStream merges its errors into the same stream.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());

        // an SSL address for the external API (it may be saved without a certificate)
        String added = tool("-addaddress", "-port", "9089", "-listenfunctions", "emapi", "-enablessl");
        String n = index(added, 9089);
        // Two refusals come first: a file that doesn't exist, then the right file with a wrong
        // passphrase.
        assertTrue(tool("--update-ssl-cert", p12.getPath() + ".missing", "--passphrase", "Cert-Pass-1")
                .contains("Can't read the certificate file"));
        assertTrue(tool("--update-ssl-cert", p12.getPath(), "--passphrase", "wrong").contains("can't be opened with this passphrase"));

        // With the right passphrase, the SSL address added on 9089 shows the certificate alias in
        // the listing.
        String updated = tool("--update-ssl-cert", p12.getPath(), "--passphrase", "Cert-Pass-1");
        assertTrue(updated.contains(n + ": listen *:9089 (ssl) [EMAPI] certificate pss-test"), updated);
        JsonObject address = listenAddress(9089);
        // For an address with a stored certificate, the API gives UNCHANGED.
        assertEquals("UNCHANGED", address.get("webServerCertificate").getAsString(), address.toString());
        // a web address may not use SSL without a certificate
        assertTrue(tool("-configurewebserver", "-enablessl", "-deletesslfile").contains("has no certificate"));

        // -deletesslfile on the address removes its certificate: the listing drops the alias and
        // the API leaves out webServerCertificate.
        String deleted = tool("-editaddress", n, "-deletesslfile");
        assertFalse(deleted.contains("certificate pss-test"), deleted);
        assertFalse(listenAddress(9089).has("webServerCertificate"));
        tool("-removeaddress", n);
        // Once the address is removed, listenAddress finds nothing on 9089.
        assertEquals(null, listenAddress(9089));
    }

    @Test
    void totpKeysAndPasswordsAreExportedAndImported() throws Exception {
        StartedService service = StartedService.get();
        // The name is unique per run because the service and its database are shared across tests.
        String name = "totp" + System.nanoTime();
        assertEquals(200, service.send("POST", "/api/users", "{\"type\":\"USER\",\"username\":\"" + name
                + "\",\"password\":\"User-Pass-2026!\",\"enabled\":true}").statusCode());
        Path all = service.home.resolve("totp-all.csv");
        // The role export writes username, TOTP key and password hash columns. The admin's hash,
        // the third field, is reused as the imported user's hash.
        assertTrue(tool("--export-totp-keys", all.toString(), "-role", "Administrators").contains("users exported"));
        String adminHash = Files.readAllLines(all).stream().filter(l -> l.startsWith(StartedService.ADMIN + ","))
                .findFirst().orElseThrow().split(",")[2];
        assertFalse(Files.readString(all).contains(name), "only the administrators");

        Path keys = service.home.resolve("totp-import.csv");
        // This file also names a user that doesn't exist, with empty fields, so the tool reports
        // an unknown user.
        Files.writeString(keys, "username,totpKey,passwordHash\n" + name + ",JBSWY3DPEHPK3PXP," + adminHash + "\nnobody" + name + ",,\n");
        assertTrue(tool("--import-totp-keys", keys.toString()).contains("unknown user"));
        // Without that line, the import reports that the one user was imported.
        Files.writeString(keys, "username,totpKey,passwordHash\n" + name + ",JBSWY3DPEHPK3PXP," + adminHash + "\n");
        assertTrue(tool("--import-totp-keys", keys.toString()).contains("of 1 users imported"));

        Path one = service.home.resolve("totp-one.csv");
        tool("--export-totp-keys", one.toString(), "-user", name);
        // Exporting the single user gives exactly the header and the imported line, so the key and
        // the hash were stored as given.
        assertEquals(List.of("username,totpKey,passwordHash", name + ",JBSWY3DPEHPK3PXP," + adminHash), Files.readAllLines(one));
        assertTrue(tool("--import-totp-keys", keys + ".missing").contains("Can't read the TOTP keys file"));
    }

    @Test
    void gridWorkerIsConfiguredAndCleared() throws Exception {
        // The worker settings are checked as text in pss_manager/.pss under the service's home.
        Path settings = StartedService.get().home.resolve("pss_manager/.pss");
        String configured = tool("--configure-worker", "core.example.org", "--configure-worker-password", "Grid-Pass-1");
        assertTrue(configured.contains("grid worker of core.example.org"), configured);
        String written = Files.readString(settings);
        assertTrue(written.contains("grid.nodeType=WORKER") && written.contains("grid.worker.coreHost=core.example.org")
                && written.contains("grid.websocket.password=Grid-Pass-1"), written);

        assertTrue(tool("--clear-worker").contains("Grid worker settings cleared"));
        // After clearing, no text containing grid. may remain in the file.
        assertFalse(Files.readString(settings).contains("grid."), Files.readString(settings));
    }

    @Test
    void loginByEmailLinkIsShownAndLoginByEmailDisabled() throws Exception {
        StartedService service = StartedService.get();
        String name = "mail" + System.nanoTime();
        // Stays -1 if no role is named Administrators; if several are, the loop keeps the last
        // match.
        long roleId = -1;
        for (JsonElement role : JsonParser.parseString(service.send("GET", "/api/roles", null).body()).getAsJsonArray()) {
            if (role.getAsJsonObject().get("name").getAsString().equals("Administrators")) {
                roleId = role.getAsJsonObject().get("id").getAsLong();
            }
        }
        // The user has an e-mail address and the Administrators role, and at first has no login
        // link.
        assertEquals(200, service.send("POST", "/api/users", "{\"type\":\"USER\",\"username\":\"" + name + "\",\"email\":\"" + name
                + "@example.org\",\"password\":\"User-Pass-2026!\",\"temporaryPassword\":false,\"enabled\":true,\"roles\":[{\"id\":"
                + roleId + ",\"name\":\"Administrators\"}]}").statusCode());
        assertTrue(tool("--get-email-url", name).contains(name + " has no current login by e-mail link"));

        String path = "/api/settings/two-factor-authentication";
        // A loopback ServerSocket on a free port, with a backlog of 1, becomes the SMTP server in
        // the e-mail settings. receiveMail reads one message from it on another thread.
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> SettingsResourceTest.receiveMail(smtp));
            // Mail is enabled with no authentication, no STARTTLS and no trust setting, at the
            // socket's port.
            JsonObject email = get("/api/settings/email-properties");
            email.addProperty("enable", true);
            email.addProperty("emailFrom", "pss@example.test");
            email.addProperty("smtpHost", "127.0.0.1");
            email.addProperty("smtpPort", smtp.getLocalPort());
            email.addProperty("smtpAuth", false);
            email.addProperty("smtpStartTlsEnable", false);
            email.addProperty("smtpTrust", false);
            put("/api/settings/email-properties", email);
            JsonObject settings = get(path);
            settings.addProperty("loginByEmailType", "MANDATORY");
            put(path, settings);
            // the login sends the user the link, and waits for it
            String origin = null;
            // The origin is the public address whose functions include WEB; if there are several,
            // the last one is used.
            for (JsonElement pub : get("/api/settings/web-server").getAsJsonArray("publicAddresses")) {
                if (pub.getAsJsonObject().get("functions").toString().contains("WEB")) {
                    origin = pub.getAsJsonObject().get("url").getAsString();
                }
            }
            // The login response body is kept only for the failure message.
            String login = service.anonymous("POST", "/api/account/login", "{\"userName\":\"" + name
                    + "\",\"password\":\"User-Pass-2026!\",\"originUrl\":\"" + origin + "\"}").body();
            String url = tool("--get-email-url", name);
            // The token is the word characters after /access/, and the mail received must contain
            // the same path.
            Matcher link = Pattern.compile("http://\\S+/access/(\\w+)").matcher(url);
            assertTrue(link.find(), url + login);
            // Deleting "=" followed by a newline joins quoted-printable soft line breaks, so a
            // wrapped link becomes whole again; the mail is awaited for up to 30 seconds.
            String received = mail.get(30, TimeUnit.SECONDS).replace("=\n", "");
            assertTrue(received.contains("/access/" + link.group(1)), received);
        } finally {
            // Runs in finally so a failure above doesn't leave login by e-mail mandatory for later
            // tests. The API must then report DISABLED.
            assertTrue(tool("--disable-login-email").contains("Login by e-mail disabled"));
        }
        assertEquals("DISABLED", get(path).get("loginByEmailType").getAsString());
    }

    @Test
    void helpFileIsUploadedServedAndDeleted() throws Exception {
        StartedService service = StartedService.get();
        Path zip = service.home.resolve("help.zip");
        // The help file is a zip with a single index.html page.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>Uploaded help</p>".getBytes());
        }
        // The regex keeps the first localeName in the locales JSON, so the upload uses a locale
        // that exists.
        String locale = service.send("GET", "/api/locale/locales", null).body().replaceAll("(?s).*?\"localeName\":\"([^\"]+)\".*", "$1");
        // A locale with no language pack and a missing file are refused before the real upload.
        assertTrue(tool("-uploadhelpfile", "xx_YY", zip.toString()).contains("no language pack for locale xx_YY"));
        assertTrue(tool("-uploadhelpfile", locale, zip + ".missing").contains("Can't read the help file"));

        assertTrue(tool("-uploadhelpfile", locale, zip.toString()).contains("Help file of " + locale + " uploaded"));
        // The uploaded page is served from the locale's helpFile/view path with its exact content.
        HttpResponse<String> page = service.send("GET", "/api/locale/" + locale + "/helpFile/view/index.html", null);
        assertEquals("<p>Uploaded help</p>", page.body());

        assertTrue(tool("-deletehelpfile", locale).contains("Help file of " + locale + " deleted"));
        // After deletion the page answers 404, and a second delete reports that there is no help
        // file.
        assertEquals(404, service.send("GET", "/api/locale/" + locale + "/helpFile/view/index.html", null).statusCode());
        assertTrue(tool("-deletehelpfile", locale).contains("has no help file"));
    }

    /** The settings row's column (the settings API of FIPS and of the vehicle password answer 403 without their licences). */
    private static String setting(String column) throws Exception {
        // Reads the first row's value as a string, so a boolean column comes back in the
        // database's text form, which the tests compare with "f".
        try (Connection c = StartedService.get().database(); ResultSet rs = c.createStatement().executeQuery("select " + column + " from settings")) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    @Test
    void fipsModeNeedsItsLicence() throws Exception {
        // Without the licence, -enablefips is refused and the column stays false.
        assertTrue(tool("-enablefips").contains("FIPS mode is not licensed"));
        assertEquals("f", setting("enabled_fips"));
        try (Connection c = StartedService.get().database()) {
            // FIPS is switched on directly in the table because the tool refuses to enable it;
            // -disablefips must then work without the licence.
            c.createStatement().execute("update settings set enabled_fips = true");
        }
        assertTrue(tool("-disablefips").contains("FIPS mode disabled"));
        assertEquals("f", setting("enabled_fips"));
    }

    @Test
    void configScriptRunsItsCommandsUntilOneFails() throws Exception {
        StartedService service = StartedService.get();
        Path config = service.home.resolve("pss_manager");
        // The folder is opened to rwxr-xr-x so that the script's -fixdirpermissions has something
        // to change; it must end as rwx------.
        Files.setPosixFilePermissions(config, PosixFilePermissions.fromString("rwxr-xr-x"));
        Path script = service.home.resolve("setup.txt");
        Files.writeString(script, "# folders, FIPS, then an address that is not there\n-fixdirpermissions\n\n-disablefips\n"
                + "-editaddress 99 -port 9090\n-listaddresses\n");
        String output = tool("-runconfigscript", script.toString());
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(config)), output);
        assertTrue(output.contains("FIPS mode disabled") && output.contains("No address 99"), output);
        assertTrue(output.contains("The configuration script stopped at line 5"), output);
        assertFalse(output.contains("1: listen"), output);
        // A script file that doesn't exist is refused with its message.
        assertTrue(tool("-runconfigscript", script + ".missing").contains("Can't read the configuration script"));
    }

    @Test
    void adminCookieServesCurlRequests() throws Exception {
        // The output is in cookie-file form. A line of seven tab-separated fields is a cookie,
        // whose sixth and seventh fields are its name and value.
        String cookies = tool("-createAdminCookie", "-u", StartedService.ADMIN, "-p", StartedService.ADMIN_PASSWORD);
        List<String> pairs = new ArrayList<>();
        for (String line : cookies.split("\n")) {
            String[] fields = line.split("\t");
            if (fields.length == 7) {
                pairs.add(fields[5] + "=" + fields[6].trim());
            }
        }
        assertFalse(pairs.isEmpty(), cookies);
        // All cookies go in one Cookie header, and an API request must then answer 200.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(StartedService.BASE
                + "/api/settings/time-zones")).header("Cookie", String.join("; ", pairs)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), cookies);
        // A wrong password gives "Login refused".
        assertTrue(tool("-createAdminCookie", "-u", StartedService.ADMIN, "-p", "not-the-password").contains("Login refused"));
    }

    @Test
    void vehicleAdminPasswordIsDecrypted() throws Exception {
        // the service stores the default vehicle admin password encrypted at its first start
        assertFalse(setting("device_security_admin_password_encrypted").contains("admin"));
        // The password must be the last line of the output, after any log lines, hence the check
        // with a leading newline.
        String output = tool("--read-vehicle-admin-password").trim();
        assertTrue(output.endsWith("\nadmin"), output);
    }

    /** A database of -bootstrap -sqlserver/-postgresql that can't be reached is refused before the service moves to it. */
    @Test
    void unreachableDatabaseIsRefused() throws Exception {
        // A SQL Server URL on port 1 of the loopback address must be refused with its message, and
        // the service must still report that it is running.
        String output = tool("-bootstrap", "-u", "admin9", "-p", "Admin-Pass-9!", "-sqlserver",
                "jdbc:sqlserver://127.0.0.1:1;databaseName=pss;user=pss;password=x");
        assertTrue(output.contains("Can't connect to the SQLSERVER database"), output);
        assertTrue(tool("-status").contains("running"));
    }
}
