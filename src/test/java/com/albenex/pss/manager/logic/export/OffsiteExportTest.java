package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.stubs.AurorStandIn;
import com.albenex.pss.stubs.BoxStandIn;
import com.albenex.pss.stubs.CCVaultProvisioningStandIn;
import com.albenex.pss.stubs.EvidenceComStandIn;
import com.albenex.pss.stubs.EvidenceServiceStandIn;
import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Exports through offsite export profiles reach the service the profile names, played by a stand-in on this
 * machine; an export through a local profile writes into its file space. Creating an export of an incident needs the
 * incidents licence, which the test service has not: the API refuses it (403). So the profile (a copy of the built-in
 * evidence export profile, sending its original footage to the service), an incident with a clip of a video imported
 * as the web client does, and a failed export job of both are made in the database, and the job is retried: the
 * server's own export scheduler runs it through its export thread and task factory. The vault and evidence service exports are of the video alone, with the built-in profiles
 * of their types and the vault's version 2 settings saved through the settings API.
 */
class OffsiteExportTest {

    private static long video;
    private static byte[] mp4;

    @Test
    void evidenceComExportUploadsTheFootageAsEvidence() throws Exception {
        try (EvidenceComStandIn service = new EvidenceComStandIn("agency-1", "client-1", StartedService.ADMIN)) {
            String config = "{\"host\":\"" + service.url() + "\",\"agencyId\":\"agency-1\",\"clientId\":\"%s\"}";
            JsonObject done = exportIncident(OffsiteServiceType.EVIDENCE_COM, config.formatted("client-1"));
            assertEquals("SUCCEEDED", done.get("state").getAsString(), done.toString());
            assertTrue(service.completedFiles().values().stream().anyMatch(f -> Arrays.equals(f, mp4)), service.completedFiles().keySet().toString());

            JsonObject refused = exportIncident(OffsiteServiceType.EVIDENCE_COM, config.formatted("client-2"));
            assertFailedWith("Unknown client client-2", refused);
        }
    }

    @Test
    void aurorExportUploadsTheFootageToADraftEvent() throws Exception {
        try (AurorStandIn service = new AurorStandIn("auror-client", "subscription-1")) {
            String config = "{\"apiHost\":\"" + service.url() + "\",\"tokenHost\":\"" + service.url()
                    + "\",\"clientId\":\"%s\",\"audience\":\"api\",\"subscriptionKey\":\"subscription-1\"}";
            JsonObject done = exportIncident(OffsiteServiceType.AUROR, config.formatted("auror-client"));
            assertEquals("SUCCEEDED", done.get("state").getAsString(), done.toString());
            assertTrue(service.uploadedFiles().values().stream().anyMatch(f -> Arrays.equals(f, mp4)), service.uploadedFiles().keySet().toString());

            JsonObject refused = exportIncident(OffsiteServiceType.AUROR, config.formatted("other-client"));
            assertFailedWith("Client other-client is not authorised", refused);
        }
    }

    @Test
    void boxExportUploadsTheFootageIntoTheFolder() throws Exception {
        StartedService s = StartedService.get();
        try (BoxStandIn box = new BoxStandIn(s.home, "box-client", "box-secret", "enterprise-1", "100")) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            String key = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n";
            JsonObject app = JsonParser.parseString("{\"boxAppSettings\":{\"clientID\":\"box-client\",\"appAuth\":{\"publicKeyID\":\"key-1\","
                    + "\"passphrase\":\"\"}},\"enterpriseID\":\"enterprise-1\"}").getAsJsonObject();
            app.getAsJsonObject("boxAppSettings").getAsJsonObject("appAuth").addProperty("privateKey", key);
            JsonObject config = JsonParser.parseString("{\"boxFolderId\":\"100\",\"boxProxyHost\":\"127.0.0.1\"}").getAsJsonObject();
            config.addProperty("boxProxyPort", box.proxyPort());

            app.getAsJsonObject("boxAppSettings").addProperty("clientSecret", "box-secret");
            config.addProperty("boxConfigJson", app.toString());
            JsonObject done = exportIncident(OffsiteServiceType.BOX, config.toString());
            assertEquals("SUCCEEDED", done.get("state").getAsString(), done.toString());
            assertTrue(box.files().values().stream().anyMatch(f -> Arrays.equals(f, mp4)), box.files().keySet().toString());

            app.getAsJsonObject("boxAppSettings").addProperty("clientSecret", "wrong-secret");
            config.addProperty("boxConfigJson", app.toString());
            assertFailedWith("The client credentials are invalid", exportIncident(OffsiteServiceType.BOX, config.toString()));
        }
    }

    @Test
    void vaultServerModeExportUploadsTheVideo() throws Exception {
        try (CCVaultProvisioningStandIn vault = new CCVaultProvisioningStandIn()) {
            vault.addClient("server-client", "server-secret");
            vaultSettings(true, vault.url(), vault.url() + "/vault/");
            try {
                JsonObject done = exportVideo(ExportProfileType.CC_VAULT_FILE);
                assertEquals("SUCCEEDED", done.get("state").getAsString(), done.toString());
                assertArrayEquals(mp4, vault.completedUpload(videoName()));

                vault.refuseUploads("The vault is read-only");
                assertFailedWith("The vault is read-only", exportVideo(ExportProfileType.CC_VAULT_FILE));
            } finally {
                vaultSettings(false, vault.url(), vault.url() + "/vault/");
            }
        }
    }

    @Test
    void recordingExportUploadsTheVideoToTheEvidenceService() throws Exception {
        StartedService s = StartedService.get();
        // recording exports to the evidence service need its licence
        assertEquals(403, s.send("GET", "/api/exportRecordings", null).statusCode());
        try (EvidenceServiceStandIn service = new EvidenceServiceStandIn("server-client", "server-secret")) {
            vaultSettings(true, service.url(), service.url() + "/evidence/");
            try {
                JsonObject done = exportVideo(ExportProfileType.CC_EVIDENCE_FILE);
                assertEquals("SUCCEEDED", done.get("state").getAsString(), done.toString());
                assertArrayEquals(mp4, service.completedFiles().get(videoName()));

                service.refuseUploads("Recording already held");
                assertFailedWith("Recording already held", exportVideo(ExportProfileType.CC_EVIDENCE_FILE));
            } finally {
                vaultSettings(false, service.url(), service.url() + "/evidence/");
            }
        }
    }

    @Test
    void localExportWritesTheFootageIntoItsFileSpace() throws Exception {
        StartedService s = StartedService.get();
        JsonObject done = exportIncident(null, null);
        assertEquals("SUCCEEDED", done.get("state").getAsString(), done.toString());
        long job = done.get("id").getAsLong();
        // the export's download zips the files of its file space directory
        HttpResponse<byte[]> zip = s.sendForBytes("GET", "/api/exports/" + job + "/download", null);
        assertEquals(200, zip.statusCode(), "see " + s.log());
        Path file = Files.write(Files.createTempFile("export", ".zip"), zip.body());
        try (ZipFile in = new ZipFile(file.toFile())) {
            ZipEntry footage = in.stream().filter(e -> e.getName().endsWith(".mp4")).findFirst().orElseThrow();
            assertArrayEquals(mp4, in.getInputStream(footage).readAllBytes());
        } finally {
            Files.delete(file);
        }
        try (Connection db = s.database(); PreparedStatement st = db.prepareStatement("select file_space_id, size from export_job where id = ?")) {
            st.setLong(1, job);
            ResultSet rs = st.executeQuery();
            rs.next();
            assertTrue(rs.getLong(1) > 0 && rs.getLong(2) >= mp4.length, "file space " + rs.getLong(1) + ", size " + rs.getLong(2));
        }
    }

    @Test
    void exportsToServicesWithoutAClientFail() throws Exception {
        assertFailedWith("Uploading to the Justizbox is not available on this server", exportIncident(OffsiteServiceType.JUSTIZBOX, "{}"));
        assertFailedWith("Uploading through Cryptshare is not available on this server",
                exportIncident(OffsiteServiceType.CRYPTSHARE, "{\"recipients\":\"court@example.com\"}"));
    }

    private static void assertFailedWith(String message, JsonObject export) {
        assertEquals("FAILED", export.get("state").getAsString(), export.toString());
        assertTrue(export.get("errorMessage").getAsString().contains(message), export.toString());
    }

    /** Saves the version 2 vault settings (as the settings page does) with the stand-in's addresses and client. */
    private static void vaultSettings(boolean enabled, String authEndpoint, String vaultHost) throws Exception {
        StartedService s = StartedService.get();
        JsonObject page = JsonParser.parseString(s.send("GET", "/api/settings/ccvault-config", null).body()).getAsJsonObject();
        JsonObject config = new JsonObject();
        config.addProperty("enabled", enabled);
        config.addProperty("agencyId", "agency-1");
        config.addProperty("authEndpoint", authEndpoint);
        config.addProperty("vaultHost", vaultHost);
        config.addProperty("clientId", "server-client");
        config.addProperty("clientSecret", "server-secret");
        page.add("config", config);
        HttpResponse<String> saved = s.send("PUT", "/api/settings/ccvault-config", page.toString());
        assertEquals(200, saved.statusCode(), saved.body());
    }

    /**
     * Makes a profile sending to the service with the configuration (a copy of the built-in evidence export profile;
     * with no service a local profile, writing to the export's file space),
     * an incident with a clip of the test video and a failed export job of its original footage; the API refuses to
     * create that export without the licence. Answers the job run as {@link #run} does.
     */
    static JsonObject exportIncident(OffsiteServiceType service, String config) throws Exception {
        StartedService s = StartedService.get();
        long videoId = video();
        String signature = "EX" + System.nanoTime();
        long job;
        try (Connection db = s.database()) {
            update(db, "create temp table offsite_profile as select * from export_profile where type = ? limit 1",
                    ExportProfileType.EVIDENCE_EXPORT.ordinal());
            update(db, "update offsite_profile set id = (select max(id) + 1000 from export_profile), name = ?, offsite_service_type = ?, "
                    + "offsite_service_config = ?, visible = true", signature, service == null ? null : service.ordinal(), config);
            long profile = insert(db, "insert into export_profile select * from offsite_profile returning id");
            update(db, "drop table offsite_profile");
            long incident = insert(db, "insert into incident (id, version, restricted, signature, creation_time_stamp, edit_time_stamp, owner_id) "
                    + "select coalesce(max(id), 0) + 1000, 0, false, ?, now(), now(), (select id from pss_user where username = ?) from incident "
                    + "returning id", "IN" + signature, StartedService.ADMIN);
            long clip = insert(db, "insert into incident_video_clip (id, version, audio_stream_index, video_stream_index, start_time_stamp, "
                    + "end_time_stamp, creation_time_stamp, device_id, video_file_id, incident_id, idx) select (select coalesce(max(id), 0) + 1000 "
                    + "from incident_video_clip), 0, 0, 0, v.start_time_stamp, v.end_time_stamp, now(), v.device_id, v.id, ?, 0 from video_file v "
                    + "where v.id = ? returning id", incident, videoId);
            update(db, "insert into incident_video_clip_file (incident_video_clip_id, video_file_id, idx) values (?, ?, 0)", clip, videoId);
            assertEquals(403, s.send("POST", "/api/exports/create/" + incident, "{\"exportProfile\":{\"id\":" + profile + "}}").statusCode());
            job = insert(db, "insert into export_job (id, version, automatic, for_dmz_export_server, content_flags, failed_retry_count, "
                    + "created_by, description, signature, state, priority, job_creation_time_stamp, owner_id, incident_id, export_profile_id) "
                    + "select coalesce(max(j.id), 0) + 1000, 0, false, false, 4, 0, ?, 'offsite export', ?, 3, 1, now(), "
                    + "(select id from pss_user where username = ?), ?, ? from export_job j returning id",
                    StartedService.ADMIN, signature, StartedService.ADMIN, incident, profile);
        }
        return run(job);
    }

    /** Makes a failed export job of the test video with the built-in profile of the type; answers it run as {@link #run} does. */
    static JsonObject exportVideo(ExportProfileType type) throws Exception {
        StartedService s = StartedService.get();
        long videoId = video();
        long job;
        try (Connection db = s.database()) {
            job = insert(db, "insert into export_job (id, version, automatic, for_dmz_export_server, content_flags, failed_retry_count, "
                    + "created_by, description, signature, state, priority, job_creation_time_stamp, owner_id, video_file_id, export_profile_id) "
                    + "select coalesce(max(j.id), 0) + 1000, 0, false, false, 0, 0, ?, 'offsite export', ?, 3, 1, now(), "
                    + "(select id from pss_user where username = ?), ?, (select id from export_profile where type = ? limit 1) from export_job j "
                    + "returning id", StartedService.ADMIN, "EX" + System.nanoTime(), StartedService.ADMIN, videoId, type.ordinal());
        }
        return run(job);
    }

    /** Retries the failed job (the server's export scheduler runs it) and answers the export as the API shows it once it has ended. */
    private static JsonObject run(long job) throws Exception {
        StartedService s = StartedService.get();
        HttpResponse<String> retried = s.send("POST", "/api/exports/" + job + "/retry", null);
        assertTrue(retried.statusCode() / 100 == 2, retried.statusCode() + " " + retried.body() + " see " + s.log());
        for (int i = 0; i < 240; i++) {
            JsonObject export = JsonParser.parseString(s.send("GET", "/api/exports/" + job, null).body()).getAsJsonObject();
            String state = export.get("state").getAsString();
            if (state.equals("SUCCEEDED") || state.equals("FAILED")) {
                return export;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("export " + job + " did not end, see " + s.log());
    }

    private static String videoName() throws Exception {
        try (Connection db = StartedService.get().database(); PreparedStatement st = db.prepareStatement("select name from video_file where id = ?")) {
            st.setLong(1, video());
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getString(1);
        }
    }

    private static synchronized long video() throws Exception {
        if (video == 0) {
            StartedService s = StartedService.get();
            mp4 = OffsiteExportTest.class.getResourceAsStream("/com/albenex/pss/manager/webserver/api/tiny.mp4").readAllBytes();
            HttpResponse<String> created = s.send("POST", "/api/videos/import", "{\"deviceName\":\"offsite-camera\","
                    + "\"createDeviceIfMissing\":true,\"fileName\":\"PSS-offsite-" + System.nanoTime() + ".mp4\"}");
            assertEquals(200, created.statusCode(), created.body());
            long id = JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsLong();
            HttpResponse<String> upload = s.send(s.request("PUT", "/api-upload/video/" + id, null)
                    .PUT(HttpRequest.BodyPublishers.ofByteArray(mp4)));
            assertEquals(200, upload.statusCode(), upload.body());
            video = id;
        }
        return video;
    }

    private static long insert(Connection db, String sql, Object... values) throws SQLException {
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
    }

    private static void update(Connection db, String sql, Object... values) throws SQLException {
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
        }
    }
}
