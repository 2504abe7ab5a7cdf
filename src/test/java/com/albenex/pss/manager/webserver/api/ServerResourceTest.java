/*
 * Exercises the server administration endpoints of the shared started service: licences, backup
 * status feeds, anonymous public status and clock sync, platform change requests, and live
 * statistics. The object helper asserts a 200 and parses the body as JSON. send is used for calls
 * that need the administrator, anonymous for calls without credentials, as the 401 of the
 * anonymous stats call shows. Refusals are checked as closely as successes: a made-up licence, an
 * unknown feed, a mismatched device serial and a bad time-sync body.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.javaagent.ClockSync;
import com.albenex.pss.testsupport.StartedService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Server administration (/api/server, its licences, public status, clock sync, platform status and live statistics)
 * on the started service.
 */
class ServerResourceTest {

    private static JsonObject object(HttpResponse<String> response) {
        // The status is asserted before parsing, so an error body shows up in the failure rather
        // than as a JSON parse exception.
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    @Test
    void licencesShowAnUnlicensedServerAndRefuseABadLicence() throws Exception {
        StartedService service = StartedService.get();
        HttpResponse<String> listed = service.send("GET", "/api/server/licences", null);
        assertEquals(200, listed.statusCode(), listed.body());
        JsonArray licences = JsonParser.parseString(listed.body()).getAsJsonArray();
        // The test service starts with no licences, so the list is empty.
        assertEquals(0, licences.size(), listed.body());

        // The customerName query parameter is echoed back with the machine identifiers.
        JsonObject machine = object(service.send("GET", "/api/server/licences/machine-info?customerName=Acme", null));
        assertEquals("Acme", machine.get("customerName").getAsString(), machine.toString());
        assertTrue(machine.has("hardwareId") && machine.has("basestationId"), machine.toString());

        // The licence field is a JSON string holding escaped JSON, so its quotes are escaped twice
        // in this Java literal. Import is refused as INVALID_FILE with canImport false.
        JsonObject refused = object(service.send("POST", "/api/server/licences",
                "{\"licence\":\"{\\\"licenceId\\\":\\\"forged-1\\\",\\\"licence\\\":\\\"e30=\\\",\\\"signature\\\":\\\"AAAA\\\"}\",\"customerName\":\"Acme\"}"));
        assertFalse(refused.get("valid").getAsBoolean(), refused.toString());
        assertEquals("INVALID_FILE", refused.get("invalidReason").getAsString(), refused.toString());
        assertFalse(refused.get("canImport").getAsBoolean(), refused.toString());
        // The refused licence must not have been stored: the list is still empty.
        assertEquals("[]", service.send("GET", "/api/server/licences", null).body());
    }

    @Test
    void backupCanBeRequestedAndFollowed() throws Exception {
        StartedService service = StartedService.get();
        HttpResponse<String> initiated = service.send("POST", "/api/server/status/backup/initiate", null);
        assertEquals(204, initiated.statusCode(), initiated.body());
        // A backup is followed through a feed, so one is created first and its feedId is passed to
        // subscribe.
        String feedId = object(service.send("POST", "/api/feeds", "{}")).get("feedId").getAsString();
        JsonObject subscribed = object(service.send("POST", "/api/server/status/backup/subscribe", "{\"feedId\":\"" + feedId + "\"}"));
        assertTrue(subscribed.has("subscriptionId"), subscribed.toString());
        assertEquals(404, service.send("POST", "/api/server/status/backup/subscribe", "{\"feedId\":\"no-such-feed\"}").statusCode());
    }

    @Test
    void publicStatusAndClockSyncAnswerAnyone() throws Exception {
        StartedService service = StartedService.get();
        JsonObject status = object(service.anonymous("GET", "/api/server/public-status", null));
        assertFalse(status.get("version").getAsString().isEmpty(), status.toString());

        // the exchange as StepClockFromVdsServer makes it
        Gson gson = new GsonBuilder().registerTypeAdapter(ClockSync.class, new ClockSync.Adapter()).create();
        // A fresh ClockSync is serialised through its adapter. The answer must carry stamps t1 and
        // t2, with 0 < t1 ≤ t2.
        HttpResponse<String> synced = service.anonymous("POST", "/api/time/sync", gson.toJson(new ClockSync()));
        JsonObject stamps = object(synced);
        assertTrue(stamps.get("t1").getAsLong() > 0 && stamps.get("t2").getAsLong() >= stamps.get("t1").getAsLong(), synced.body());
        long offset = gson.fromJson(synced.body(), ClockSync.class).getOffset();
        // The offset ClockSync derives from the stamps must stay below 1500 in absolute value.
        assertTrue(Math.abs(offset) < 1500, "offset " + offset);

        // A body carrying only t0 is rejected with 400.
        assertEquals(400, service.anonymous("POST", "/api/time/sync", "{\"t0\":1}").statusCode());
        // the tool takes the time only from its central server: this server is no site
        String tool = service.runTool("com.albenex.pss.platform.manager.StepClockFromVdsServer");
        assertTrue(tool.contains("unless in site mode"), tool);
    }

    @Test
    void platformStatusAndLiveStats() throws Exception {
        StartedService service = StartedService.get();
        HttpResponse<String> platform = service.send("GET", "/api/platform/status", null);
        assertEquals(200, platform.statusCode(), platform.body());
        assertTrue(JsonParser.parseString(platform.body()).getAsJsonObject().has("status"), platform.body());
        // an unsigned change request is taken, then refused by the platform change logic: the results tell why
        String request = "{\"request\":\"e30=\",\"signatures\":[{\"keyId\":\"forged\",\"signature\":\"AAAA\"}],\"targetDeviceSerialNumber\":\"SN1\"}";
        // The query names serial SN2 while the body names SN1, and this mismatch is refused with
        // 400.
        assertEquals(400, service.send("POST", "/api/platform/submitChangeRequest?targetDeviceSerialNumber=SN2", request).statusCode());
        // Without a target serial in the body, the request is taken with 204, and its refusal only
        // shows in the results.
        HttpResponse<String> submitted = service.send("POST", "/api/platform/submitChangeRequest", request.replace(",\"targetDeviceSerialNumber\":\"SN1\"", ""));
        assertEquals(204, submitted.statusCode(), submitted.body());
        HttpResponse<byte[]> results = service.sendForBytes("GET", "/api/platform/downloadChangeResults", null);
        // The results answer 400 until they are ready. They are polled up to 50 times, 200 ms
        // apart, which is about 10 seconds.
        for (int i = 0; i < 50 && results.statusCode() == 400; i++) {
            Thread.sleep(200);
            results = service.sendForBytes("GET", "/api/platform/downloadChangeResults", null);
        }
        assertEquals(200, results.statusCode());
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(results.body()))) {
            // The first zip entry must be change.log, and its text must report the failure.
            assertEquals("change.log", zip.getNextEntry().getName());
            String log = new String(zip.readAllBytes());
            assertTrue(log.contains("failed"), log);
        }

        JsonObject stats = object(service.send("GET", "/api/stats?history=true", null));
        // history=true adds the history to the latest figures, while /api/stats/history returns
        // the history without latest.
        assertTrue(stats.has("latest") && stats.has("history"), stats.toString());
        JsonObject history = object(service.send("GET", "/api/stats/history", null));
        assertFalse(history.has("latest"), history.toString());
        assertEquals(401, service.anonymous("GET", "/api/stats", null).statusCode());
    }
}
