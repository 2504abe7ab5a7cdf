package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.math.BigInteger;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The device/agent machine API (/api/external and what hangs off it), played from the agent's side with a
 * camera_agent API key over HTTP Digest: a camera can't be had, so the test sends what an agent sends.
 */
class ExternalAgentResourceTest {

    /**
     * ExternalAgentResource: register, then a status with one connected camera makes the device; the agent
     * subscribes to its commands on its feed.
     */
    @Test
    void registeredAgentStatusMakesTheDevice() throws Exception {
        StartedService service = StartedService.get();
        assertEquals(204, service.anonymous("GET", "/api/external/healthCheck", null).statusCode());

        TestAgent agent = new TestAgent(service);
        // register, then a full status: the device is stored (registerWithCamera waits for its row)
        agent.registerWithCamera();

        // an incremental status must build on the last one accepted
        HttpResponse<String> gap = agent.send("POST", "/api/external/status",
                "{\"agentId\":\"" + agent.agentId + "\",\"sequenceNumber\":3,\"lastSequenceNumber\":2,\"deviceStatuses\":[]}");
        assertEquals(400, gap.statusCode(), gap.body());

        // the command feed: the web socket feed of the agent's session takes the agent's subscription
        String feedId = agent.openFeed();
        HttpResponse<String> subscribed = agent.send("POST", "/api/external/subscribe",
                "{\"agentId\":\"" + agent.agentId + "\",\"feedId\":\"" + feedId + "\"}");
        assertEquals(200, subscribed.statusCode(), subscribed.body());

        // without the API key the agent API refuses
        assertEquals(401, service.anonymous("POST", "/api/external/register", "{\"agentId\":\"x\"}").statusCode());
    }

    /**
     * KeysResource lists the shareable key; ExternalAgentResource proves it holds the private half by
     * decrypting a secret the agent encrypted with the listed public key.
     */
    @Test
    void serverAnswersChallengeForItsDeviceKey() throws Exception {
        TestAgent agent = new TestAgent(StartedService.get());
        HttpResponse<String> keys = agent.send("GET", "/api/external/keys", null);
        assertEquals(200, keys.statusCode(), keys.body());
        assertFalse(array(keys).isEmpty(), keys.body());
        JsonObject key = array(keys).get(0).getAsJsonObject();

        // the OpenSSH public key: "ssh-rsa" then the Base64 of (string "ssh-rsa", mpint e, mpint n)
        DataInputStream blob = new DataInputStream(new ByteArrayInputStream(
                Base64.getDecoder().decode(key.get("publicKey").getAsString().split(" ")[1])));
        blob.readFully(new byte[blob.readInt()]);
        byte[] e = new byte[blob.readInt()];
        blob.readFully(e);
        byte[] n = new byte[blob.readInt()];
        blob.readFully(n);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(n), new BigInteger(e))));
        byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

        HttpResponse<String> answer = agent.send("POST", "/api/external/serverauth", "{\"challenge\":\""
                + Base64.getEncoder().encodeToString(cipher.doFinal(secret)) + "\",\"keyFingerprint\":\"" + key.get("fingerprint").getAsString() + "\"}");
        assertEquals(200, answer.statusCode(), answer.body());
        assertEquals(Base64.getEncoder().encodeToString(secret), JsonParser.parseString(answer.body()).getAsJsonObject().get("response").getAsString());
    }

    /**
     * ExternalAgentFilePushResource: an agent opens a push upload of a (multi-file) recording for its camera and
     * uploads the element to the URL it is given (PssWebUploadServlet agent-async): the element is stored with the
     * digest of its bytes.
     */
    @Test
    void agentCreatesPushUpload() throws Exception {
        StartedService service = StartedService.get();
        TestAgent agent = new TestAgent(service);
        String did = agent.registerWithCamera();
        String element = "0001/video-" + UUID.randomUUID() + ".mp4";
        HttpResponse<String> created = agent.send("POST", "/api/external/push/create",
                "{\"agentId\":\"" + agent.agentId + "\",\"did\":\"" + did + "\",\"file\":{\"deviceFile\":\"0001.mp4\","
                        + "\"importFile\":\"0001.mp4\",\"size\":1000,\"startTimestamp\":1766000000000,\"durationInTicks\":900000,"
                        + "\"elements\":[{\"deviceFile\":\"" + element + "\",\"importFile\":\"video.mp4\",\"size\":1000}]}}");
        assertEquals(200, created.statusCode(), created.body());
        JsonObject upload = JsonParser.parseString(created.body()).getAsJsonObject();
        assertFalse(upload.get("fileId").getAsString().isEmpty(), created.body());

        String bytes = "x".repeat(1000);
        HttpResponse<String> put = agent.send("PUT", upload.getAsJsonArray("chunks").get(0).getAsJsonObject().get("uploadUrl").getAsString(), bytes);
        assertEquals(200, put.statusCode(), put.body());
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(bytes.getBytes(StandardCharsets.UTF_8));
        byte[] stored = null;
        for (int i = 0; i < 20 && stored == null; i++, Thread.sleep(500)) {
            try (Connection c = service.database(); PreparedStatement st = c.prepareStatement("select d.digest_bytes from asset_file a"
                    + " join asset_file_digest d on d.asset_file_id = a.id where a.name = ? and a.content_okay")) {
                st.setString(1, element);
                try (ResultSet rs = st.executeQuery()) {
                    stored = rs.next() ? rs.getBytes(1) : null;
                }
            }
        }
        assertArrayEquals(expected, stored, "no digest stored for the uploaded element, see " + service.log());
    }

    /**
     * An event recording (NAME.wge: per camera a DASH manifest with its segments, which ffmpeg makes here, and the
     * event's metadata), pushed by an agent for its camera, becomes one playable video (WatchguardEventAnalyser): it
     * spans its cameras (the second began a second after the first), has the first camera's picture size and
     * codecs, and its frame at any time comes back.
     */
    @Test
    void pushedEventRecordingBecomesAPlayableVideo() throws Exception {
        StartedService service = StartedService.get();
        TestAgent agent = new TestAgent(service);
        String did = agent.registerWithCamera();
        Path dash = Files.createTempDirectory("event");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=s=160x120:r=25:d=4", "-f", "lavfi",
                "-i", "sine=f=440:r=16000:d=4", "-c:v", "libx264", "-g", "25", "-bf", "0", "-c:a", "aac", "-f", "dash", "-seg_duration", "2",
                dash.resolve("cam.mpd").toString()).inheritIO().start().waitFor());
        Map<String, byte[]> elements = new LinkedHashMap<>();
        for (String cam : new String[] {"cam1", "cam2"}) {
            String start = cam.equals("cam1") ? "2025-12-17T19:33:20Z" : "2025-12-17T19:33:21Z";
            try (var files = Files.list(dash)) {
                for (Path f : files.toList()) {
                    byte[] data = Files.readAllBytes(f);
                    if (f.getFileName().toString().endsWith(".mpd")) {
                        data = new String(data, StandardCharsets.UTF_8).replace("type=\"static\"", "type=\"static\" availabilityStartTime=\"" + start + "\"")
                                .getBytes(StandardCharsets.UTF_8);
                    }
                    elements.put(cam + "/" + f.getFileName(), data);
                }
            }
        }
        elements.put("event.json", "{\"version\":1,\"operators\":[{\"name\":\"officer\"}]}".getBytes(StandardCharsets.UTF_8));
        String event = "event-" + UUID.randomUUID() + ".wge";
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, byte[]> e : elements.entrySet()) {
            list.append(list.length() == 0 ? "" : ",").append("{\"deviceFile\":\"").append(e.getKey()).append("\",\"importFile\":\"")
                    .append(e.getKey()).append("\",\"size\":").append(e.getValue().length).append('}');
        }
        HttpResponse<String> created = agent.send("POST", "/api/external/push/create", "{\"agentId\":\"" + agent.agentId + "\",\"did\":\""
                + did + "\",\"file\":{\"deviceFile\":\"" + event + "\",\"importFile\":\"" + event + "\",\"size\":"
                + elements.values().stream().mapToInt(b -> b.length).sum() + ",\"startTimestamp\":1766000000000,\"elements\":[" + list + "]}}");
        assertEquals(200, created.statusCode(), created.body());
        JsonObject upload = JsonParser.parseString(created.body()).getAsJsonObject();
        for (var chunk : upload.getAsJsonArray("chunks")) {
            JsonObject c = chunk.getAsJsonObject();
            HttpResponse<String> put = agent.sendBytes("PUT", c.get("uploadUrl").getAsString(), elements.get(c.get("deviceFile").getAsString()));
            assertEquals(200, put.statusCode(), put.body());
        }
        String fileId = upload.get("fileId").getAsString();
        String complete = "{\"agentId\":\"" + agent.agentId + "\",\"did\":\"" + did + "\",\"fileId\":\"" + fileId + "\"}";
        long id = 0;
        String row = null;
        for (int i = 0; i < 40 && row == null; i++, Thread.sleep(500)) {
            agent.send("POST", "/api/external/push/complete", complete);
            try (Connection c = service.database(); PreparedStatement st = c.prepareStatement("select id, duration / 90, frame_width, frame_height,"
                    + " video_codec, audio_codec, asset_info from video_file where original_name = ? and content_okay")) {
                st.setString(1, event);
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        id = rs.getLong(1);
                        row = rs.getLong(2) + " " + rs.getInt(3) + "x" + rs.getInt(4) + " " + rs.getInt(5) + " " + rs.getInt(6) + " " + rs.getString(7);
                    }
                }
            }
        }
        assertTrue(row != null && row.startsWith("5000 160x120 2 1 ") && row.contains("\"manifest\":\"cam2/cam.mpd\"")
                && row.contains("\"startOffset\":1000"), row + " see " + service.log());
        String mediaUri = JsonParser.parseString(service.send("POST", "/api/videos/" + id + "/play", "{\"mgroupid\":\"event\"}").body())
                .getAsJsonObject().get("mediaUri").getAsString();
        HttpResponse<byte[]> image = service.sendForBytes("GET", mediaUri + "/freeze-frame?start=3.3", null);
        assertEquals(200, image.statusCode(), new String(image.body()));
        assertEquals(160, ImageIO.read(new ByteArrayInputStream(image.body())).getWidth());
    }

    /**
     * The agent polls its command feed as the agent client does (DevAgentImpl: GET /api-feeds/{feedId}/events/{n} on
     * the device port): once its pushed file is stored, the command that tells it so arrives in a feed event.
     */
    @Test
    void agentPollsItsCommandFeed() throws Exception {
        TestAgent agent = new TestAgent(StartedService.get());
        // the agent client logs in first (its session then holds the feed), then registers and makes its feed
        assertEquals(200, agent.send("POST", "/api/account/auth", null).statusCode());
        String did = agent.registerWithCamera("upload_file_push");
        String feedId = JsonParser.parseString(agent.send("POST", "/api/feeds", null).body()).getAsJsonObject()
                .get("feedId").getAsString();
        assertEquals(200, agent.send("POST", "/api/external/subscribe",
                "{\"agentId\":\"" + agent.agentId + "\",\"feedId\":\"" + feedId + "\"}").statusCode());
        String file = "log-" + UUID.randomUUID() + ".txt";
        HttpResponse<String> created = agent.send("POST", "/api/external/push/create", "{\"agentId\":\"" + agent.agentId
                + "\",\"did\":\"" + did + "\",\"file\":{\"deviceFile\":\"" + file + "\",\"size\":5}}");
        assertEquals(200, created.statusCode(), created.body());
        String uploadUrl = JsonParser.parseString(created.body()).getAsJsonObject().getAsJsonArray("chunks").get(0)
                .getAsJsonObject().get("uploadUrl").getAsString();
        assertEquals(200, agent.send("PUT", uploadUrl, "hello").statusCode());
        HttpResponse<String> complete = agent.send("POST", "/api/external/push/complete", "{\"agentId\":\"" + agent.agentId
                + "\",\"did\":\"" + did + "\",\"fileId\":\"" + file + "\"}");
        assertEquals(200, complete.statusCode(), complete.body());

        // FILE_UPLOAD_COMPLETE for the file comes in one of the next event sets, each asked for by the last one's nextId
        String command = "\"eventId\":\"" + file + "\"";
        StringBuilder events = new StringBuilder();
        for (int next = 1, polls = 0; polls < 3 && !events.toString().contains(command); polls++) {
            HttpResponse<String> poll = agent.send("GET", "/api-feeds/" + feedId + "/events/" + next, null);
            assertEquals(200, poll.statusCode(), poll.body());
            next = JsonParser.parseString(poll.body()).getAsJsonObject().get("nextId").getAsInt();
            events.append(poll.body());
        }
        assertTrue(events.toString().contains(command), events.toString());
    }

    /**
     * A GPS log (NMEA) of an agent's camera, handed in as device metadata (PssWebUploadServlet), is stored as the
     * device's location fixes, position and all (GpsLogProcessor, GeoFixEntryDao.mergeIncomingEntries).
     */
    @Test
    void deviceGpsLogStoresFixes() throws Exception {
        StartedService service = StartedService.get();
        String did = new TestAgent(service).registerWithCamera();
        StringBuilder log = new StringBuilder();
        for (String rmc : new String[] {"GPRMC,101500,A,5130.0000,N,00007.5000,W,0.0,0.0,151225,,", "GPRMC,101510,A,5130.0000,N,00007.5000,W,0.0,0.0,151225,,"}) {
            log.append('$').append(rmc).append('*').append(String.format("%02X", rmc.chars().reduce(0, (a, b) -> a ^ b))).append('\n');
        }
        HttpResponse<String> put = service.send(service.request("PUT", "/api-upload/device-metadata/"
                + did.substring(did.length() - 8).replace(":", "") + "/track.gps", null).PUT(HttpRequest.BodyPublishers.ofString(log.toString())));
        assertEquals(200, put.statusCode(), put.body());
        try (Connection c = service.database(); PreparedStatement st = c.prepareStatement("select count(*), min(e.lat), min(e.lng)"
                + " from geo_location_entry e join device d on d.id = e.device_id where d.long_id = ? and not e.deleted")) {
            st.setString(1, did);
            try (ResultSet rs = st.executeQuery()) {
                rs.next();
                assertEquals("2 51.5 -0.125", rs.getInt(1) + " " + rs.getDouble(2) + " " + rs.getDouble(3), "see " + service.log());
            }
        }
    }

    /**
     * A camera's event log, handed in as device metadata, becomes the device's audit entries, a line each (the
     * operator line only sets who acts; AuditProcessor, DeviceLogFile).
     */
    @Test
    void deviceEventLogBecomesAuditEntries() throws Exception {
        StartedService service = StartedService.get();
        String did = new TestAgent(service).registerWithCamera();
        String log = "1766000000 17/12/2025 19:33:20 PSS-0001.mp4 Recording started 00000000 00000000 00000000 00000000 0 MANUAL\n"
                + "1766000005 17/12/2025 19:33:25 CURRENT OPERATOR {\"name\":\"officer\"}\n"
                + "1766000010 17/12/2025 19:33:30 PSS-0001.mp4 BOOKMARK\n"
                + "1766000060 17/12/2025 19:34:20 PSS-0001.mp4 Recording stopped STOP BUTTON PRESSED\n";
        HttpResponse<String> put = service.send(service.request("PUT", "/api-upload/device-metadata/"
                + did.substring(did.length() - 8).replace(":", "") + "/pss-event-log-0001.txt", null).PUT(HttpRequest.BodyPublishers.ofString(log)));
        assertEquals(200, put.statusCode(), put.body());
        try (Connection c = service.database(); PreparedStatement st = c.prepareStatement("select a.text, a.timestamp"
                + " from audit_log a join device d on d.id = a.affected_device_id where d.long_id = ? order by a.timestamp")) {
            st.setString(1, did);
            StringBuilder entries = new StringBuilder();
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    entries.append(rs.getTimestamp(2).getTime() / 1000).append(' ').append(rs.getString(1)).append('\n');
                }
            }
            assertTrue(entries.toString().contains("1766000000 Recording started 00000000 00000000 00000000 00000000 0 MANUAL\n"
                    + "1766000010 BOOKMARK\n1766000060 Recording stopped STOP BUTTON PRESSED\n"), entries + " see " + service.log());
        }
    }

    /**
     * CompanionAppAgentResource answers an unknown provisioning id; ExternalBasAgentResource is not offered
     * without the BAS licence.
     */
    @Test
    void companionAndBasAgentAnswers() throws Exception {
        TestAgent agent = new TestAgent(StartedService.get());
        assertEquals(404, agent.send("POST", "/api/external/companion/provision/no-such-id", "{}").statusCode());
        assertEquals(404, agent.send("GET", "/api/bas/hashes", null).statusCode());
    }

    static JsonArray array(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonArray();
    }
}
