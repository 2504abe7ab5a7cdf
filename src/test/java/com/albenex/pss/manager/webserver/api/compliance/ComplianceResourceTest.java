/*
 * Checks against the shared started service that the compliance report endpoints answer 200 and
 * that the review endpoints answer 403, since the test service lacks the review licence. The
 * report test touches the review list, the three count endpoints in a loop, the cycles list and
 * the CSV download. Of these, only the shape of the list's body is inspected.
 */
package com.albenex.pss.manager.webserver.api.compliance;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Recording review and compliance: the compliance reports (/api/compliance/recording/report/...) and the reviews themselves
 * (/api/compliance/recording/review, /api/recording-reviews, /api/settings/recording-review), which need the random
 * review licence the test service has not: those are tested up to the refusal.
 */
class ComplianceResourceTest {

    @Test
    void answersTheComplianceReports() throws Exception {
        StartedService s = StartedService.get();
        HttpResponse<String> reviews = s.send("GET", "/api/compliance/recording/report/reviews", null);
        assertEquals(200, reviews.statusCode(), reviews.body());
        // A leading bracket marks a JSON array, which holds even when no reviews exist.
        assertTrue(reviews.body().startsWith("["), reviews.body());
        // Each name is placed between the report prefix and /count, and it also prefixes the
        // failure message so the failing count is identified.
        for (String count : new String[]{"reviews", "reviewGroups", "groupCycles"}) {
            HttpResponse<String> answer = s.send("GET", "/api/compliance/recording/report/" + count + "/count", null);
            assertEquals(200, answer.statusCode(), count + ": " + answer.body());
        }
        HttpResponse<String> cycles = s.send("GET", "/api/compliance/recording/report/cycles", null);
        assertEquals(200, cycles.statusCode(), cycles.body());
        HttpResponse<String> csv = s.send("GET", "/api/compliance/recording/report/reviews/download", null);
        assertEquals(200, csv.statusCode(), csv.body());
    }

    @Test
    void refusesReviewsWithoutTheLicence() throws Exception {
        StartedService s = StartedService.get();
        // 403 rather than 404 shows the routes exist and are refused. Goal id 1 is arbitrary,
        // because the test expects the refusal regardless of whether it exists.
        assertEquals(403, s.send("GET", "/api/compliance/recording/review/goals", null).statusCode());
        assertEquals(403, s.send("GET", "/api/compliance/recording/review/goals/1/nextOutstanding", null).statusCode());
        assertEquals(403, s.send("GET", "/api/recording-reviews/progressCount", null).statusCode());
        assertEquals(403, s.send("GET", "/api/settings/recording-review", null).statusCode());
    }
}
