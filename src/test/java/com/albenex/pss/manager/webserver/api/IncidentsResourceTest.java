package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Incidents: without the incidents licence every incident permission is disabled, so the incident resources
 * answer the licence refusal (403), as do the saved searches, clips, share links and the automatic incident
 * creation settings; the incident fields and the incident UI settings stay usable.
 */
class IncidentsResourceTest {

    /** An incident as the web client sends it: a field value and the location. */
    private static final String INCIDENT = "{\"customFields\":[{\"name\":\"Title\",\"value\":{\"text\":\"media incident\"}}],"
            + "\"location\":{\"lat\":51.5,\"lng\":-0.12}}";

    @Test
    void incidentResourcesAnswerTheLicenceRefusal() throws Exception {
        StartedService s = StartedService.get();
        String[][] calls = {
                {"GET", "/api/incidents", null},
                {"POST", "/api/incidents", INCIDENT},
                {"PUT", "/api/incidents/1", INCIDENT},
                {"GET", "/api/incidents/template", null},
                {"GET", "/api/incidents/savedSearch/categorised", null},
                {"GET", "/api/incidents/recordingClip/1", null},
                {"GET", "/api/settings/auto-incident-creation", null},
        };
        for (String[] call : calls) {
            HttpResponse<String> response = s.send(call[0], call[1], call[2]);
            assertEquals(403, response.statusCode(), call[0] + " " + call[1] + " " + response.body());
        }
    }

    @Test
    void incidentFieldsAndUiSettingsAreUsable() throws Exception {
        StartedService s = StartedService.get();
        HttpResponse<String> fields = s.send("GET", "/api/incidents/customFields", null);
        assertEquals(200, fields.statusCode());
        assertTrue(fields.body().contains("\"name\":\"creation-time\""), fields.body());
        HttpResponse<String> ui = s.send("GET", "/api/settings/incident-ui", null);
        assertTrue(ui.body().contains("\"groupIncidentClipsByRecording\""), ui.body());
        HttpResponse<String> saved = s.send("PUT", "/api/settings/incident-ui", ui.body());
        assertEquals(2, saved.statusCode() / 100, saved.body());
    }
}
