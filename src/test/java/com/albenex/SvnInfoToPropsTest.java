package com.albenex;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SvnInfoToProps (and its copy in the user import tool) turns "svn info" of a working copy into shell exports; the svn
 * client is a stand-in script made here (answers "svn info" as a working copy of .../branches/rel-2 at revision 1234).
 */
class SvnInfoToPropsTest {

    @Test
    void writesTheUrlTailAndRevisionAsBashExports(@TempDir Path dir) throws Exception {
        Path bin = Files.createDirectories(dir.resolve("bin"));
        Path svn = Files.writeString(bin.resolve("svn"), String.join("\n", "#!/bin/sh",
                "# Stand-in for the svn client: answers 'svn info PATH' as a working copy of .../branches/rel-2.",
                "echo \"Path: $2\"", "echo \"URL: file:///repos/product/branches/rel-2\"", "echo \"Revision: 1234\"", ""));
        Files.setPosixFilePermissions(svn, PosixFilePermissions.fromString("rwxr-xr-x"));
        for (String tool : new String[]{"com.albenex.SvnInfoToProps", "com.albenex.pss.user.importer.tool.svninfo.SvnInfoToProps"}) {
            ProcessBuilder builder = ToolProcess.builder(dir, tool, dir.toString(), "PSS", "1", "bash");
            builder.environment().put("PATH", bin + ":" + System.getenv("PATH"));
            String output = ToolProcess.run(builder, 60);
            assertTrue(output.contains("export PSS_SVN_URL_TAIL=branches") && output.contains("export PSS_SVN_REVISION=1234"),
                    tool + ": " + output);
        }
    }
}
