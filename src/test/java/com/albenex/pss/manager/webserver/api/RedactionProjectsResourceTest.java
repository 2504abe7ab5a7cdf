package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * AI redaction (/api/redaction-projects, /api/settings/ai-redaction) and the redaction service's token check
 * (/api/calipsa-callback/auth). Redaction projects need the incidents licence and the AI redaction settings their own
 * licence; the test service has neither, so these are tested up to the refusal.
 */
class RedactionProjectsResourceTest {

    @Test
    void refusesRedactionWithoutTheLicence() throws Exception {
        StartedService s = StartedService.get();
        assertEquals(403, s.send("POST", "/api/redaction-projects", "{\"incidentId\":1,\"originalIncidentClipId\":1}").statusCode());
        assertEquals(403, s.send("PUT", "/api/redaction-projects/1/retry", null).statusCode());
        assertEquals(403, s.send("GET", "/api/settings/ai-redaction", null).statusCode());
    }

    @Test
    void deniesAnUnknownToken() throws Exception {
        HttpResponse<String> answer = StartedService.get().anonymous("GET", "/api/calipsa-callback/auth?token=no-such-token", null);
        assertEquals(200, answer.statusCode(), answer.body());
        assertTrue(answer.body().contains("\"allowed\":false"), answer.body());
    }
}
