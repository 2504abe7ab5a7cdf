package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.vds.VdsSiteChangeNotifyHandler;
import com.albenex.pss.manager.webserver.vds.VdsSyncHandler;
import com.albenex.pss.testsupport.StartedService;
import com.albenex.pss.util.json.Transport;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.CookieManager;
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

    private static final Transport TRANSPORT = new Transport();

    /** A form post as VdsClient sends it: the payload packed with the transport, and its version, in a multipart form. */
    private static HttpResponse<String> vdsPost(HttpClient site, String path, Object payload) throws Exception {
        String body = "--b1\r\nContent-Disposition: form-data; name=\"PAYLOAD\"\r\n\r\n" + TRANSPORT.pack(payload, Transport.VERSION)
                + "\r\n--b1\r\nContent-Disposition: form-data; name=\"TRANSPORT_VERSION\"\r\n\r\n" + Transport.VERSION + "\r\n--b1--\r\n";
        return site.send(HttpRequest.newBuilder(URI.create(StartedService.BASE + "/vds/" + path))
                .header("Content-Type", "multipart/form-data; boundary=b1")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static VdsResponse unpack(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        VdsResponse r = TRANSPORT.unpack(response.body(), VdsResponse.class, Transport.VERSION);
        r.unpackAfterReceiving(TRANSPORT, Transport.VERSION);
        return r;
    }

    @Test
    void siteIsCreatedLogsInSynchronisesAndIsDeleted() throws Exception {
        StartedService service = StartedService.get();
        HttpResponse<String> template = service.send("GET", "/api/sites/template", null);
        assertEquals(200, template.statusCode(), template.body());

        String identifier = "site-" + System.nanoTime();
        String account = "{\"identifier\":\"" + identifier + "\",\"name\":\"" + identifier + "\",\"password\":\"Site-Pass-1\","
                + "\"state\":\"ENABLED\",\"autoFetchFootageMode\":\"NONE\"}";
        HttpResponse<String> created = service.send("POST", "/api/sites", account);
        assertEquals(200, created.statusCode(), created.body());
        long id = JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsLong();
        assertTrue(service.send("GET", "/api/sites", null).body().contains(identifier));
        assertEquals(400, service.send("POST", "/api/sites", account).statusCode(), "duplicate identifier");

        // the site logs in as VdsClient does and keeps its session with an export synchronisation
        HttpClient site = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        VdsClient.Login login = new VdsClient.Login();
        login.identifier = identifier;
        login.password = "wrong";
        assertEquals(401, vdsPost(site, "login/", login).statusCode());
        login.password = "Site-Pass-1";
        VdsResponse loggedIn = unpack(vdsPost(site, "login/", login));
        assertTrue(loggedIn.isOk(), loggedIn.toString());
        VdsResponse synced = unpack(vdsPost(site, "exports/sync/", new VdsSyncHandler.VdsExportSyncRequest(new ArrayList<>())));
        assertTrue(synced.isOk(), synced.toString());
        VdsSiteChangeNotifyHandler.ChangeNotification change = new VdsSiteChangeNotifyHandler.ChangeNotification();
        change.seq = 1;
        assertTrue(unpack(vdsPost(site, "notify/", change)).isOk());
        JsonObject seen = JsonParser.parseString(service.send("GET", "/api/sites/" + id, null).body()).getAsJsonObject();
        assertEquals(identifier, seen.get("identifier").getAsString());
        assertEquals(404, site.send(HttpRequest.newBuilder(URI.create(StartedService.BASE + "/vds/no-such-handler/")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());

        assertTrue(unpack(vdsPost(site, "logout/", new Object())).isOk());
        assertEquals(401, vdsPost(site, "exports/sync/", new VdsSyncHandler.VdsExportSyncRequest(new ArrayList<>())).statusCode());
        // the proxy to the site: once the site has logged out it is offline; an unknown site is not found
        HttpResponse<String> proxied = service.send("GET", "/site/" + id + "/", null);
        assertEquals(500, proxied.statusCode(), proxied.body());
        assertTrue(proxied.body().contains("offline"), proxied.body());
        assertEquals(404, service.send("GET", "/site/999999/", null).statusCode());

        assertEquals(204, service.send("DELETE", "/api/sites/" + id, null).statusCode());
        assertTrue(!service.send("GET", "/api/sites", null).body().contains(identifier));
    }
}
