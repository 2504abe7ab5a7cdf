package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Exports (/api/exports and its profiles, access URLs and single exports; /api/exportRecordings; /api/site-exports;
 * /api/settings/exports/auto-file). Exports of incidents and their profiles need the incidents licence, recording
 * exports the CommandCentral Evidence one; the test service has neither, so those jobs are tested up to the refusal.
 */
class ExportsResourceTest {

    @Test
    void listsExportsAndRefusesIncidentExportsWithoutTheLicence() throws Exception {
        StartedService s = StartedService.get();
        HttpResponse<String> list = s.send("GET", "/api/exports?includeOld=true", null);
        assertEquals(200, list.statusCode(), list.body());
        assertTrue(list.body().startsWith("["), list.body());
        // profiles, one profile and the export of an incident: the incidents licence is missing
        assertEquals(403, s.send("GET", "/api/exports/profiles", null).statusCode());
        assertEquals(403, s.send("GET", "/api/exports/profiles/1", null).statusCode());
        assertEquals(403, s.send("POST", "/api/exports/create/1", "{\"exportProfile\":{\"id\":1}}").statusCode());
        // recording exports to CommandCentral Evidence: that licence is missing too
        assertEquals(403, s.send("GET", "/api/exportRecordings", null).statusCode());
        assertEquals(403, s.send("GET", "/api/exportRecordings/6f1c2a9e-1111-2222-3333-444455556666", null).statusCode());
    }

    @Test
    void answersNotFoundForAnExportThatIsNotThere() throws Exception {
        StartedService s = StartedService.get();
        assertEquals(404, s.send("GET", "/api/exports/987654321", null).statusCode());
        assertEquals(404, s.send("GET", "/api/exports/987654321/accessUrls", null).statusCode());
        assertEquals(404, s.send("POST", "/api/site-exports/987654321/retry", null).statusCode());
    }

    @Test
    void listsSiteExports() throws Exception {
        HttpResponse<String> list = StartedService.get().send("GET", "/api/site-exports", null);
        assertEquals(200, list.statusCode(), list.body());
        assertTrue(list.body().startsWith("["), list.body());
    }

    @Test
    void savesTheAutoFileExportSettings() throws Exception {
        StartedService s = StartedService.get();
        String name = "auto-" + System.nanoTime() + "-${recordingDateTime}";
        JsonObject settings = JsonParser.parseString(s.send("GET", "/api/settings/exports/auto-file", null).body()).getAsJsonObject();
        settings.addProperty("mode", "FILE_EXPORT");
        settings.addProperty("name", name);
        HttpResponse<String> saved = s.send("PUT", "/api/settings/exports/auto-file", settings.toString());
        assertEquals(200, saved.statusCode(), saved.body());
        JsonObject read = JsonParser.parseString(s.send("GET", "/api/settings/exports/auto-file", null).body()).getAsJsonObject();
        assertEquals(name, read.get("name").getAsString(), read.toString());
        // back to no automatic export, so no other test's videos are exported
        read.addProperty("mode", "NONE");
        assertEquals(200, s.send("PUT", "/api/settings/exports/auto-file", read.toString()).statusCode());
    }

    @Test
    void sharesAnExportThroughAnAccessLink() throws Exception {
        StartedService s = StartedService.get();
        // a finished export of the administrator's (made in the database: creating one needs the incidents licence)
        String signature = "EX" + System.nanoTime();
        long id;
        try (Connection db = s.database();
             PreparedStatement insert = db.prepareStatement("insert into export_job (id, version, automatic, for_dmz_export_server, content_flags, "
                     + "failed_retry_count, description, signature, state, job_creation_time_stamp, owner_id) select "
                     + "coalesce(max(j.id), 0) + 1000, 0, false, false, 0, 0, 'shared export', ?, 2, now(), "
                     + "(select id from pss_user where username = ?) from export_job j returning id")) {
            insert.setString(1, signature);
            insert.setString(2, StartedService.ADMIN);
            ResultSet rs = insert.executeQuery();
            rs.next();
            id = rs.getLong(1);
        }
        HttpResponse<String> export = s.send("GET", "/api/exports/" + id, null);
        assertEquals(200, export.statusCode(), export.body());
        assertTrue(export.body().contains(signature), export.body());

        long expiry = System.currentTimeMillis() + 3_600_000;
        HttpResponse<String> link = s.send("POST", "/api/exports/" + id + "/accessUrls", "{\"type\":\"DOWNLOAD\",\"title\":\"t\","
                + "\"expiryDate\":" + expiry + ",\"recipientEmail\":\"share@example.com\"}");
        assertEquals(200, link.statusCode(), link.body());
        String url = JsonParser.parseString(link.body()).getAsJsonObject().get("url").getAsString();
        assertTrue(url.contains("/access/"), url);
        HttpResponse<String> listed = s.send("GET", "/api/exports/" + id + "/accessUrls", null);
        assertTrue(listed.body().contains("share@example.com"), listed.body());

        // the link leads an anonymous visitor to the export's download, not to the expired-link page
        HttpResponse<String> followed = s.anonymous("GET", url.substring(url.indexOf("/access/")), null);
        assertTrue(followed.statusCode() != 302, followed.statusCode() + " " + followed.headers());
    }
}
