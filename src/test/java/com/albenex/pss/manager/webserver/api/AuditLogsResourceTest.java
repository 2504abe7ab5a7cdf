/*
 * Exercises the audit log endpoints of the shared started service over HTTP, each test taking the
 * service from StartedService.get() and checking status codes and response bodies. Audit entries
 * are written in the background, so a test that needs one repeats its query up to 20 more times,
 * 500 ms apart (about ten seconds), before it asserts on the last body. Texts are made unique with
 * System.nanoTime, so a match can only come from the test's own requests and not from other
 * entries in the shared log.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The audit log (/api/auditlogs), its language packs (/api/auditLocale) and the system events (/api/system-events). */
class AuditLogsResourceTest {

    @Test
    void addedEventIsFoundInTheLog() throws Exception {
        StartedService service = StartedService.get();
        // The nanoTime suffix keeps this text unique, so the entry found below can only be the
        // audit entry of the search made just after it.
        String name = "audited" + System.nanoTime();
        // a search is itself audited ("Audit search: signature=..."); entries are written in the background
        HttpResponse<String> searched = service.send("GET", "/api/auditlogs?signatureOrUserText=" + name, null);
        assertEquals(200, searched.statusCode(), searched.body());
        HttpResponse<String> found = service.send("GET", "/api/auditlogs?messageLikeText=" + name, null);
        // The loop stops as soon as the text shows up; if it never does, the assertions below fail
        // and print the last body.
        for (int i = 0; i < 20 && !found.body().contains(name); i++) {
            Thread.sleep(500);
            found = service.send("GET", "/api/auditlogs?messageLikeText=" + name, null);
        }
        assertEquals(200, found.statusCode(), found.body());
        assertTrue(found.body().contains("signature=" + name), found.body());
        // a video digest that is not hex leaves that filter out
        assertEquals(200, service.send("GET", "/api/auditlogs?videoDigest=x", null).statusCode());

        // middleware events are added by agents' API keys, not by a user
        assertEquals(403, service.send("POST", "/api/auditlogs", "[{\"eventType\":\"MIDDLEWARE_EVENT\",\"message\":\"x\"}]").statusCode());
        // The event type list still names MIDDLEWARE_EVENT although the user cannot post one.
        HttpResponse<String> types = service.send("GET", "/api/auditlogs/eventtypes", null);
        assertTrue(types.statusCode() == 200 && types.body().contains("MIDDLEWARE_EVENT"), types.body());
    }

    @Test
    void auditLanguagePacksAndSystemEvents() throws Exception {
        StartedService service = StartedService.get();
        HttpResponse<String> packs = service.send("GET", "/api/auditLocale", null);
        assertEquals(200, packs.statusCode(), packs.body());
        assertTrue(JsonParser.parseString(packs.body()).getAsJsonArray().size() > 0, packs.body());
        // The name is the first entry of the types list, so the query always names a type the
        // service knows; the result only has to be a JSON array, and an empty one passes.
        HttpResponse<String> events = service.send("GET", "/api/system-events?after=2000-01-01T00:00:00Z&name=" + JsonParser.parseString(
                service.send("GET", "/api/system-events/types", null).body()).getAsJsonArray().get(0).getAsString(), null);
        assertEquals(200, events.statusCode(), events.body());
        assertTrue(JsonParser.parseString(events.body()).isJsonArray(), events.body());
        HttpResponse<String> types = service.send("GET", "/api/system-events/types", null);
        assertEquals(200, types.statusCode(), types.body());
        assertTrue(JsonParser.parseString(types.body()).getAsJsonArray().size() > 0, types.body());
    }

    /** Switching a language pack on or off is audited under the stored pack's name, not one the request leaves out. */
    @Test
    void languagePackSwitchIsAuditedUnderItsStoredName() throws Exception {
        StartedService service = StartedService.get();
        // Taken before the PUT, so the time-bounded log query below covers the entry that the PUT
        // writes.
        long start = System.currentTimeMillis();
        JsonObject pack = JsonParser.parseString(service.send("GET", "/api/auditLocale", null).body()).getAsJsonArray().asList().stream()
                .map(JsonElement::getAsJsonObject).filter(p -> p.get("localeName").getAsString().equals("en")).findFirst().orElseThrow();
        // Sends the pack's current enabled value, so the setting ends as it started; the body
        // carries only localeName and enabled, never the pack's display name.
        HttpResponse<String> put = service.send("PUT", "/api/auditLocale", "{\"localeName\":\"en\",\"enabled\":" + pack.get("enabled").getAsBoolean() + "}");
        // Dividing by 100 accepts any 2xx answer, for example 200 or 204.
        assertTrue(put.statusCode() / 100 == 2, put.statusCode() + " " + put.body());
        String audited = service.send("GET", "/api/auditlogs?start=" + start, null).body();
        for (int i = 0; i < 20 && !audited.contains("Updated audit language pack"); i++) {
            Thread.sleep(500);
            audited = service.send("GET", "/api/auditlogs?start=" + start, null).body();
        }
        // "English" is the stored name of locale "en" and appears nowhere in the request.
        assertTrue(audited.contains("Updated audit language pack for locale English,"), audited);
    }

    /** A live audit log opened past its first matching entries sends, once an entry is logged, only the entries logged since. */
    @Test
    void auditLogFeedFromAnOffsetSendsOnlyNewEntries() throws Exception {
        StartedService service = StartedService.get();
        String id = Long.toString(System.nanoTime());
        String name = "fed" + id;
        for (int i = 0; i < 3; i++) {
            // Each search writes an audit entry containing "signature=fed<id>old<i>", and all
            // three contain the feed's filter text "fed<id>".
            assertEquals(200, service.send("GET", "/api/auditlogs?signatureOrUserText=" + name + "old" + i, null).statusCode());
        }
        // the searches that wait for them are audited too, so they look for a text the feed's filter does not match
        String wait = "/api/auditlogs?messageLikeText=*" + id + "old";
        HttpResponse<String> found = service.send("GET", wait, null);
        // Waits until both the first and the last of the three entries are listed.
        for (int i = 0; i < 20 && !(found.body().contains(name + "old0") && found.body().contains(name + "old2")); i++) {
            Thread.sleep(500);
            found = service.send("GET", wait, null);
        }
        assertTrue(found.body().contains(name + "old0") && found.body().contains(name + "old2"), found.body());
        String feedId = JsonParser.parseString(service.send("POST", "/api/feeds", null).body()).getAsJsonObject().get("feedId").getAsString();
        assertEquals(200, service.send("POST", "/api/auditlogs/subscribe", "{\"feedId\":\"" + feedId + "\",\"messageLikeText\":\""
                + name + "\",\"offset\":2,\"limit\":1}").statusCode());
        // Event 1 may hold the feed's opening page, so it is read but not checked; only events
        // from 2 onward must be free of old entries.
        assertEquals(200, service.send("GET", "/api-feeds/" + feedId + "/events/1", null).statusCode());

        // This search writes one new audit entry that matches the feed's filter.
        assertEquals(200, service.send("GET", "/api/auditlogs?signatureOrUserText=" + name + "new", null).statusCode());
        String later = "";
        // Reads events 2 to 11 at most and stops at the first body holding the new entry; every
        // body read is appended, so the checks below cover all of them.
        for (int n = 2; n < 12 && !later.contains(name + "new"); n++) {
            HttpResponse<String> event = service.send("GET", "/api-feeds/" + feedId + "/events/" + n, null);
            assertEquals(200, event.statusCode(), event.body());
            later += event.body();
        }
        assertTrue(later.contains(name + "new"), later);
        // Passes only if no entry from before the subscription was sent after the opening event.
        assertFalse(later.contains(name + "old"), later);
    }
}
