/*
 * Drives the reports API of the shared started service over HTTP, and checks results both in the
 * responses and directly in its database. Most tests create a report through readyReport, which
 * posts a seven-day request and polls until the report is READY or FAILED, then fetch its CSV or
 * HTML view. The scheduled-report tests change scheduled_report rows by SQL so that the service's
 * own scheduled-report thread finds them due. They then count report_job rows through scalar.
 * Names carry System.nanoTime so repeated runs against the same database do not collide.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reports (/api/reports, /api/reports/{id}[/view/...], /api/reports/scheduled[/{id}], /api/settings/reports): a one-off
 * report of each type is generated and downloaded (the audit entries report lists the entries of its period), the HTML
 * pages of the devices and sites reports are served, a scheduled report is added and read back, a due one is run by
 * the scheduled-report thread and its old reports are pruned when its maximum shrinks, the report settings are read and
 * saved.
 */
public class ReportsResourceTest {

    @Test
    void generatesAUserSummaryReportAndDownloadsItsCsv() throws Exception {
        StartedService s = StartedService.get();
        // The create options must offer USER_SUMMARY before it is requested. The CSV must then
        // list the administrator account of the test service.
        HttpResponse<String> options = s.send("GET", "/api/reports/create", null);
        assertEquals(200, options.statusCode(), options.body());
        assertTrue(options.body().contains("USER_SUMMARY"), options.body());

        long id = readyReport(s, "USER_SUMMARY");
        HttpResponse<String> csv = s.send("GET", "/api/reports/" + id + "/csv", null);
        assertEquals(200, csv.statusCode(), csv.body());
        assertTrue(csv.body().contains(StartedService.ADMIN), csv.body());
    }

    @Test
    void servesTheHtmlPagesOfTheDevicesAndSitesReports() throws Exception {
        StartedService s = StartedService.get();
        // A unique identifier lets the HTML cell assertion match only this site and no site left
        // by another test.
        String site = "site-" + System.nanoTime();
        HttpResponse<String> created = s.send("POST", "/api/sites", "{\"identifier\":\"" + site + "\",\"name\":\"" + site
                + "\",\"password\":\"Site-Pass-1\",\"state\":\"ENABLED\",\"autoFetchFootageMode\":\"NONE\"}");
        assertEquals(200, created.statusCode(), created.body());
        // The report is generated while the site exists. The site is deleted right after the page
        // is fetched, before any assertion can throw.
        HttpResponse<String> sites = s.send("GET", "/api/reports/" + readyReport(s, "SITES") + "/view/report.html", null);
        s.send("DELETE", "/api/sites/" + JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsLong(), null);
        assertEquals(200, sites.statusCode(), sites.body());
        assertTrue(sites.body().contains("<td>" + site + "</td>"), sites.body());
        HttpResponse<String> devices = s.send("GET", "/api/reports/" + readyReport(s, "DEVICES") + "/view/report.html", null);
        assertEquals(200, devices.statusCode(), devices.body());
        // The devices report page is only checked for its header cell, so it passes whatever
        // devices exist.
        assertTrue(devices.body().contains("<th>All devices</th>"), devices.body());
    }

    @Test
    void listsAnImportedVideoInTheVideosReport() throws Exception {
        StartedService s = StartedService.get();
        // The import creates the device report-camera if it is missing, and returns the new
        // video's id. The PUT that follows uploads the tiny.mp4 test resource as the file's
        // content.
        long video = JsonParser.parseString(s.send("POST", "/api/videos/import", "{\"deviceName\":\"report-camera\",\"createDeviceIfMissing\":true,"
                + "\"fileName\":\"PSS-report-" + System.nanoTime() + ".mp4\"}").body()).getAsJsonObject().get("id").getAsLong();
        assertEquals(200, s.send(s.request("PUT", "/api-upload/video/" + video, null).PUT(HttpRequest.BodyPublishers
                .ofByteArray(ReportsResourceTest.class.getResourceAsStream("tiny.mp4").readAllBytes()))).statusCode());
        HttpResponse<String> csv = s.send("GET", "/api/reports/" + readyReport(s, "VIDEOS") + "/csv", null);
        // The device name appears in the CSV only if the imported and uploaded video was picked up
        // by the report.
        assertTrue(csv.body().contains("report-camera"), csv.body());
    }

    @Test
    void listsTheEntriesOfThePeriodInTheAuditEntriesReport() throws Exception {
        StartedService s = StartedService.get();
        JsonObject request = new JsonObject();
        // config is itself a JSON string, not a nested object, so it is added as a string
        // property.
        request.addProperty("config", "{\"languageCode\":\"en\"}");
        long id = readyReport(s, "AUDIT_ENTRIES", request);
        // The report's generated name is read back, because the audit entry for its own creation
        // carries that name.
        String name = JsonParser.parseString(s.send("GET", "/api/reports/" + id, null).body()).getAsJsonObject().get("name").getAsString();
        HttpResponse<String> csv = s.send("GET", "/api/reports/" + id + "/csv", null);
        assertEquals(200, csv.statusCode(), csv.body());
        // its own creation is an entry of the period
        assertTrue(csv.body().contains(name), csv.body());
    }

    /** Two files of one recording, one of them in an incident: the operator activity report counts one evidential recording. */
    @Test
    void countsARecordingPartlyInAnIncidentOnceInTheOperatorActivityReport() throws Exception {
        StartedService s = StartedService.get();
        // A fresh operator per run, so the activity row asserted below belongs to this test alone.
        String name = "operator" + System.nanoTime();
        HttpResponse<String> user = s.send("POST", "/api/users", "{\"type\":\"USER\",\"username\":\"" + name
                + "\",\"password\":\"User-Pass-2026!\",\"enabled\":true}");
        assertEquals(200, user.statusCode(), user.body());
        long operator = JsonParser.parseString(user.body()).getAsJsonObject().get("id").getAsLong();
        UUID recording = UUID.randomUUID();
        // The start is one hour ago, truncated to whole seconds, and is used both as the recording
        // start and the file start.
        LocalDateTime start = LocalDateTime.now().minusHours(1).withNano(0);
        long[] files = new long[2];
        // Both files get the same operator, recording identifier and start, which makes them two
        // files of one recording.
        for (int i = 0; i < files.length; i++) {
            // Each import returns a new video_file id, whose row is then rewritten by SQL.
            files[i] = JsonParser.parseString(s.send("POST", "/api/videos/import", "{\"deviceName\":\"activity-camera\",\"createDeviceIfMissing\":true,"
                    + "\"fileName\":\"PSS-activity-" + System.nanoTime() + ".mp4\"}").body()).getAsJsonObject().get("id").getAsLong();
            // three minutes each, at 90000 ticks a second
            scalar(s, "update video_file set operator_id = ?, recording_identifier = ?, recording_start_time_stamp = ?, start_time_stamp = ?,"
                    + " duration = 3*60*90000, prerecord_transition = 0 where id = ? returning id", operator, recording, start, start, files[i]);
        }
        // the first file is in an incident (negative ids, which the service never gives)
        long incident = -System.nanoTime();
        // scalar runs executeQuery, so every insert, update and delete here needs a returning
        // clause to give it a result set.
        scalar(s, "insert into incident (id, restricted) values (?, false) returning id", incident);
        // The clip reuses the incident's id and takes its device_id from the first file's row
        // through insert-select.
        scalar(s, "insert into incident_video_clip (id, audio_stream_index, video_stream_index, incident_id, device_id)"
                + " select ?, 0, 0, ?, device_id from video_file where id = ? returning id", incident, incident, files[0]);
        // Only files[0] is linked to the clip, at index 0, so the recording is only partly in the
        // incident.
        scalar(s, "insert into incident_video_clip_file (incident_video_clip_id, video_file_id, idx) values (?, ?, 0) returning idx", incident, files[0]);
        try {
            // Quotes are stripped so that the row can be matched as plain comma-separated text.
            // The six minutes are 2 files × 3 × 60 × 90000 ticks, which is 360 seconds.
            String csv = s.send("GET", "/api/reports/" + readyReport(s, "OPERATOR_ACTIVITY") + "/csv", null).body().replace("\"", "");
            // six minutes: one recording, evidential, in the 5 to 15 minutes band
            assertTrue(csv.contains("\n" + name + ",0,1,0,0,0,0,0,0,0,0,1,1,360,"), csv);
        } finally {
            // The cleanup runs in finally, and removes rows in reverse order of insertion: the
            // file link, then the clip, then the incident.
            scalar(s, "delete from incident_video_clip_file where incident_video_clip_id = ? returning idx", incident);
            scalar(s, "delete from incident_video_clip where id = ? returning id", incident);
            scalar(s, "delete from incident where id = ? returning id", incident);
        }
    }

    /**
     * A user's network that ignores the 2.4 GHz band is shown as 5 GHz only in the full user export, which is also made
     * when another network was given no security type.
     */
    @Test
    void showsANetworkIgnoringThe24GhzBandAs5GhzOnlyInTheFullUserExport() throws Exception {
        StartedService s = StartedService.get();
        String name = "wifi" + System.nanoTime();
        // The first network has a security type, a key and ignore24xxMhz set. The second has only
        // an SSID, which is the case with no security type.
        HttpResponse<String> user = s.send("POST", "/api/users", "{\"type\":\"USER\",\"username\":\"" + name + "\",\"password\":\"User-Pass-2026!\","
                + "\"enabled\":true,\"wifiNetworks\":[{\"ssid\":\"ssid-" + name + "\",\"security\":\"wpa2_psk\",\"keyText\":\"Wifi-Key-2026\",\"ignore24xxMhz\":true},{\"ssid\":\"open-" + name + "\"}]}");
        assertEquals(200, user.statusCode(), user.body());
        JsonObject request = new JsonObject();
        // showWifiNetworks in the config makes the full export include the network columns matched
        // below.
        request.addProperty("config", "{\"showWifiNetworks\":true}");
        String csv = s.send("GET", "/api/reports/" + readyReport(s, "USER_EXPORT_FULL", request) + "/csv", null).body();
        // Only the line with this user's SSID is checked. If no line matches, the whole CSV is
        // used, so the failure message shows everything.
        String row = csv.lines().filter(l -> l.contains("ssid-" + name)).findFirst().orElse(csv).replace("\"", "");
        // the key, then 2.4 GHz only, 5 GHz only and Use Static IP
        assertTrue(row.contains(",Wifi-Key-2026,false,true,false,"), row);
    }

    /** Every other type the create options offer (none needs a licence); the precalculated ones with their day start. */
    @Test
    void generatesEveryOtherReportType() throws Exception {
        StartedService s = StartedService.get();
        // a device (that of a video to come), which the estate reports go through
        assertEquals(200, s.send("POST", "/api/videos/import", "{\"deviceName\":\"estate-camera\",\"createDeviceIfMissing\":true,"
                + "\"fileName\":\"PSS-estate-" + System.nanoTime() + ".mp4\"}").statusCode());
        // The options carry both the list of reportTypes and the defaultReportTime passed to the
        // precalculated types.
        JsonObject options = JsonParser.parseString(s.send("GET", "/api/reports/create", null).body()).getAsJsonObject();
        for (var t : options.getAsJsonArray("reportTypes")) {
            JsonObject type = t.getAsJsonObject(), request = new JsonObject();
            // Only types with hasPrecalculatedDataRange get defaultReportTime. The others are sent
            // with just the fields readyReport adds.
            if (type.get("hasPrecalculatedDataRange").getAsBoolean()) {
                request.add("defaultReportTime", options.get("defaultReportTime"));
            }
            // AUDIT_ENTRIES is left out here. Its own test above generates it with a languageCode
            // config.
            if (!type.get("type").getAsString().equals("AUDIT_ENTRIES")) {
                readyReport(s, type.get("type").getAsString(), request);
            }
        }
    }

    public static long readyReport(StartedService s, String type) throws Exception {
        // The report is requested with an empty request object, so config becomes "{}".
        return readyReport(s, type, new JsonObject());
    }

    /** The request's other members are given ({@code config} "{}" unless given). */
    private static long readyReport(StartedService s, String type, JsonObject request) throws Exception {
        LocalDate today = LocalDate.now();
        // These properties overwrite any the caller set, and they change the caller's JsonObject
        // in place.
        request.addProperty("reportType", type);
        request.addProperty("name", "rep-" + System.nanoTime());
        // The period runs from seven days before today to today. For example, day 10 of a month
        // gives day 3 to day 10.
        request.addProperty("startDate", today.minusDays(7).toString());
        request.addProperty("endDate", today.toString());
        if (!request.has("config")) {
            request.addProperty("config", "{}");
        }
        HttpResponse<String> created = s.send("POST", "/api/reports/create", request.toString());
        assertEquals(200, created.statusCode(), created.body());
        long id = JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsLong();
        // An empty status lets the loop start, because it equals neither READY nor FAILED.
        String status = "";
        // It polls at most 60 times, 500 ms apart, which is about 30 seconds, and stops early once
        // the report is READY or FAILED.
        for (int i = 0; i < 60 && !status.equals("READY") && !status.equals("FAILED"); i++) {
            Thread.sleep(500);
            status = JsonParser.parseString(s.send("GET", "/api/reports/" + id, null).body()).getAsJsonObject().get("status").getAsString();
        }
        // Both FAILED and a timeout fail here, and the service log is attached to help find the
        // cause.
        assertEquals("READY", status, type + ", see " + s.log());
        return id;
    }

    @Test
    void addsAScheduledReportAndReadsIt() throws Exception {
        StartedService s = StartedService.get();
        String name = "sched-" + System.nanoTime();
        HttpResponse<String> added = s.send("POST", "/api/reports/scheduled", "{\"name\":\"" + name
                + "\",\"type\":\"USER_SUMMARY\",\"config\":\"{}\",\"enabled\":true,\"frequency\":{\"period\":\"DAY\",\"quantity\":1},"
                + "\"reportPeriod\":{\"period\":\"DAY\",\"quantity\":1},\"maxOldReports\":3}");
        // The add answers 204 with no body, so the new id has to be found by listing.
        assertEquals(204, added.statusCode(), added.body());
        HttpResponse<String> list = s.send("GET", "/api/reports/scheduled", null);
        assertEquals(200, list.statusCode(), list.body());
        // -1 stays if no entry has this name, and then the check that follows fails. If several
        // entries match, the last one wins.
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
    void runsADueScheduledReportAndPrunesItsOldReportsWhenTheMaximumShrinks() throws Exception {
        StartedService s = StartedService.get();
        String name = "due-" + System.nanoTime();
        // A template with %d for maxOldReports, filled with 3 to add and run the schedule, and
        // with 1 to shrink it.
        String adto = "{\"name\":\"" + name + "\",\"type\":\"USER_SUMMARY\",\"config\":\"{}\",\"enabled\":true,\"frequency\":"
                + "{\"period\":\"DAY\",\"quantity\":1},\"reportPeriod\":{\"period\":\"DAY\",\"quantity\":1},\"maxOldReports\":%d}";
        assertEquals(204, s.send("POST", "/api/reports/scheduled", adto.formatted(3)).statusCode());
        long id = scalar(s, "select id from scheduled_report where name = ?", name);
        // twice: the schedule is put three days back and saved, so the scheduled-report thread runs it now
        for (int run = 1; run <= 2; run++) {
            // next_period_end is moved three days into the past so the schedule is overdue on each
            // pass.
            try (Connection c = s.database(); PreparedStatement st = c.prepareStatement(
                    "update scheduled_report set next_period_end = now() - interval '3 days' where id = ?")) {
                st.setLong(1, id);
                st.executeUpdate();
            }
            assertEquals(204, s.send("PUT", "/api/reports/scheduled/" + id, adto.formatted(3)).statusCode());
            // It waits up to about 30 seconds until the READY job count reaches the pass number: 1
            // after the first pass, 2 after the second.
            for (int i = 0; i < 60 && scalar(s, JOBS, id, READY) < run; i++) {
                Thread.sleep(500);
            }
            assertTrue(scalar(s, JOBS, id, READY) >= run, "see " + s.log());
        }
        // a schedule days behind may be caught up by a further run: wait until its reports stop coming
        for (long before = -1; before != scalar(s, JOBS, id, READY); Thread.sleep(2000)) {
            // `before` starts at -1, so the first check always enters. The loop ends once two
            // counts taken 2 seconds apart are equal.
            before = scalar(s, JOBS, id, READY);
        }
        // Saving with maxOldReports 1 must delete all but one of the READY jobs. For example, 3
        // become 1.
        assertEquals(204, s.send("PUT", "/api/reports/scheduled/" + id, adto.formatted(1)).statusCode());
        assertEquals(1, scalar(s, JOBS, id, READY));
    }

    /**
     * A monthly report run on the last day of the month covers that whole month, not an empty range, and the
     * schedule next ends on the 1st: the day after a month's last day.
     */
    @Test
    void anEndOfMonthMonthlyReportCoversTheWholeMonth() throws Exception {
        StartedService s = StartedService.get();
        JsonObject options = JsonParser.parseString(s.send("GET", "/api/reports/create", null).body()).getAsJsonObject();
        String type = null;
        for (var t : options.getAsJsonArray("reportTypes")) {
            // The last type with a precalculated data range is used. Any such type would do for
            // this monthly check.
            if (t.getAsJsonObject().get("hasPrecalculatedDataRange").getAsBoolean()) {
                type = t.getAsJsonObject().get("type").getAsString();
            }
        }
        assertTrue(type != null, options.toString());
        String name = "month-end-" + System.nanoTime();
        // A monthly frequency on day 31 with a one-month report period. A day-31 setting has to
        // fall on each month's last day, including in shorter months.
        String adto = "{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"config\":\"{}\",\"enabled\":true,\"frequency\":"
                + "{\"period\":\"MONTH\",\"quantity\":1},\"freqDayOfMonth\":31,\"reportPeriod\":{\"period\":\"MONTH\",\"quantity\":1},"
                + "\"reportTime\":\"00:00\",\"maxOldReports\":3}";
        HttpResponse<String> added = s.send("POST", "/api/reports/scheduled", adto);
        assertEquals(204, added.statusCode(), added.body());
        long id = scalar(s, "select id from scheduled_report where name = ?", name);
        // the last run was due at the end of last month: its period end is the first of this month
        try (Connection c = s.database(); PreparedStatement st = c.prepareStatement(
                "update scheduled_report set next_period_end = date_trunc('month', now()) where id = ?")) {
            st.setLong(1, id);
            st.executeUpdate();
        }
        // Saving the schedule makes the scheduled-report thread pick up the overdue period end.
        assertEquals(204, s.send("PUT", "/api/reports/scheduled/" + id, adto).statusCode());
        // `job` counts this schedule's undeleted jobs. `due` counts the schedule only once its
        // next period end has moved into the future, meaning it was advanced after the run.
        String job = "select count(*) from report_job where scheduled_report_id = ? and deletion_time is null";
        String due = "select count(*) from scheduled_report where id = ? and next_period_end > localtimestamp";
        // It waits up to about 30 seconds for both conditions, because the job can appear before
        // the schedule is advanced.
        for (int i = 0; i < 60 && (scalar(s, job, id) < 1 || scalar(s, due, id) < 1); i++) {
            Thread.sleep(500);
        }
        assertTrue(scalar(s, job, id) >= 1, "see " + s.log());
        // More than 27 days tells a whole month apart from an empty or short range: even a 28-day
        // February passes.
        assertEquals(1, scalar(s, "select count(*) from report_job where scheduled_report_id = ?"
                + " and data_range_end - data_range_start > interval '27 days'", id), "see " + s.log());
        // The next period end must fall on the 1st, the day after the month's last day.
        assertEquals(1, scalar(s, "select extract(day from next_period_end) from scheduled_report where id = ?", id));
    }

    /** The scheduled report's undeleted report jobs of a status (stored by its ordinal). */
    private static final String JOBS = "select count(*) from report_job where scheduled_report_id = ? and deletion_time is null and status = ?";
    /**
     * The status ordinal for READY as report_job stores it, so it depends on the order of that
     * status enum's constants.
     */
    private static final int READY = 2;

    /**
     * Binds values to the placeholders in order, runs the statement as a query, and returns the
     * first column of the first row as a long. It returns -1 when there is no row.
     */
    private static long scalar(StartedService s, String sql, Object... values) throws Exception {
        try (Connection c = s.database(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    @Test
    void savesTheReportSettings() throws Exception {
        StartedService s = StartedService.get();
        HttpResponse<String> settings = s.send("GET", "/api/settings/reports", null);
        assertEquals(200, settings.statusCode(), settings.body());
        // The settings just read are posted back unchanged, so the save must accept its own read
        // output.
        HttpResponse<String> saved = s.send("POST", "/api/settings/reports", settings.body());
        assertEquals(200, saved.statusCode(), saved.body());
    }
}
