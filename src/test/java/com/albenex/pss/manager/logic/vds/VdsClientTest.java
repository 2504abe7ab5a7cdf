package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.testsupport.StartedService;
import com.albenex.pss.testsupport.StartedSite;
import com.albenex.pss.manager.model.DeviceConnectedState;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.webserver.api.AccountResourceTest;
import com.albenex.pss.manager.webserver.api.ReportsResourceTest;
import com.albenex.pss.manager.webserver.api.TestAgent;
import com.albenex.pss.platform.ManagePlatform;
import com.albenex.pss.toolsupport.ToolProcess;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A site (StartedSite: its own server, database and ports) connected to the started service as its central manager:
 * what one side sends is handled by the other, and each exchange is checked on the other side.
 */
class VdsClientTest {

    private static boolean eventually(Callable<Boolean> check) throws Exception {
        Instant end = Instant.now().plus(Duration.ofSeconds(90));
        while (Instant.now().isBefore(end)) {
            if (check.call()) {
                return true;
            }
            Thread.sleep(1000);
        }
        return check.call();
    }

    private static JsonObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** Turns on the central's replication of the named kinds (configuration-replication settings). */
    static void replicate(String... kinds) throws Exception {
        StartedService central = StartedService.get();
        JsonObject settings = json(central.send("GET", "/api/settings/configuration-replication", null));
        for (String kind : kinds) {
            settings.addProperty(kind, true);
        }
        json(central.send("PUT", "/api/settings/configuration-replication", settings.toString()));
    }

    /** The central makes its VMA CA; the site is sent a key specification and has its CSR for its signing certificate signed. */
    @Test
    void siteSigningCertificateIsSignedByTheCentral() throws Exception {
        StartedSite site = StartedSite.get();
        StartedService central = StartedService.get();
        String caName = "Central VMA CA " + System.nanoTime();
        String thumbprint = json(central.send("POST", "/api/settings/certificates/vma/", "{\"subject\":{\"commonName\":\"" + caName
                + "\",\"org\":\"Test Org\"},\"expiryDate\":\"" + Instant.now().plus(Duration.ofDays(400)) + "\"}"))
                .get("thumbprint").getAsString();

        // the site keeps its signing certificate with the chain the central signed it with
        assertTrue(eventually(() -> Long.valueOf(1).equals(site.query("select count(*) from certificate c"
                + " join certificate_type_mapping m on m.certificate_id = c.id join certificate i on i.id = c.issuer_id"
                + " where m.certificate_type = ? and i.thumbprint = ?", (short) StoredCertificateType.VMA_SIGNING.ordinal(), thumbprint))),
                site.logLines("signing cert"));
    }

    /** A user replicated from the central changes their password at the site: the central user has the new password. */
    @Test
    void passwordChangedAtTheSiteIsChangedAtTheCentral() throws Exception {
        StartedSite site = StartedSite.get();
        StartedService central = StartedService.get();
        replicate("replicateRoles", "replicateUsers");
        String name = "roaming-" + System.nanoTime();
        AccountResourceTest.createAdministrator(name, "First-Pass-2026!");
        assertTrue(eventually(() -> new StartedSite.Session().login(name, "First-Pass-2026!")),
                site.anonymous("POST", "/api/account/login", "{\"userName\":\"" + name + "\",\"password\":\"First-Pass-2026!\"}").body());

        StartedSite.Session user = site.session(name, "First-Pass-2026!");
        HttpResponse<String> changed = user.send("POST", "/api/account/password",
                "{\"currentPassword\":\"First-Pass-2026!\",\"newPassword\":\"Second-Pass-2026!\"}");
        assertEquals(204, changed.statusCode(), changed.body());
        assertTrue(new StartedSite.Session(StartedService.BASE).login(name, "Second-Pass-2026!"));
        assertTrue(!new StartedSite.Session(StartedService.BASE).login(name, "First-Pass-2026!"));
    }

    /** A user of the central, replicated to the site, is edited at the central: the site has the edit. */
    @Test
    void userEditedAtTheCentralReachesTheSite() throws Exception {
        StartedSite site = StartedSite.get();
        StartedService central = StartedService.get();
        replicate("replicateRoles", "replicateUsers");
        String name = "edited-" + System.nanoTime();
        long id = AccountResourceTest.createAdministrator(name, "First-Pass-2026!");
        assertTrue(eventually(() -> site.query("select id from pss_user where username = ?", name) != null), "the user at the site");
        json(central.send("PUT", "/api/users/" + id, "{\"displayName\":\"Edited " + name + "\"}"));
        assertTrue(eventually(() -> ("Edited " + name).equals(site.query("select display_name from pss_user where username = ?", name))),
                site.logLines("replicated up to"));
    }

    /** The central replicates its keys from now on: the site hears what the central replicates (its replication configuration). */
    @Test
    void replicationConfigurationReachesTheSite() throws Exception {
        StartedSite site = StartedSite.get();
        replicate("replicateKeys");
        assertTrue(eventually(() -> site.send("GET", "/api/support/cvm-replication-configuration", null).body()
                .contains("\"replicateKeys\":true")), "the site's replication configuration");
    }

    /** The central replicates its user defined fields: the site keeps the playback reason policy's hash as that section's own. */
    @Test
    void playbackReasonPolicyHashIsKeptAtTheSite() throws Exception {
        StartedSite site = StartedSite.get();
        replicate("replicateUserDefinedFields");
        assertTrue(eventually(() -> !"".equals(site.query("select coalesce(playback_reason_policy_hash, '') from configuration"))),
                "the site's playback reason policy hash");
    }

    /**
     * A video recorded at the site reaches the central with the site's metadata; the central asks for its footage, which
     * the site uploads: the central then plays the same bytes.
     */
    @Test
    void footageTheCentralAsksForIsUploaded() throws Exception {
        StartedSite site = StartedSite.get();
        StartedService central = StartedService.get();
        byte[] mp4 = VdsClientTest.class.getResourceAsStream("/com/albenex/pss/manager/webserver/api/tiny.mp4").readAllBytes();
        String name = "PSS-site-" + System.nanoTime() + ".mp4";
        HttpResponse<String> created = site.send("POST", "/api/videos/import", "{\"deviceName\":\"site-camera\","
                + "\"createDeviceIfMissing\":true,\"fileName\":\"" + name + "\"}");
        long siteVideo = json(created).get("id").getAsLong();
        assertEquals(200, site.send(site.request("PUT", "/api-upload/video/" + siteVideo, null)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(mp4))).statusCode());

        String urn = json(site.send("GET", "/api/videos/" + siteVideo, null)).get("urn").getAsString();

        // the site's metadata upload tells the central of the video
        long[] video = {0};
        assertTrue(eventually(() -> {
            JsonArray found = JsonParser.parseString(central.send("GET", "/api/videos?urn=" + urn, null).body()).getAsJsonArray();
            found.forEach(v -> video[0] = v.getAsJsonObject().get("id").getAsLong());
            return video[0] != 0;
        }), "the site's video at the central");
        assertEquals(204, central.send("POST", "/api/videos/" + video[0] + "/fetch", null).statusCode());
        assertTrue(eventually(() -> {
            HttpResponse<byte[]> file = central.sendForBytes("GET", "/api/videos/" + video[0] + "/file", null);
            return file.statusCode() == 200 && Arrays.equals(mp4, file.body());
        }), central.send("GET", "/api/site-exports?includeCompleted=true&includeFailed=true", null).body());
    }

    /** A video of the site is listed as a video in the central's videos report: the central keeps the media the site's metadata tells. */
    @Test
    void siteVideoIsListedAsAVideoInTheCentralsVideosReport() throws Exception {
        StartedSite site = StartedSite.get();
        StartedService central = StartedService.get();
        long siteVideo = json(site.send("POST", "/api/videos/import", "{\"deviceName\":\"site-camera\",\"createDeviceIfMissing\":true,"
                + "\"fileName\":\"PSS-site-" + System.nanoTime() + ".mp4\"}")).get("id").getAsLong();
        assertEquals(200, site.send(site.request("PUT", "/api-upload/video/" + siteVideo, null).PUT(HttpRequest.BodyPublishers.ofByteArray(
                VdsClientTest.class.getResourceAsStream("/com/albenex/pss/manager/webserver/api/tiny.mp4").readAllBytes()))).statusCode());
        String urn = json(site.send("GET", "/api/videos/" + siteVideo, null)).get("urn").getAsString();
        assertTrue(eventually(() -> central.send("GET", "/api/videos?urn=" + urn, null).body().contains("\"mediaType\":\"VIDEO\"")),
                central.send("GET", "/api/videos?urn=" + urn, null).body());
        String csv = central.send("GET", "/api/reports/" + ReportsResourceTest.readyReport(central, "VIDEOS") + "/csv", null).body();
        assertTrue(csv.lines().anyMatch(line -> line.contains(urn) && line.contains("\"Video\"")), csv);
    }

    /**
     * The site's metadata is asked for again only when it changed: once its uploads are done, a few sync periods bring no
     * further one (the upload job's own records are no change), and a new video at the site brings one.
     */
    @Test
    void unchangedMetadataIsNotUploadedAgain() throws Exception {
        StartedSite site = StartedSite.get();
        StartedService central = StartedService.get();
        // the site's metadata exports at the central, and how many of them are under way
        Callable<long[]> exports = () -> {
            long[] n = new long[2];
            JsonParser.parseString(central.send("GET", "/api/site-exports?siteId=" + site.accountId
                    + "&includeCompleted=true&includeFailed=true", null).body()).getAsJsonArray().forEach(e -> {
                JsonObject export = e.getAsJsonObject();
                if (!export.has("videoFileId") || export.get("videoFileId").isJsonNull()) {
                    n[0]++;
                    n[1] += export.get("state").getAsString().matches("COMPLETE|FAILED|CANCELLED") ? 0 : 1;
                }
            });
            return n;
        };
        // the changes made so far (the site's start, earlier tests) are told at the next sync, and uploaded
        Thread.sleep(15_000);
        assertTrue(eventually(() -> exports.call()[0] > 0 && exports.call()[1] == 0), "the site's metadata uploads");
        long done = exports.call()[0];
        Thread.sleep(35_000);
        assertEquals(done, exports.call()[0], "metadata exports of an unchanged site");

        json(site.send("POST", "/api/videos/import", "{\"deviceName\":\"site-camera\",\"createDeviceIfMissing\":true,"
                + "\"fileName\":\"PSS-site-" + System.nanoTime() + ".mp4\"}"));
        assertTrue(eventually(() -> exports.call()[0] > done), "a metadata export after a new video");
    }

    /**
     * A firmware upgrade request naming only an image of the central (ManagePlatform --img-id, submitted at the site):
     * the site fetches the image from the central and stages it for the platform.
     */
    @Test
    void firmwareImageNamedByAnUpgradeRequestComesFromTheCentral(@TempDir Path dir) throws Exception {
        StartedSite site = StartedSite.get();
        StartedService central = StartedService.get();
        replicate("replicateDeviceImages");
        String imageId = UUID.randomUUID().toString();
        byte[] image = ("{\"type\":\"edge_controller\",\"id\":\"" + imageId + "\",\"version\":\"9.9." + System.nanoTime() % 1000
                + "\",\"images\":[]}\n").getBytes(StandardCharsets.UTF_8);
        long attachment = json(central.send("POST", "/api/settings/device-images/create-attachment",
                "{\"fileName\":\"ec.img\",\"size\":" + image.length + "}")).get("id").getAsLong();
        HttpResponse<String> uploaded = central.send(central.request("PUT", "/api-upload/device-image-attachment/" + attachment, null)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(image)));
        assertEquals(200, uploaded.statusCode(), uploaded.body());
        json(central.send("POST", "/api/settings/device-images", "{\"fileId\":" + attachment + ",\"name\":\"EC test\"}"));
        assertTrue(eventually(() -> site.send("GET", "/api/settings/device-images/edge-controllers", null).body().contains(imageId)),
                "the central's image at the site");

        // the site's platform trusts a key of its administrator, who signs the request with it
        Path keys = Files.createDirectories(site.home.resolve("pss_manager/platform/keys"));
        ToolProcess.run(dir, 60, ManagePlatform.class.getName(), "--create-key", "signer", "--caps", "firmware");
        String installed = ToolProcess.run(dir, 60, ManagePlatform.class.getName(), "--create-public-key", "--key", "signer.plk",
                "--output-dir", keys.toString());
        assertTrue(Files.exists(keys.resolve("signer-pub.plk")), installed);
        String created = ToolProcess.run(dir, 60, ManagePlatform.class.getName(), "--create-request", "upgrade", "--firmware-upgrade",
                "--img-id", imageId, "--keys", "signer.plk", "--expiry", "1", "--output-dir", ".");
        Matcher request = Pattern.compile("New request written to: (\\S+\\.plcr)").matcher(created);
        assertTrue(request.find(), created);
        HttpResponse<String> submitted = site.send("POST", "/api/platform/submitChangeRequest", Files.readString(dir.resolve(request.group(1))));
        assertEquals(204, submitted.statusCode(), submitted.body());

        Path staged = site.home.resolve("pss_manager/platform/upgrade/" + imageId + ".img");
        assertTrue(eventually(() -> Files.exists(staged) && Arrays.equals(image, Files.readAllBytes(staged))),
                site.logLines("latform change"));
    }

    /**
     * A camera connected to an agent at the site and a dock controller of the site: the central records them (estate
     * replication), the camera connected there.
     */
    @Test
    void siteDeviceStateIsRecordedAtTheCentral() throws Exception {
        StartedSite site = StartedSite.get();
        StartedService central = StartedService.get();
        String did = TestAgent.atSite(site).registerWithCamera();
        String dock = String.format("%06x", System.nanoTime() & 0xffffff);
        assertEquals(204, site.send("POST", "/api/support/createFakeDockControllers", "{\"startDid\":\"" + dock + "\",\"count\":1}").statusCode());
        assertTrue(eventually(() -> Integer.valueOf(DeviceConnectedState.CONNECTED_REMOTE.ordinal()).equals(
                central.query("select connected_state from device where long_id = ?", did))
                && central.query("select serial from dock_controller where serial = ?", dock) != null), site.logLines("state of"));
    }
}
