package com.albenex.pss.mediaserver.video;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MP4 tools on a small MP4 (tiny.mp4, 2 s of 32x32 H.264 and AAC): Mp4FileVideoSource dumps its boxes and
 * tracks; Mp4Repair scans it for the PSS boxes of a recording and, given a camera type, takes the missing header
 * and meta from that type's template.
 */
class Mp4RepairTest {

    private static Path tinyMp4() throws Exception {
        Path file = Files.createTempDirectory("media-mp4").resolve("tiny.mp4");
        try (InputStream in = Mp4RepairTest.class.getResourceAsStream("/com/albenex/pss/manager/webserver/api/tiny.mp4")) {
            Files.copy(in, file);
        }
        return file;
    }

    @Test
    void mp4FileVideoSourceDumpsTheBoxes() throws Exception {
        String output = StartedService.get().runTool(Mp4FileVideoSource.class.getName(), tinyMp4().toString());
        assertTrue(output.contains("moov") && output.contains("width=32.0;height=32.0") && output.contains("handlerType=soun"), output);
    }

    @Test
    void mp4RepairUsesTheTemplateOfTheCameraType() throws Exception {
        // Mp4Repair reads any argument starting with "/" as a switch, so the file is named relative to the tool's folder
        Path relative = Path.of("install/bin").toAbsolutePath().relativize(tinyMp4());
        String output = StartedService.get().runTool(Mp4Repair.class.getName(), "-type", "vb300-720p", relative.toString());
        assertTrue(output.contains("PSS Header: from template") && output.contains("Video meta: from template"), output);
        String usage = StartedService.get().runTool(Mp4Repair.class.getName(), "-type", "no-such-camera", relative.toString());
        assertTrue(usage.contains("Invalid argument to -type"), usage);
    }
}
