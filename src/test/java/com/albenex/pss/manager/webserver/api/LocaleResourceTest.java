/*
 * Lists the language packs through a signed-in call and takes the first locale's name. It then
 * fetches that locale's web keys anonymously, repeats the fetch with the returned ETag to get 304
 * Not Modified, and makes that locale the current one. All calls go to the one shared started
 * service.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The user interface language packs (/api/locale) on the started service. */
class LocaleResourceTest {

    @Test
    void localesListedWithTheirStringsAndOneChosen() throws Exception {
        StartedService service = StartedService.get();
        HttpResponse<String> listed = service.send("GET", "/api/locale/locales", null);
        assertEquals(200, listed.statusCode(), listed.body());
        JsonArray locales = JsonParser.parseString(listed.body()).getAsJsonArray();
        assertFalse(locales.isEmpty(), listed.body());
        // The first listed locale is used so the test holds whatever packs are installed; the
        // assertion above makes sure there is one.
        String locale = locales.get(0).getAsJsonObject().get("localeName").getAsString();

        HttpResponse<String> keys = service.anonymous("GET", "/api/locale/locales/" + locale + "/web-keys", null);
        assertEquals(200, keys.statusCode(), keys.body());
        // the bundle need not hold the web client's own strings (web_ keys): an object, maybe empty
        assertTrue(JsonParser.parseString(keys.body()).isJsonObject(), keys.body());
        // orElseThrow fails the test when no ETag comes back, since the conditional request below
        // needs it.
        String etag = keys.headers().firstValue("ETag").orElseThrow();
        // The request builder is used directly so the If-None-Match header can be added; an
        // unchanged bundle must then answer 304.
        assertEquals(304, HttpClient.newHttpClient().send(service.request("GET", "/api/locale/locales/" + locale + "/web-keys", null)
                .header("If-None-Match", etag).build(), HttpResponse.BodyHandlers.ofString()).statusCode());

        // Choosing the locale answers 204 with no content.
        assertEquals(204, service.send("POST", "/api/locale/locales/" + locale + "/set-current", null).statusCode());
    }
}
