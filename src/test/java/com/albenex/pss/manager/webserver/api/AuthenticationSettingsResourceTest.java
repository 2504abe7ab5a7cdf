package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The log-in settings under /api/settings (web login, password complexity, two-factor, realms, clearance,
 * self-service, analytics, locale, user import tool) on the started service.
 */
class AuthenticationSettingsResourceTest {

    private static JsonObject object(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** Reads the settings at path and saves them back unchanged; returns what the save answered. */
    private static JsonObject roundTrip(String path) throws Exception {
        StartedService service = StartedService.get();
        JsonObject read = object(service.send("GET", path, null));
        assertFalse(read.has("readOnly") && read.get("readOnly").getAsBoolean(), path + " " + read);
        return object(service.send("PUT", path, read.toString()));
    }

    @Test
    void webLoginWarningIsSavedAndStaleVersionRefused() throws Exception {
        StartedService service = StartedService.get();
        String path = "/api/settings/web-login";
        JsonObject read = object(service.send("GET", path, null));
        String warning = read.has("loginWarning") ? read.get("loginWarning").getAsString() : "";
        read.addProperty("loginWarning", "Authorised use only " + System.nanoTime());
        JsonObject saved = object(service.send("PUT", path, read.toString()));
        assertEquals(read.get("loginWarning"), saved.get("loginWarning"), saved.toString());
        assertTrue(saved.get("settingsVersion").getAsLong() > read.get("settingsVersion").getAsLong(), saved.toString());

        // the version read before the save is stale now
        HttpResponse<String> stale = service.send("PUT", path, read.toString());
        assertEquals(400, stale.statusCode(), stale.body());
        assertTrue(stale.body().contains("OPTIMISTIC_LOCK_VIOLATION"), stale.body());
        saved.addProperty("loginWarning", warning);
        object(service.send("PUT", path, saved.toString()));
    }

    @Test
    void loginSettingsSaveUnchanged() throws Exception {
        for (String path : new String[] {"/api/settings/password-complexity", "/api/settings/two-factor-authentication",
                "/api/settings/self-service", "/api/settings/pendo-analytics-settings", "/api/settings/locale"}) {
            JsonObject saved = roundTrip(path);
            assertFalse(saved.isEmpty(), path);
        }
        StartedService service = StartedService.get();
        HttpResponse<String> realms = service.send("GET", "/api/settings/authentication", null);
        assertEquals(200, realms.statusCode(), realms.body());
        assertTrue(JsonParser.parseString(realms.body()).isJsonArray(), realms.body());
        // the user import tool is a licensed feature: its settings are read-only on an unlicensed server
        assertTrue(object(service.send("GET", "/api/settings/user-import-tool", null)).get("readOnly").getAsBoolean());
        // clearance is a licensed feature: refused on an unlicensed server
        assertEquals(403, service.send("GET", "/api/settings/clearance", null).statusCode());
    }
}
