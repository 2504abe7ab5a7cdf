package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The built-in OIDC provider (/oidc), its administration (/api/oidc) and SAML log-in (/api/account/saml) on the started service. */
class OidcAdministrationResourceTest {

    @Test
    void scopeIsCreatedReadAndDeleted() throws Exception {
        StartedService service = StartedService.get();
        String name = "scope" + System.nanoTime();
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
        assertEquals(409, service.send("POST", "/api/oidc/scopes", "{\"name\":\"" + name + "\",\"enabled\":true,\"permissionIds\":[" + permission + "]}").statusCode());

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
        assertEquals(403, plain.statusCode(), plain.body()); // HTTPS only
        // as a TLS proxy on this machine forwards it
        HttpResponse<String> discovery = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(
                service.request("GET", path, null).header("X-Forwarded-Proto", "https").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, discovery.statusCode(), discovery.body());
        assertEquals(StartedService.OIDC_ISSUER, JsonParser.parseString(discovery.body()).getAsJsonObject().get("issuer").getAsString());
    }

    @Test
    void samlRefusesAnUnknownRealm() throws Exception {
        StartedService service = StartedService.get();
        assertEquals(404, service.anonymous("GET", "/api/account/saml/no-such-realm/metadata", null).statusCode());
    }
}
