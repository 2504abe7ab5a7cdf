/*
 * Runs the user import tool against the shared started service, each test in its own temporary
 * folder. Each test writes a config.xml that logs in as the service's admin by password, then
 * either exports to CSV or dry-runs one input file. Runs are judged only by the text that runTool
 * returns, including the "exit code: N" text the assertions look for.
 */
package com.albenex.pss.user.importer.tool;

import com.albenex.pss.testsupport.StartedService;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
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
        Path config = config(dir);
        Path export = dir.resolve("export.csv");

        // The export target is "single," followed by the path, which asks for one CSV file holding
        // every section.
        String output = service.runTool(UserImporterTool.class.getName(), config.toString(), "--export", "single," + export);
        assertTrue(Files.exists(export), output);
        String csv = Files.readString(export);
        // Passing both csv and output as the message shows the tool's log when the Users or Roles
        // section or the admin name is missing.
        assertTrue(csv.contains("[Users]") && csv.contains(StartedService.ADMIN) && csv.contains("[Roles]"), csv + "\n" + output);
    }

    /** The tool's configuration, logging in to the started service by password, with the extra elements. */
    private static Path config(Path dir, String... extra) throws Exception {
        // Writes the file and returns its path. With no extra elements the join leaves an empty
        // line, and the trailing empty string ends the file with a newline.
        return Files.writeString(dir.resolve("config.xml"), String.join("\n",
                "<appsettings>",
                "  <apiUrl>" + StartedService.BASE + "</apiUrl>",
                "  <digestAuthEnabled>false</digestAuthEnabled>",
                "  <username>" + StartedService.ADMIN + "</username>",
                "  <password>" + StartedService.ADMIN_PASSWORD + "</password>",
                "  <disableAuditLogging>true</disableAuditLogging>",
                "  <timeoutSecs>60</timeoutSecs>",
                String.join("\n", extra),
                "</appsettings>", ""));
    }

    /** A dry run (no prompt, so nothing is sent) of the given file, with the extra configuration elements. */
    private static String dryRun(Path dir, Path file, String... extra) throws Exception {
        // dryRunMode keeps the run from applying anything, and noDryRunApplyPrompt stops it asking
        // afterwards, so the tool only reports what it would do and exits.
        Path config = config(dir, "  <dryRunMode>true</dryRunMode>", "  <noDryRunApplyPrompt>true</noDryRunApplyPrompt>",
                String.join("\n", extra), "  <files><file><path>" + file + "</path></file></files>");
        return StartedService.get().runTool(UserImporterTool.class.getName(), config.toString());
    }

    @Test
    void anUnknownMissingDataModeIsReportedWithoutAborting(@TempDir Path dir) throws Exception {
        // CRLF line ends, with a header naming the one column, User name.
        Path users = Files.writeString(dir.resolve("users.csv"), "User name\r\nuit-mode-user\r\n");
        String output = dryRun(dir, users, "  <handleMissingData>archive</handleMissingData>");
        // 'archive' is not a mode the tool understands; the run carries on and reports it, then
        // ends with exit code 1.
        assertTrue(output.contains("Could not understand value 'archive'") && output.contains("exit code: 1"), output);
    }

    @Test
    void authenticationIdsDifferingOnlyInCaseAreDuplicates(@TempDir Path dir) throws Exception {
        // The two IDs differ only in letter case, so the second row is flagged as matching the
        // first.
        Path users = Files.writeString(dir.resolve("users.csv"),
                "User name,Authentication ID\r\nuit-auth-one,uit-auth-id\r\nuit-auth-two,UIT-AUTH-ID\r\n");
        String output = dryRun(dir, users);
        assertTrue(output.contains("uit-auth-two has a matching authentication ID") && output.contains("exit code: 1"), output);
    }

    @Test
    void aCsvFileThatBreaksOffPartwayFailsTheRun(@TempDir Path dir) throws Exception {
        // The last row opens a quote that is never closed, so the file ends inside a field.
        Path users = Files.writeString(dir.resolve("users.csv"), "User name\r\nuit-csv-user\r\n\"uit-csv-other\r\n");
        String output = dryRun(dir, users);
        assertTrue(output.contains("exit code: 1"), output);
    }

    @Test
    void aSpreadsheetFormulaIsImportedAsItsValue(@TempDir Path dir) throws Exception {
        Path users = dir.resolve("users.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(users)) {
            var sheet = workbook.createSheet("Users");
            sheet.createRow(0).createCell(0).setCellValue("User name");
            // The cell holds only the formula joining two strings, and the tool must report the
            // joined value uit-formula-user.
            sheet.createRow(1).createCell(0).setCellFormula("\"uit-formula-\"&\"user\"");
            workbook.write(out);
        }
        String output = dryRun(dir, users);
        assertTrue(output.contains("User/Group: 'uit-formula-user'"), output);
    }

    @Test
    void anExportThatCannotBeWrittenFailsTheRun(@TempDir Path dir) throws Exception {
        Path config = config(dir);
        // A directory named export.csv stands where the file would go, so the export cannot be
        // written and the run must end with exit code 2 rather than 1.
        Path export = Files.createDirectories(dir.resolve("export.csv"));

        String output = StartedService.get().runTool(UserImporterTool.class.getName(), config.toString(), "--export", "single," + export);
        assertTrue(output.contains("exit code: 2"), output);
    }
}
