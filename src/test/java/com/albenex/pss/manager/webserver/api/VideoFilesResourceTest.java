package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.mediaserver.video.RecorderFiles;
import com.albenex.pss.mediaserver.video.dash.BaseDashVideoFileSource;
import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Videos: a small MP4 (tiny.mp4, 2 s of 32x32 H.264 and AAC) gets into the server as the web client imports one
 * (POST /api/videos/import, then PUT /api-upload/video/{id}); then it is listed, played through its playable
 * resources (an exact-time edit among them) and its media URI, its thumbnail asked for, downloaded, and the video
 * settings, saved searches and custom fields are used.
 */
class VideoFilesResourceTest {

    private static long videoId;
    private static byte[] mp4;

    /** The video that the tests share: imported once per run, under a unique name. */
    private static synchronized long video() throws Exception {
        if (videoId == 0) {
            mp4 = VideoFilesResourceTest.class.getResourceAsStream("tiny.mp4").readAllBytes();
            videoId = importVideo(mp4);
        }
        return videoId;
    }

    /** Imports the MP4 as the web client does; returns the video's id. */
    static long importVideo(byte[] data) throws Exception {
        return importVideo(data, ".mp4");
    }

    /** Imports the file (an MP4, or a PSS recording with suffix ".pss") as the web client does; returns its id. */
    private static long importVideo(byte[] data, String suffix) throws Exception {
        StartedService s = StartedService.get();
        HttpResponse<String> created = s.send("POST", "/api/videos/import", "{\"deviceName\":\"media-test-camera\","
                + "\"createDeviceIfMissing\":true,\"fileName\":\"PSS-media-" + System.nanoTime() + suffix + "\"}");
        assertEquals(200, created.statusCode(), created.body() + " see " + s.log());
        long id = Long.parseLong(field(created.body(), "id"));
        HttpResponse<String> upload = s.send(s.request("PUT", "/api-upload/video/" + id, null)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(data)));
        assertEquals(200, upload.statusCode(), upload.body() + " see " + s.log());
        return id;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
        assertTrue(m.find(), name + " in " + json);
        return m.group(1);
    }

    @Test
    void importedVideoIsListedAndCannotBeUploadedTwice() throws Exception {
        StartedService s = StartedService.get();
        long id = video();
        HttpResponse<String> one = s.send("GET", "/api/videos/" + id, null);
        assertEquals(200, one.statusCode());
        assertTrue(one.body().contains("\"deviceName\":\"media-test-camera\""), one.body());
        HttpResponse<String> list = s.send("GET", "/api/videos", null);
        assertTrue(list.body().contains("\"id\":" + id + ","), list.body());
        HttpResponse<String> byDevice = s.send("GET", "/api/videos?device=media-test-camera", null);
        assertTrue(byDevice.body().contains("\"id\":" + id + ","), byDevice.body());
        assertEquals(200, s.send("GET", "/api/videos?newlyShared=true", null).statusCode());
        HttpResponse<String> again = s.send(s.request("PUT", "/api-upload/video/" + id, null)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(mp4)));
        assertEquals(409, again.statusCode(), again.body());
        assertEquals(404, s.send("GET", "/api/videos/999999999", null).statusCode());
    }

    @Test
    void importedVideoIsAnalysed() throws Exception {
        HttpResponse<String> one = StartedService.get().send("GET", "/api/videos/" + video(), null);
        // tiny.mp4 is 32x32 and 2 s long (its AAC track a little longer)
        assertTrue(one.body().contains("\"frameWidth\":32,") && one.body().contains("\"frameHeight\":32,"), one.body());
        long durationMs = Long.parseLong(field(one.body(), "durationMs"));
        assertTrue(durationMs >= 2000 && durationMs < 2200, one.body());
    }

    /**
     * A PSS recording (qboxes, as a camera records them) imported as the web client does is analysed as it is
     * stored: its start from its PSS header, its duration, frame size and codecs from its qboxes; it plays, and its
     * frame at any time comes back.
     */
    @Test
    void importedPssRecordingIsAnalysedAndPlays() throws Exception {
        StartedService s = StartedService.get();
        long start = 1766000000000L;
        long id = importVideo(RecorderFiles.pssFile("vb400-720p", start), ".pss");
        HttpResponse<String> one = s.send("GET", "/api/videos/" + id, null);
        assertTrue(one.body().contains("\"frameWidth\":160,") && one.body().contains("\"frameHeight\":120,"), one.body());
        long durationMs = Long.parseLong(field(one.body(), "durationMs"));
        assertTrue(durationMs >= RecorderFiles.SECONDS * 1000 - 100 && durationMs <= RecorderFiles.SECONDS * 1000 + 100, one.body());
        try (Connection c = s.database(); PreparedStatement st = c.prepareStatement(
                "select video_codec, audio_codec, start_time_stamp from video_file where id = ?")) {
            st.setLong(1, id);
            try (ResultSet rs = st.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(Codec.H264.dbValue() + " " + Codec.AAC.dbValue() + " " + start,
                        rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getTimestamp(3).getTime());
            }
        }
        String mediaUri = field(s.send("POST", "/api/videos/" + id + "/play", "{\"mgroupid\":\"media-pss\"}").body(), "mediaUri");
        HttpResponse<byte[]> image = s.sendForBytes("GET", mediaUri + "/freeze-frame?start=2.5", null);
        assertEquals(200, image.statusCode(), new String(image.body()));
        assertEquals(160, ImageIO.read(new ByteArrayInputStream(image.body())).getWidth());
    }

    @Test
    void uploadServletRefusesUnknownAttachmentsAndChunks() throws Exception {
        StartedService s = StartedService.get();
        byte[] data = "media attachment".getBytes();
        // attachments and their chunks are announced first (incident attachments: a licensed feature)
        assertEquals(404, s.send(s.request("PUT", "/api-upload/attachment/999999999", null)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(data))).statusCode());
        assertEquals(400, s.send(s.request("PUT", "/api-upload/chunk/f1/c1/attachment/1", null)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(data))).statusCode());
        HttpResponse<String> unknownChunk = s.send(s.request("PUT", "/api-upload/chunk/f1/c1/attachment/1", null)
                .header("Content-MD5", "bm90LWEtcmVhbC1kaWdlc3Q=").PUT(HttpRequest.BodyPublishers.ofByteArray(data)));
        assertEquals(404, unknownChunk.statusCode(), unknownChunk.body());
        assertEquals(404, s.send(s.request("PUT", "/api-upload/video/999999999", null)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(data))).statusCode());
    }

    @Test
    void playsAndDownloadsTheVideo() throws Exception {
        StartedService s = StartedService.get();
        long id = video();
        HttpResponse<byte[]> file = s.sendForBytes("GET", "/api/videos/" + id + "/file", null);
        assertEquals(200, file.statusCode());
        assertArrayEquals(mp4, file.body());
        // the playable resource and those reached from it: one stream, the original, unredacted
        for (String playable : new String[] {"", "/vstream/0", "/astream/0", "/original", "/unredact"}) {
            HttpResponse<String> play = s.send("POST", "/api/videos/" + id + playable + "/play", "{\"mgroupid\":\"media-test\"}");
            assertEquals(200, play.statusCode(), playable + " " + play.body());
            assertTrue(play.body().contains("\"mediaUri\":\"/media/"), play.body());
        }
        HttpResponse<String> noGroup = s.send("POST", "/api/videos/" + id + "/play", "{}");
        assertEquals(400, noGroup.statusCode(), noGroup.body());
        // with no playback reason fields set up, playback is enabled with an empty reason
        assertEquals(204, s.send("POST", "/api/videos/" + id + "/enablePlayback", "{}").statusCode());
    }

    @Test
    void thumbnailOfTheImportedVideo() throws Exception {
        HttpResponse<String> thumbnail = StartedService.get().send("GET", "/api/videos/" + video() + "/thumbnail?mgroupid=media-thumb", null);
        assertEquals(200, thumbnail.statusCode(), thumbnail.body());
        assertTrue(thumbnail.body().contains("\"expressionType\":\"VIDEO\"") && thumbnail.body().contains("\"url\":\"/media/"), thumbnail.body());
        // the media servlet makes the image: a 32x32 JPEG
        HttpResponse<byte[]> image = StartedService.get().sendForBytes("GET", field(thumbnail.body(), "url") + "/thumbnail", null);
        assertEquals("image/jpeg", image.headers().firstValue("Content-Type").orElse(""), new String(image.body()));
        assertEquals(32, ImageIO.read(new ByteArrayInputStream(image.body())).getWidth());
    }

    @Test
    void mediaServletsAnswer() throws Exception {
        StartedService s = StartedService.get();
        long id = video();
        HttpResponse<String> play = s.send("POST", "/api/videos/" + id + "/play", "{\"mgroupid\":\"media-servlet-test\"}");
        String mediaUri = field(play.body(), "mediaUri");
        // the web player's MP4 (fragments) from 0.5 s for 1 s: the frame at 1 s, decoded from the key frame at 0 s
        HttpResponse<byte[]> media = s.sendForBytes("GET", mediaUri + "/web-mp4?start=0.5&duration=1", null);
        assertEquals(200, media.statusCode(), new String(media.body()));
        assertEquals("video/mp4", media.headers().firstValue("Content-Type").orElse(""));
        assertEquals(2, videoFramesIn(media.body()));
        // the sound alone, as MP3
        HttpResponse<byte[]> audio = s.sendForBytes("GET", mediaUri + "/play-audio", null);
        assertEquals("audio/mpeg", audio.headers().firstValue("Content-Type").orElse(""), new String(audio.body()));
        assertEquals(404, s.sendForBytes("GET", mediaUri + "/no-such-form", null).statusCode());
        assertEquals(404, s.sendForBytes("GET", "/media/0/ck/no-such-resource/web-mp4", null).statusCode());
        // the temporary file accesses (opened for the local tools) are served under two paths; unknown ones are not
        assertEquals(404, s.send("GET", "/media-stream/unknown-access", null).statusCode());
        assertEquals(404, s.send("GET", "/rmedia/unknown-access", null).statusCode());
    }

    @Test
    void transcodedFramesOfABFrameSourceKeepTheirTimes() throws Exception {
        StartedService s = StartedService.get();
        // 3 s at 4 fps with B-frames: the file's frames are stored out of display order
        Path src = Files.createTempFile("bframes", ".mp4");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc2=s=32x32:r=4:d=3",
                "-c:v", "libx264", "-bf", "2", "-g", "12", src.toString()).start().waitFor());
        long id = importVideo(Files.readAllBytes(src));
        Files.delete(src);
        String mediaUri = field(s.send("POST", "/api/videos/" + id + "/play", "{\"mgroupid\":\"media-bframes\"}").body(), "mediaUri");
        // the web player's MP4 is transcoded: its frames come out in display order, 0.25 s apart
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries",
                "packet=pts_time", "-of", "csv=p=0", "-").start();
        try (var in = probe.getOutputStream()) {
            in.write(s.sendForBytes("GET", mediaUri + "/web-mp4", null).body());
        }
        String times = new String(probe.getInputStream().readAllBytes()).trim().replace("\n", " ");
        assertEquals("0.000000 0.250000 0.500000 0.750000 1.000000", times.substring(0, Math.min(times.length(), 44)), times);
        // the DASH init segment holds the encoder's H.264 setup (avcC, though it reads no frame) that decodes a segment
        byte[] init = s.sendForBytes("GET", mediaUri + "/dash-segment-init-video?quality=standard", null).body();
        byte[] segment = s.sendForBytes("GET", mediaUri + "/dash-segment-video?quality=standard&start=0.000&duration=3.000"
                + "&dashSegmentNumber=1", null).body();
        assertEquals(12, videoFramesIn(ByteBuffer.allocate(init.length + segment.length).put(init).put(segment).array()),
                "see " + s.log());
    }

    /**
     * A frame at any time inside a video comes back, decoded from the key frame before it: between the key frames of
     * 6 s of testsrc (one each second), in a video with a single key frame, and the thumbnail (asked for at its
     * default place).
     */
    @Test
    void freezeFramesBetweenKeyFrames() throws Exception {
        StartedService s = StartedService.get();
        for (String gop : new String[] {"25", "1000"}) {
            Path src = Files.createTempFile("gop" + gop, ".mp4");
            assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=d=6",
                    "-c:v", "libx264", "-g", gop, "-keyint_min", gop, "-sc_threshold", "0", src.toString()).start().waitFor());
            long id = importVideo(Files.readAllBytes(src));
            Files.delete(src);
            String mediaUri = field(s.send("POST", "/api/videos/" + id + "/play", "{\"mgroupid\":\"media-gop\"}").body(), "mediaUri");
            for (String form : new String[] {"/freeze-frame?start=3.5", "/freeze-frame?start=1", "/thumbnail"}) {
                HttpResponse<byte[]> image = s.sendForBytes("GET", mediaUri + form, null);
                assertEquals(200, image.statusCode(), gop + " " + form + " " + new String(image.body()));
                assertEquals(320, ImageIO.read(new ByteArrayInputStream(image.body())).getWidth(), gop + " " + form);
            }
        }
    }

    /** A video whose sound starts half a second after its 2 s of picture lasts until the sound ends: 2.5 s. */
    @Test
    void durationRunsToTheEndOfALaterSound() throws Exception {
        StartedService s = StartedService.get();
        Path src = Files.createTempFile("latesound", ".mp4");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=32x32:r=10:d=2",
                "-itsoffset", "0.5", "-f", "lavfi", "-i", "sine=r=8000:d=2", "-c:v", "libx264", "-c:a", "aac",
                src.toString()).start().waitFor());
        long id = importVideo(Files.readAllBytes(src));
        Files.delete(src);
        String mediaUri = field(s.send("POST", "/api/videos/" + id + "/play", "{\"mgroupid\":\"media-late-sound\"}").body(), "mediaUri");
        String manifest = new String(s.sendForBytes("GET", mediaUri + "/dash-manifest", null).body());
        assertTrue(manifest.contains("mediaPresentationDuration=\"PT2.500S\""), manifest);
    }

    /** A DASH recording whose segments hold no movie box answers its metadata with an error. */
    @Test
    void dashRecordingWithUnreadableSegmentsAnswersWithAnError() throws Exception {
        String mpd = "<MPD mediaPresentationDuration=\"PT2S\"><Period><AdaptationSet contentType=\"video\"><Representation id=\"v\">"
                + "<SegmentTemplate initialization=\"init.mp4\" media=\"seg$Number$.m4s\" duration=\"2\"/></Representation></AdaptationSet></Period></MPD>";
        CompletableFuture<String> error = new CompletableFuture<>();
        new BaseDashVideoFileSource(memoryStream(mpd.getBytes()), null, null) {
            @Override
            protected MediaServerStream getSegmentStream(String filename, boolean isVideo) {
                // one empty "free" box
                return memoryStream(new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'});
            }
        }.readMetadata(3, (metadata, err, flags) -> error.complete(err), null);
        String err = error.get(10, TimeUnit.SECONDS);
        assertTrue(err != null && err.startsWith("Cannot parse segment"), err);
    }

    /** The bytes as a media stream, read whole at once. */
    private static MediaServerStream memoryStream(byte[] data) {
        return new MediaServerStream() {
            @Override
            public String getHashKey() {
                return "memory";
            }

            @Override
            public void streamSize(Consumer<Long> sizeReceiver, Metrics metrics) {
                sizeReceiver.accept((long) data.length);
            }

            @Override
            public void streamRead(long startOffset, Long endOffset, StreamReadReceiver receiver, Metrics metrics) {
                receiver.receiveData(0, ByteBuffer.wrap(data), stop -> { });
                receiver.finished(true, false, null);
            }

            @Override
            public void multiRead(long[] offsets, int[] lengths, int count, int firstIndex, MultiReadReceiver receiver,
                    boolean allowShort, Metrics metrics) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void close() {
            }
        };
    }

    /** The video frames that ffprobe decodes from the MP4. */
    private static int videoFramesIn(byte[] mp4) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", "-").start();
        try (var in = probe.getOutputStream()) {
            in.write(mp4);
        }
        String frames = new String(probe.getInputStream().readAllBytes()).trim();
        probe.waitFor();
        return frames.matches("\\d+") ? Integer.parseInt(frames) : 0;
    }

    @Test
    void playsAnEditedClip() throws Exception {
        StartedService s = StartedService.get();
        long id = video();
        HttpResponse<String> play = s.send("POST", "/api/videos/" + id + "/newClip/play", "{\"mgroupid\":\"media-clip-test\"}");
        assertEquals(200, play.statusCode(), play.body());
        assertTrue(play.body().contains("\"videoId\":" + id), play.body());
        // the exact-time edit: from 0.5 s to 1.5 s into the video
        long start = Long.parseLong(field(play.body(), "start"));
        HttpResponse<String> edited = s.send("POST", "/api/videos/" + id + "/edit/" + (start + 500) + "/" + (start + 1500) + "/" + id + "/play",
                "{\"mgroupid\":\"media-clip-test\"}");
        assertEquals(200, edited.statusCode(), edited.body());
        assertTrue(edited.body().contains("\"duration\":1.0,") && edited.body().contains("\"startOffsetInVideo\":0.5,"), edited.body());
        // its media: the frame at 1 s (and the key frame it is decoded from)
        assertEquals(2, videoFramesIn(s.sendForBytes("GET", field(edited.body(), "mediaUri") + "/web-mp4", null).body()));
        assertEquals(400, s.send("POST", "/api/videos/" + id + "/edit/1/2/x/play", "{\"mgroupid\":\"g\"}").statusCode());
    }

    @Test
    void playsAWholeRecordingByItsId() throws Exception {
        StartedService s = StartedService.get();
        long id = video();
        HttpResponse<String> play = s.send("POST", "/api/videos/" + id + "/play", "{\"mgroupid\":\"media-recording-test\"}");
        String recordingId = field(play.body(), "recordingId");
        HttpResponse<String> recording = s.send("POST", "/api/recordings/" + recordingId + "/play", "{\"mgroupid\":\"media-recording-test\"}");
        assertEquals(200, recording.statusCode(), recording.body());
        assertTrue(recording.body().contains("\"videoId\":" + id), recording.body());
        assertEquals(404, s.send("POST", "/api/recordings/not-a-uuid/play", "{\"mgroupid\":\"g\"}").statusCode());
    }

    @Test
    void videoSettingsAreReadAndSaved() throws Exception {
        StartedService s = StartedService.get();
        HttpResponse<String> videoList = s.send("GET", "/api/settings/video-list", null);
        assertEquals(200, videoList.statusCode());
        String changed = videoList.body().replace("\"searchVideoDisplayMode\":\"" + field(videoList.body(), "searchVideoDisplayMode") + "\"",
                "\"searchVideoDisplayMode\":\"LIST\"");
        assertEquals(200, s.send("PUT", "/api/settings/video-list", changed).statusCode() / 100 * 100);
        assertTrue(s.send("GET", "/api/settings/video-list", null).body().contains("\"searchVideoDisplayMode\":\"LIST\""));
        HttpResponse<String> thumbnail = s.send("GET", "/api/settings/thumbnail", null);
        assertTrue(thumbnail.body().contains("\"audioExpression\""), thumbnail.body());
        assertEquals(200, s.send("PUT", "/api/settings/thumbnail", thumbnail.body()).statusCode() / 100 * 100);
        HttpResponse<String> playback = s.send("GET", "/api/settings/playback-policy", null);
        assertEquals(200, playback.statusCode());
        assertEquals(200, s.send("PUT", "/api/settings/playback-policy", playback.body()).statusCode() / 100 * 100);
    }

    @Test
    void savedSearchIsCreatedAndRead() throws Exception {
        StartedService s = StartedService.get();
        String name = "media-search-" + System.nanoTime();
        HttpResponse<String> created = s.send("POST", "/api/videos/savedSearch",
                "{\"name\":\"" + name + "\",\"category\":\"media\",\"filter\":{\"deviceNames\":[\"media-test-camera\"],\"includeNoLocation\":true}}");
        assertEquals(200, created.statusCode(), created.body());
        String id = field(created.body(), "id");
        HttpResponse<String> read = s.send("GET", "/api/videos/savedSearch/" + id, null);
        assertTrue(read.body().contains(name) && read.body().contains("media-test-camera"), read.body());
        assertTrue(s.send("GET", "/api/videos/savedSearch/categorised", null).body().contains(name));
    }

    /** A search moved one place on from the end of the list stays last. */
    @Test
    void savedSearchMovedPastTheEndStaysLast() throws Exception {
        StartedService s = StartedService.get();
        String name = "media-last-" + System.nanoTime();
        // a new category goes at the back of the list
        HttpResponse<String> created = s.send("POST", "/api/videos/savedSearch", "{\"name\":\"" + name + "\",\"category\":\"" + name + "\",\"filter\":{\"includeNoLocation\":true}}");
        assertEquals(200, created.statusCode(), created.body());
        int position = Integer.parseInt(field(created.body(), "positionInList"));
        HttpResponse<String> moved = s.send("PUT", "/api/videos/savedSearch/" + field(created.body(), "id"), "{\"name\":\"" + name
                + "\",\"category\":\"" + name + "\",\"permissionGroup\":{\"id\":0},\"positionInList\":" + (position + 1) + ",\"filter\":{\"includeNoLocation\":true}}");
        assertEquals(200, moved.statusCode(), moved.body());
        assertEquals(String.valueOf(position), field(moved.body(), "positionInList"));
    }

    @Test
    void customFieldsAreListedByName() throws Exception {
        StartedService s = StartedService.get();
        HttpResponse<String> fields = s.send("GET", "/api/videos/customFields", null);
        assertTrue(fields.body().contains("\"name\":\"Event category\""), fields.body());
        HttpResponse<String> one = s.send("GET", "/api/videos/customFields/Event%20category", null);
        assertEquals(200, one.statusCode(), one.body());
        assertEquals(404, s.send("GET", "/api/videos/customFields/no-such-field", null).statusCode());
    }

    @Test
    void mediaGroupsAndSessionsAndChecksums() throws Exception {
        StartedService s = StartedService.get();
        assertEquals(204, s.send("POST", "/api/media-groups/touch?mgroupids=media-test", null).statusCode());
        assertEquals(400, s.send("POST", "/api/media-groups/touch", null).statusCode());
        // the cookie token and the checksum id come from a feed event and a download; unknown ones are refused
        assertEquals(404, s.send("POST", "/api/media-session/cookie?token=unknown", null).statusCode());
        assertEquals(404, s.send("GET", "/api/download-checksum/unknown", null).statusCode());
    }
}
