package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.logic.vds.VdsClientEvent;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.data.ExportRequest;
import com.albenex.pss.manager.webserver.vds.VdsEventResponseHandler;
import com.albenex.pss.manager.webserver.vds.VdsSiteChangeNotifyHandler;
import com.albenex.pss.manager.webserver.vds.VdsSyncHandler;
import com.albenex.pss.testsupport.StartedService;
import com.albenex.pss.util.json.Transport;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sites (/api/sites), a site's requests to this central server (/vds/*, as the site's VdsClient sends them) and the
 * proxy to a site (/site/*) on the started service.
 */
class VdsSiteAccountsResourceTest {

    /**
     * One Transport packs every request and unpacks every reply, always at Transport.VERSION.
     */
    private static final Transport TRANSPORT = new Transport();

    /** A form post as VdsClient sends it: the payload packed with the transport, and its version, in a multipart form. */
    private static HttpResponse<String> vdsPost(HttpClient site, String path, Object payload) throws Exception {
        // A two-part form delimited by "--b1" lines with CRLF line ends, closed by "--b1--". The
        // boundary has to match the one named in the Content-Type header below.
        String body = "--b1\r\nContent-Disposition: form-data; name=\"PAYLOAD\"\r\n\r\n" + TRANSPORT.pack(payload, Transport.VERSION)
                + "\r\n--b1\r\nContent-Disposition: form-data; name=\"TRANSPORT_VERSION\"\r\n\r\n" + Transport.VERSION + "\r\n--b1--\r\n";
        // Sent on the site's own client rather than service.send, so the site's cookie jar, not
        // the administrator's session, goes with the post.
        return site.send(HttpRequest.newBuilder(URI.create(StartedService.BASE + "/vds/" + path))
                .header("Content-Type", "multipart/form-data; boundary=b1")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Asserts 200 first, so a refused post fails here with its body as the message.
     */
    private static VdsResponse unpack(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        VdsResponse r = TRANSPORT.unpack(response.body(), VdsResponse.class, Transport.VERSION);
        // After the outer unpack, the response unpacks its own contents with the same transport
        // and version before it is returned.
        r.unpackAfterReceiving(TRANSPORT, Transport.VERSION);
        return r;
    }

    @Test
    void siteIsCreatedLogsInSynchronisesAndIsDeleted() throws Exception {
        StartedService service = StartedService.get();
        // The template is only checked for a 200 answer.
        HttpResponse<String> template = service.send("GET", "/api/sites/template", null);
        assertEquals(200, template.statusCode(), template.body());

        // nanoTime keeps the identifier unique per run, so the create succeeds and the duplicate
        // check that follows is caused by this test alone.
        String identifier = "site-" + System.nanoTime();
        String account = "{\"identifier\":\"" + identifier + "\",\"name\":\"" + identifier + "\",\"password\":\"Site-Pass-1\","
                + "\"state\":\"ENABLED\",\"autoFetchFootageMode\":\"NONE\"}";
        HttpResponse<String> created = service.send("POST", "/api/sites", account);
        assertEquals(200, created.statusCode(), created.body());
        long id = JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsLong();
        assertTrue(service.send("GET", "/api/sites", null).body().contains(identifier));
        // The same JSON posted a second time carries the same identifier and is refused with 400.
        assertEquals(400, service.send("POST", "/api/sites", account).statusCode(), "duplicate identifier");

        // the site logs in as VdsClient does and keeps its session with an export synchronisation
        HttpClient site = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        VdsClient.Login login = new VdsClient.Login();
        login.identifier = identifier;
        login.password = "wrong";
        // A wrong password is refused with 401. The same Login object is then reused with the
        // right password.
        assertEquals(401, vdsPost(site, "login/", login).statusCode());
        login.password = "Site-Pass-1";
        VdsResponse loggedIn = unpack(vdsPost(site, "login/", login));
        assertTrue(loggedIn.isOk(), loggedIn.toString());
        // An export synchronisation with an empty list; the session cookie from the login is what
        // lets it through.
        VdsResponse synced = unpack(vdsPost(site, "exports/sync/", new VdsSyncHandler.VdsExportSyncRequest(new ArrayList<>())));
        assertTrue(synced.isOk(), synced.toString());
        VdsSiteChangeNotifyHandler.ChangeNotification change = new VdsSiteChangeNotifyHandler.ChangeNotification();
        // seq is set to 1 here, while the export test sends a ChangeNotification with no field
        // set.
        change.seq = 1;
        assertTrue(unpack(vdsPost(site, "notify/", change)).isOk());
        JsonObject seen = JsonParser.parseString(service.send("GET", "/api/sites/" + id, null).body()).getAsJsonObject();
        assertEquals(identifier, seen.get("identifier").getAsString());
        // An unknown handler name under /vds is 404 for a logged-in site. The body is discarded
        // because only the status matters.
        assertEquals(404, site.send(HttpRequest.newBuilder(URI.create(StartedService.BASE + "/vds/no-such-handler/")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());

        // Logout takes an empty Object as payload. Afterwards the same sync post gets 401, showing
        // that the cookie no longer opens a session.
        assertTrue(unpack(vdsPost(site, "logout/", new Object())).isOk());
        assertEquals(401, vdsPost(site, "exports/sync/", new VdsSyncHandler.VdsExportSyncRequest(new ArrayList<>())).statusCode());
        // the proxy to the site: once the site has logged out it is offline; an unknown site is not found
        HttpResponse<String> proxied = service.send("GET", "/site/" + id + "/", null);
        // The proxy answers 500 with a body mentioning "offline" for the logged-out site. An id
        // with no site behind it is 404.
        assertEquals(500, proxied.statusCode(), proxied.body());
        assertTrue(proxied.body().contains("offline"), proxied.body());
        assertEquals(404, service.send("GET", "/site/999999/", null).statusCode());

        // Deleting answers 204, and the listing then no longer contains the identifier.
        assertEquals(204, service.send("DELETE", "/api/sites/" + id, null).statusCode());
        assertTrue(!service.send("GET", "/api/sites", null).body().contains(identifier));
    }

    /** The proxy's root, with no site in the path, is not found. */
    @Test
    void proxyRootWithoutASiteIsNotFound() throws Exception {
        assertEquals(404, StartedService.get().send("GET", "/site", null).statusCode());
    }

    /**
     * A site that tells the central its metadata changed is asked for a metadata upload (EXPORT_REQUEST); its job of it
     * is deleted there, and its report of that (/vds/exports/status/) fails the central's export with the site's reason.
     */
    @Test
    void siteJobDeletedThereFailsTheExport() throws Exception {
        StartedService service = StartedService.get();
        // A site of its own, with a unique identifier, so its pending exports are not mixed with
        // other tests' sites.
        String identifier = "status-site-" + System.nanoTime();
        HttpResponse<String> created = service.send("POST", "/api/sites", "{\"identifier\":\"" + identifier + "\",\"name\":\""
                + identifier + "\",\"password\":\"Site-Pass-1\",\"state\":\"ENABLED\",\"autoFetchFootageMode\":\"NONE\"}");
        assertEquals(200, created.statusCode(), created.body());
        long id = JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsLong();
        HttpClient site = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        VdsClient.Login login = new VdsClient.Login();
        login.identifier = identifier;
        login.password = "Site-Pass-1";
        assertTrue(unpack(vdsPost(site, "login/", login)).isOk());
        // The change notice is sent with all fields at their defaults.
        assertTrue(unpack(vdsPost(site, "notify/", new VdsSiteChangeNotifyHandler.ChangeNotification())).isOk());

        // Polls up to five rounds, each a sync followed by an events post, and stops after the
        // first round that yields an EXPORT_REQUEST. Within a round the last such event is kept.
        // If none appears in five rounds the assertion after the loop fails.
        VdsEventResponseHandler.EventMessage request = null;
        for (int i = 0; i < 5 && request == null; i++) {
            // the export synchronisation hands the site the exports that wait for it
            assertTrue(unpack(vdsPost(site, "exports/sync/", new VdsSyncHandler.VdsExportSyncRequest(new ArrayList<>()))).isOk());
            // The events post packs a null payload, and the reply's payload is read as an
            // EventList.
            for (VdsEventResponseHandler.EventMessage event : unpack(vdsPost(site, "events/", null))
                    .getPayload(VdsEventResponseHandler.EventList.class).events) {
                if (event.type == VdsClientEvent.Type.EXPORT_REQUEST) {
                    request = event;
                }
            }
        }
        assertTrue(request != null, "no export request");
        // The site accepts the request by answering its eventId with ok set to true.
        VdsEventResponseHandler.EventAnswer accepted = new VdsEventResponseHandler.EventAnswer();
        accepted.eventId = request.eventId;
        accepted.ok = true;
        assertTrue(unpack(vdsPost(site, "events/response/", accepted)).isOk());

        VdsClient.ExportStatus status = new VdsClient.ExportStatus();
        // The signature is taken from the request's own payload, unpacked as an ExportRequest, so
        // the status report names the same export the central sent.
        status.signature = TRANSPORT.unpack(request.payload, ExportRequest.class, Transport.VERSION).getVaultExportSignature();
        status.state = "DELETED";
        status.failReason = ExportFailReason.DELETED;
        status.message = "Export was cancelled";
        assertTrue(unpack(vdsPost(site, "exports/status/", status)).isOk());
        // The listing is filtered to this site's id and asks for failed exports too. The check
        // then looks for both the FAILED state and the site's message.
        String exports = service.send("GET", "/api/site-exports?siteId=" + id + "&includeFailed=true", null).body();
        assertTrue(exports.contains("\"state\":\"FAILED\"") && exports.contains("Export was cancelled"), exports);
    }

    /** An edge controller's config resets its site's password: a user who may only list sites is refused it. */
    @Test
    void siteListerCannotConfigureAnEdgeController() throws Exception {
        StartedService service = StartedService.get();
        // nanoTime makes the role and user names unique per run, since each create goes to the
        // same started service.
        String name = "lister" + System.nanoTime();
        // the web site log-in (1) and the site list (491)
        HttpResponse<String> role = service.send("POST", "/api/roles", "{\"name\":\"" + name + "\",\"permissions\":[{\"id\":1},{\"id\":491}]}");
        assertEquals(200, role.statusCode(), role.body());
        HttpResponse<String> user = service.send("POST", "/api/users", "{\"type\":\"USER\",\"username\":\"" + name + "\",\"password\":"
                + "\"User-Pass-2026!\",\"temporaryPassword\":false,\"enabled\":true,\"roles\":[{\"id\":"
                + JsonParser.parseString(role.body()).getAsJsonObject().get("id") + "}]}");
        assertEquals(200, user.statusCode(), user.body());
        // A fresh Session with its own client and cookies, logged in as the new user rather than
        // the administrator.
        AccountResourceTest.Session session = new AccountResourceTest.Session();
        assertTrue(session.login(name, "User-Pass-2026!", null).get("success").getAsBoolean());
        // The user can list sites, so the later 403 comes from the edge-controller request itself
        // and not from a failed login.
        assertEquals(200, session.send("GET", "/api/sites", null).statusCode());

        // The form is built by hand so that a CSRF header can be added before it is sent.
        HttpRequest.Builder form = HttpRequest.newBuilder(URI.create(StartedService.BASE + "/api/sites/configure-edge-controller"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("serial=" + name + "&networkOption=CLEAR&wifiOption=CLEAR"));
        // The header carries the session's csrfToken cookie value, so the form goes out as the
        // logged-in web client would send it.
        for (HttpCookie cookie : session.cookies.getCookieStore().getCookies()) {
            if (cookie.getName().equals("csrfToken")) {
                form.header("X-Pss-Csrf-Token", cookie.getValue());
            }
        }
        // Sent on the session's client so the user's cookies go with it.
        assertEquals(403, session.client.send(form.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }
}
