/*
 * Drives the shared started service as a signed-in caller and checks status codes, bodies, the
 * service's database or a tool's printed output. ok() asserts a 200 and hands the response back so
 * parsing can follow in one expression. The transcription and NVR tests first import tiny.mp4
 * through VideoFilesResourceTest.importVideo and then check what was stored for it. The UTF-32LE
 * test writes a file into the service's log directory and deletes it in finally, so it cannot leak
 * into the other log test.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.videoedgenvr.NvrFilesProbe;
import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Support tools (/api/support: deletion policy run, codec workers, migration script, base stations, simulated
 * transcription, OpenAPI document, log files) on the started service; the licensed NVR link (/api/video-edge-nvr) is
 * not offered, and its logic, driven on the service's database (NvrFilesProbe), pages an NVR's files by their
 * sequence numbers.
 */
class SupportResourceTest {

    /**
     * The body is the failure message, so a wrong status shows the server's own answer.
     */
    private static HttpResponse<String> ok(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return response;
    }

    @Test
    void supportToolsDoTheirWork() throws Exception {
        StartedService service = StartedService.get();
        assertEquals(204, service.send("POST", "/api/support/applyDeletionPolicy", null).statusCode());

        // Parsing as an array throws unless the body is a JSON array; the null check only confirms
        // a result came back.
        JsonArray workers = JsonParser.parseString(ok(service.send("GET", "/api/support/codecWorkers/status", null)).body()).getAsJsonArray();
        assertNotNull(workers);
        String script = ok(service.send("GET", "/api/support/postgresMigrationScript", null)).body();
        // The message is at most the first 300 characters, and Math.min keeps a shorter script
        // from throwing.
        assertTrue(script.contains("INSERT INTO") && script.contains("settings"), script.substring(0, Math.min(300, script.length())));
        assertTrue(ok(service.send("GET", "/api/support/sqlMigrationScript", null)).body().contains("NOCHECK CONSTRAINT"));
        JsonArray basestations = JsonParser.parseString(ok(service.send("GET", "/api/support/basestations", null)).body()).getAsJsonArray();
        assertTrue(basestations.size() >= 1, basestations.toString());

        // The group selection goes as JSON in a URL-encoded form field named data, not as a JSON
        // body.
        HttpResponse<String> openApi = service.send(service.request("POST", "/api/support/download-openapi", null)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(
                        "data=" + URLEncoder.encode("{\"group\":\"MAIN\"}", StandardCharsets.UTF_8))));
        assertEquals(200, openApi.statusCode(), openApi.body());
        assertTrue(openApi.body().contains("openapi:") && openApi.body().contains("/stats"), openApi.body());

        // The same endpoint without a session must be refused.
        assertEquals(401, service.anonymous("GET", "/api/support/basestations", null).statusCode());
    }

    @Test
    void simulatedTranscriptionIsMadeFromTheGivenMetadata() throws Exception {
        StartedService service = StartedService.get();
        long videoId = VideoFilesResourceTest.importVideo(VideoFilesResourceTest.class.getResourceAsStream("tiny.mp4").readAllBytes());
        // The metadata holds a single word, "Hello.", from 0.5 s to 1.0 s, under results,
        // channels, alternatives and words.
        String metadata = "{\"results\":{\"channels\":[{\"alternatives\":[{\"words\":"
                + "[{\"punctuated_word\":\"Hello.\",\"start\":0.5,\"end\":1.0}]}]}]}}";
        JsonObject request = new JsonObject();
        request.addProperty("videoId", videoId);
        request.addProperty("useSimulator", true);
        request.addProperty("metadata", metadata);
        HttpResponse<String> made = service.send("POST", "/api/support/gen-media-transcription", request.toString());
        assertEquals(204, made.statusCode(), made.body());
        // The query walks from segment to transcript to job and keeps only rows for the imported
        // video, so earlier imports do not count.
        assertEquals("Hello.", service.query("select s.text from transcript_segment s join transcript t on t.id = s.transcript_id"
                + " join transcript_job j on j.id = t.transcript_job_id where j.original_video_id = ?", videoId));
    }

    @Test
    void logFilesAreListedAndDownloaded() throws Exception {
        StartedService service = StartedService.get();
        // Bytes are read because the answer is a zip archive.
        HttpResponse<byte[]> zip = service.sendForBytes("GET", "/api/support/logfile", null);
        assertEquals(200, zip.statusCode());
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            assertNotNull(in.getNextEntry(), "an empty log zip");
        }
        String threads = ok(service.send("GET", "/api/support/logfile/thread", null)).body();
        assertTrue(threads.contains("deletion-thread"), threads.substring(0, Math.min(300, threads.length())));
    }

    @Test
    void aUtf32LeLogFileIsExportedAsItsText() throws Exception {
        StartedService service = StartedService.get();
        Path logFile = service.home.resolve("pss_manager/pss-service-logs/utf32le-export-check.log");
        // The text starts with a U+FEFF byte-order mark, and each character becomes four bytes in
        // UTF-32LE.
        Files.write(logFile, ("\uFEFFutf-32le entry r\u00e9sum\u00e9").getBytes(Charset.forName("UTF-32LE")));
        try {
            HttpResponse<byte[]> zip = service.sendForBytes("GET", "/api/support/logfile", null);
            assertEquals(200, zip.statusCode());
            String text = null;
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
                // Every entry is scanned; if several names end in service-logs.txt, the last one
                // read decides.
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    if (e.getName().endsWith("service-logs.txt")) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
            assertNotNull(text, "no service-logs.txt in the log zip");
            // Math.max turns a missing name (-1) into 0, so the failure message is a 300-character
            // window near the file's name or at the start.
            int at = Math.max(0, text.indexOf("utf32le-export-check"));
            assertTrue(text.contains("utf-32le entry r\u00e9sum\u00e9"), text.substring(at, Math.min(text.length(), at + 300)));
        } finally {
            Files.delete(logFile);
        }
    }

    @Test
    void licensedNvrLinkIsNotOfferedAndItsLogicPagesTheFilesBySequence() throws Exception {
        StartedService s = StartedService.get();
        assertEquals(404, s.send("GET", "/api/video-edge-nvr/nvr1/files", null).statusCode());
        // behind the licence, on the service's database: the files offered to an NVR are numbered 1, 2, ... and a
        // request from a sequence number gets the files from there on
        byte[] mp4 = VideoFilesResourceTest.class.getResourceAsStream("tiny.mp4").readAllBytes();
        VideoFilesResourceTest.importVideo(mp4);
        VideoFilesResourceTest.importVideo(mp4);
        // A fresh NVR name per run avoids files numbered by earlier runs; the tool prints the
        // listing for start 0 and for start 2.
        String output = s.runTool(NvrFilesProbe.class.getName(), "nvr-" + System.nanoTime(), "0", "2");
        Matcher all = Pattern.compile("start 0: ([\\d,]*)").matcher(output);
        Matcher fromTwo = Pattern.compile("start 2: ([\\d,]*)").matcher(output);
        assertTrue(all.find() && fromTwo.find(), output);
        // Counting the comma-separated numbers gives "1,2,3" → 3; two imports above make at least
        // 2 expected.
        int count = all.group(1).split(",").length;
        assertTrue(count >= 2, output);
        String numbers = IntStream.rangeClosed(1, count).mapToObj(String::valueOf).collect(Collectors.joining(","));
        assertEquals(numbers, all.group(1), output);
        // The listing must start with "1,", so substring(2) drops exactly that: "1,2,3" becomes
        // "2,3", the files from sequence 2 on.
        assertEquals(numbers.substring(2), fromTwo.group(1), output);
    }
}
