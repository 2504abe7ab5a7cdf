/*
 * Runs ManagePlatform as a separate process with the temporary directory as its working folder,
 * and checks its console output and the files it writes. Each test creates keys and installs a
 * signer's public key in pss_manager/platform/keys. It then creates a request signed by that key
 * in requests and applies it, finding the request file's path from the tool's output. The public
 * key is installed before the request is applied, and the second test also points the JVM's
 * temporary directory at a folder it can inspect.
 */
package com.albenex.pss.platform;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ManagePlatform on a managed platform (its folder pss_manager/platform under the user's home, with one installed
 * public key): makes keys, a change request signed by the installed key that adds another key, and applies it;
 * a command request, once applied, leaves no temporary folder behind.
 */
class ManagePlatformTest {

    /**
     * The tool is named to ToolProcess by its fully qualified class name.
     */
    private static final String TOOL = ManagePlatform.class.getName();

    @Test
    void appliesASignedKeyAddRequest(@TempDir Path dir) throws Exception {
        // Created first because the public key is written here with --output-dir, and the applied
        // request must put newkey.plk here.
        Path keys = Files.createDirectories(dir.resolve("pss_manager/platform/keys"));
        Files.createDirectories(dir.resolve("requests"));
        // signer1 gets the keys capability and newkey gets firmware. The messages name ./-relative
        // files, so both keys land in dir.
        assertTrue(ToolProcess.run(dir, 60, TOOL, "--create-key", "signer1", "--caps", "keys").contains("New key written to: ./signer1.plk"));
        assertTrue(ToolProcess.run(dir, 60, TOOL, "--create-key", "newkey", "--caps", "firmware").contains("New key written to: ./newkey.plk"));
        // The tool's output serves as the failure message if the public key file is not there.
        String pub = ToolProcess.run(dir, 60, TOOL, "--create-public-key", "--key", "signer1.plk", "--output-dir", keys.toString());
        assertTrue(Files.exists(keys.resolve("signer1-pub.plk")), pub);

        String created = ToolProcess.run(dir, 60, TOOL, "--create-request", "add newkey", "--add-key", "--key", "newkey.plk",
                "--keys", "signer1.plk", "--expiry", "1", "--output-dir", "requests");
        // The request's file name is chosen by the tool, so its path is read from the output; \S+
        // stops at the first whitespace.
        Matcher request = Pattern.compile("New request written to: (\\S+\\.plcr)").matcher(created);
        assertTrue(request.find(), created);

        // Applying must name signer1 as the signer, report that all changes were applied, and
        // leave newkey.plk in keys.
        String applied = ToolProcess.run(dir, 60, TOOL, "--apply", request.group(1));
        assertTrue(applied.contains("signed by [signer1]") && applied.contains("complete: All changes applied"), applied);
        assertTrue(Files.exists(keys.resolve("newkey.plk")), applied);
    }

    @Test
    void leavesNoTemporaryFolderAfterACommand(@TempDir Path dir) throws Exception {
        Path keys = Files.createDirectories(dir.resolve("pss_manager/platform/keys"));
        Path tmp = Files.createDirectories(dir.resolve("tmp"));
        Files.createDirectories(dir.resolve("requests"));
        // This signer gets the command capability, and the request runs the command true.
        ToolProcess.run(dir, 60, TOOL, "--create-key", "signer1", "--caps", "command");
        ToolProcess.run(dir, 60, TOOL, "--create-public-key", "--key", "signer1.plk", "--output-dir", keys.toString());
        String created = ToolProcess.run(dir, 60, TOOL, "--create-request", "run true", "--run-command", "--cmd", "true",
                "--keys", "signer1.plk", "--expiry", "1", "--output-dir", "requests");
        Matcher request = Pattern.compile("New request written to: (\\S+\\.plcr)").matcher(created);
        assertTrue(request.find(), created);

        // The builder form passes -Djava.io.tmpdir to the tool's JVM, so its temporary folders go
        // into tmp, where the check below can see them.
        String applied = ToolProcess.run(ToolProcess.builder(dir, List.of("-Djava.io.tmpdir=" + tmp), TOOL, "--apply", request.group(1)), 60);
        assertTrue(applied.contains("complete: All changes applied"), applied);
        try (Stream<Path> left = Files.list(tmp)) {
            // Any entry in tmp whose name starts with platform- counts as a folder left behind;
            // none may remain.
            assertEquals(List.of(), left.filter(p -> p.getFileName().toString().startsWith("platform-")).toList(), applied);
        }
    }
}
