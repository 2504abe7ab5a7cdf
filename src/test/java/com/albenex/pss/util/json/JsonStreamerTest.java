package com.albenex.pss.util.json;

import com.albenex.pss.toolsupport.ToolProcess;
import com.google.gson.JsonPrimitive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

    /** A date with microseconds and an offset is read at its offset, to the millisecond. */
    @Test
    void readsAMicrosecondDateAtItsOffset() {
        Date date = new JsonDateAdaptor(Transport.TRANSPORT_V2).deserialize(new JsonPrimitive("2024-01-31T12:34:56.789123+02:00"), Date.class, null);
        assertEquals("2024-01-31T10:34:56.789Z", JsonDateAdaptor.formatIso(date));
    }
}
