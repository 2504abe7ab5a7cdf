package com.albenex.pss.user.importer.tool.svninfo;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The user import tool's build-property tools: BuildTimeToProps writes the build times, Version the version label. */
class BuildTimeToPropsTest {

    @Test
    void writesBuildTimesAndTheVersionLabel(@TempDir Path dir) throws Exception {
        String times = ToolProcess.run(dir, 60, BuildTimeToProps.class.getName(), "1700000000000", "0");
        assertTrue(times.contains("user-import-tool.version.buildTimeMillis 1700000000000")
                && times.contains("user-import-tool.version.swaeBuildTimeMillis 1700000000000"), times);

        // Version reads dist/version.properties of the folder it runs in
        Files.createDirectories(dir.resolve("dist"));
        Files.writeString(dir.resolve("dist/version.properties"), "user-import-tool.version.git 4.2.1-abc123\n");
        String version = ToolProcess.run(dir, 60, Version.class.getName());
        assertTrue(version.contains("user-import-tool.version.applicationVersionLabel User Import Tool - 4.2.1-abc123"), version);
    }
}
