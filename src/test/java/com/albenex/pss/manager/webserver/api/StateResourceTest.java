package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The WebUI state without a session: the public endpoints that read the visit answer 401 as the rest of the API does
 * for a caller with no visit, rather than failing.
 */
class StateResourceTest {

    @Test
    void stateWithoutASessionIsUnauthorized() throws Exception {
        StartedService s = StartedService.get();
        for (String path : new String[] {"/api/state/current", "/api/state/csrf-token"}) {
            HttpResponse<String> answer = s.anonymous("GET", path, null);
            assertEquals(401, answer.statusCode(), path + " " + answer.body());
        }
    }
}
