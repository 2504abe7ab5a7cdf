package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reports (/api/reports, /api/reports/{id}, /api/reports/scheduled[/{id}], /api/settings/reports): a one-off report
 * is generated and downloaded, a scheduled report is added and read back, the report settings are read and saved.
 */
class ReportsResourceTest {

    @Test
    void generatesAUserSummaryReportAndDownloadsItsCsv() throws Exception {
        StartedService s = StartedService.get();
        HttpResponse<String> options = s.send("GET", "/api/reports/create", null);
        assertEquals(200, options.statusCode(), options.body());
        assertTrue(options.body().contains("USER_SUMMARY"), options.body());

        LocalDate today = LocalDate.now();
        HttpResponse<String> created = s.send("POST", "/api/reports/create", "{\"reportType\":\"USER_SUMMARY\",\"config\":\"{}\",\"name\":\"rep-"
                + System.nanoTime() + "\",\"startDate\":\"" + today.minusDays(7) + "\",\"endDate\":\"" + today + "\"}");
        assertEquals(200, created.statusCode(), created.body());
        long id = JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsLong();

        String status = "";
        for (int i = 0; i < 60 && !status.equals("READY") && !status.equals("FAILED"); i++) {
            Thread.sleep(500);
            JsonObject report = JsonParser.parseString(s.send("GET", "/api/reports/" + id, null).body()).getAsJsonObject();
            status = report.get("status").getAsString();
        }
        assertEquals("READY", status, "see " + s.log());
        HttpResponse<String> csv = s.send("GET", "/api/reports/" + id + "/csv", null);
        assertEquals(200, csv.statusCode(), csv.body());
        assertTrue(csv.body().contains(StartedService.ADMIN), csv.body());
    }

    @Test
    void addsAScheduledReportAndReadsIt() throws Exception {
        StartedService s = StartedService.get();
        String name = "sched-" + System.nanoTime();
        HttpResponse<String> added = s.send("POST", "/api/reports/scheduled", "{\"name\":\"" + name
                + "\",\"type\":\"USER_SUMMARY\",\"config\":\"{}\",\"enabled\":true,\"frequency\":{\"period\":\"DAY\",\"quantity\":1},"
                + "\"reportPeriod\":{\"period\":\"DAY\",\"quantity\":1},\"maxOldReports\":3}");
        assertEquals(204, added.statusCode(), added.body());
        HttpResponse<String> list = s.send("GET", "/api/reports/scheduled", null);
        assertEquals(200, list.statusCode(), list.body());
        long id = -1;
        for (var e : JsonParser.parseString(list.body()).getAsJsonArray()) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) {
                id = e.getAsJsonObject().get("id").getAsLong();
            }
        }
        assertTrue(id > 0, list.body());
        HttpResponse<String> one = s.send("GET", "/api/reports/scheduled/" + id, null);
        assertEquals(200, one.statusCode(), one.body());
        assertTrue(one.body().contains(name), one.body());
    }

    @Test
    void savesTheReportSettings() throws Exception {
        StartedService s = StartedService.get();
        HttpResponse<String> settings = s.send("GET", "/api/settings/reports", null);
        assertEquals(200, settings.statusCode(), settings.body());
        HttpResponse<String> saved = s.send("POST", "/api/settings/reports", settings.body());
        assertEquals(200, saved.statusCode(), saved.body());
    }
}
