package com.albenex.pss.util.json;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * JsonStreamer's self-test frames ten JSON messages over a pipe and reads them all back (it needs java.io opened, for
 * OutputStreamWriter.flushBuffer); GetCurrentTransportVersion prints the transport version.
 */
class JsonStreamerTest {

    @Test
    void readsBackEveryFramedMessage(@TempDir Path dir) throws Exception {
        String output = ToolProcess.run(ToolProcess.builder(dir, List.of("--add-opens", "java.base/java.io=ALL-UNNAMED"),
                JsonStreamer.class.getName()), 60);
        for (int i = 0; i < 10; i++) {
            assertTrue(output.contains("TestMessage: " + i + " - "), output);
        }
        assertTrue(!output.contains("Exception"), output);

        String version = ToolProcess.run(dir, 60, GetCurrentTransportVersion.class.getName());
        assertTrue(version.lines().anyMatch(line -> line.equals(Integer.toString(Transport.VERSION))), version);
    }
}
