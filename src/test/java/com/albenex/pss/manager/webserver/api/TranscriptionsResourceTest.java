/*
 * Checks two things on the shared started service. A transcription job request is refused with 403
 * and a body that mentions the licence. The assisted-transcription settings also survive a read,
 * change and write round trip. The settings test starts from the object it reads, so every field
 * it leaves alone is sent back as it was.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Transcriptions (/api/transcriptions), tested up to the AI transcription licence the test service has not, and the
 * assisted transcription settings (/api/settings/assisted-transcription).
 */
class TranscriptionsResourceTest {

    @Test
    void refusesATranscriptionJobWithoutTheLicence() throws Exception {
        HttpResponse<String> job = StartedService.get().send("POST", "/api/transcriptions", "{\"videoId\":1}");
        assertEquals(403, job.statusCode(), job.body());
        assertTrue(job.body().contains("license"), job.body());
    }

    @Test
    void savesTheAssistedTranscriptionSettings() throws Exception {
        StartedService s = StartedService.get();
        // nanoTime makes the URL differ on each run, so the final contains check cannot pass on a
        // value left by an earlier save.
        String url = "https://transcribe.example/" + System.nanoTime();
        JsonObject settings = JsonParser.parseString(s.send("GET", "/api/settings/assisted-transcription", null).body()).getAsJsonObject();
        settings.addProperty("deepgramUrl", url);
        settings.addProperty("apiKey", "-(noChange)-");
        settings.addProperty("modelSelection", "nova-3");
        HttpResponse<String> saved = s.send("PUT", "/api/settings/assisted-transcription", settings.toString());
        // The body is passed as the failure message, so a refused save shows the server's reason.
        assertEquals(200, saved.statusCode(), saved.body());
        String read = s.send("GET", "/api/settings/assisted-transcription", null).body();
        assertTrue(read.contains(url), read);
    }
}
