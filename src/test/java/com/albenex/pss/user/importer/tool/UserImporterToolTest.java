package com.albenex.pss.user.importer.tool;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * UserImporterTool with a configuration that logs in to the started service by password (audit logging off, as the
 * tool requires for password logins) exports the service's users, roles and groups to one CSV file.
 */
class UserImporterToolTest {

    @Test
    void exportsTheUsersThroughTheWebApi(@TempDir Path dir) throws Exception {
        StartedService service = StartedService.get();
        Path config = Files.writeString(dir.resolve("config.xml"), String.join("\n",
                "<appsettings>",
                "  <apiUrl>" + StartedService.BASE + "</apiUrl>",
                "  <digestAuthEnabled>false</digestAuthEnabled>",
                "  <username>" + StartedService.ADMIN + "</username>",
                "  <password>" + StartedService.ADMIN_PASSWORD + "</password>",
                "  <disableAuditLogging>true</disableAuditLogging>",
                "  <timeoutSecs>60</timeoutSecs>",
                "</appsettings>", ""));
        Path export = dir.resolve("export.csv");

        String output = service.runTool(UserImporterTool.class.getName(), config.toString(), "--export", "single," + export);
        assertTrue(Files.exists(export), output);
        String csv = Files.readString(export);
        assertTrue(csv.contains("[Users]") && csv.contains(StartedService.ADMIN) && csv.contains("[Roles]"), csv + "\n" + output);
    }
}
