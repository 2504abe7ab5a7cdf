package com.albenex.pss.ivr.input;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The AudioApiTest harness looks for its headset microphone (none on this machine) and goes on to list the audio
 * mixers, to its end.
 */
class AudioApiTestToolTest {

    @Test
    void looksForTheMicrophoneAndListsTheMixers(@TempDir Path dir) throws Exception {
        String output = ToolProcess.run(dir, 60, AudioApiTest.class.getName());
        assertTrue(output.contains("Finding audio input matching Microphone.*Plantronics.*") && output.contains("Found line: null")
                && !output.contains("Exception"), output);
    }
}
