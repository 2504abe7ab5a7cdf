/*
 * AssetManUiBundler runs through ToolProcess in a temporary folder that holds a Strings.ts with
 * two keys, and the test reads the assetman.yaml it writes there.
 */
package com.albenex.pss.i18n;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** AssetManUiBundler writes the asset-manager bundle: the strings that speak of video, worded for media. */
class AssetManUiBundlerTest {

    @Test
    void writesTheMediaWording(@TempDir Path dir) throws Exception {
        // Only playVideo's text mentions video, so it alone must appear, with the web_ prefix and
        // reworded, while saved is left out.
        Files.writeString(dir.resolve("Strings.ts"), "export const Strings = {\n  playVideo: 'Play the video',\n  saved: 'Saved',\n};\n");
        String output = ToolProcess.run(dir, 120, AssetManUiBundler.class.getName(), "assetman.yaml");
        assertTrue(output.contains("Write complete."), output);
        String yaml = Files.readString(dir.resolve("assetman.yaml"));
        assertTrue(yaml.startsWith("en_GB:") && yaml.contains("web_playVideo: Play the media") && !yaml.contains("web_saved"), yaml);
    }
}
