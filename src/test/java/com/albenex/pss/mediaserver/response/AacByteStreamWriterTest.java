package com.albenex.pss.mediaserver.response;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** AacByteStreamWriter's self-test pads short AAC frames to 8 bytes with fill elements and prints them. */
class AacByteStreamWriterTest {

    @Test
    void padsTheSampleFrames(@TempDir Path dir) throws Exception {
        String output = ToolProcess.run(dir, 60, AacByteStreamWriter.class.getName());
        // the one-byte frame e0 becomes 8 bytes: its bits, a fill element and the end marker
        assertTrue(output.contains("cc 21 4b 4b 4b 4b 4b c0"), output);
        assertTrue(output.split("PAD\\(8\\)", -1).length == 9, output);
    }
}
