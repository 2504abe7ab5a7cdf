package com.albenex.pss.manager.db;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * DumpDatabaseSchema, run in a project folder, builds the schema checkpoint from the entities (both halves pass the
 * schema check: text columns are text on PostgreSQL and nvarchar(max) on SQL Server) and writes it to
 * src/main/java/com/albenex/pss/manager/db/schema-FINGERPRINT.sql, the same file on each run; it exits 1 when it can't
 * write it.
 */
class DumpDatabaseSchemaTest {

    @Test
    void writesTheSchemaCheckpoint(@TempDir Path dir) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("src/main/java/com/albenex/pss/manager/db"));
        String output = "";
        // two dumps of the same entities: one file, one fingerprint
        for (int run = 0; run < 2; run++) {
            output = ToolProcess.run(dir, 120, DumpDatabaseSchema.class.getName());
            assertTrue(output.contains("Fingerprint file created.") && !output.contains(ToolProcess.NOT_ENDED), output);
        }

        List<Path> written;
        try (Stream<Path> files = Files.list(folder)) {
            written = files.toList();
        }
        assertEquals(1, written.size(), output);
        List<String> lines = Files.readAllLines(written.get(0));
        String fingerprint = written.get(0).getFileName().toString().replaceAll("^schema-(.*)\\.sql$", "$1");
        assertEquals(List.of("==== FINGERPRINT", fingerprint, "==== POSTGRES"), lines.subList(0, 3));
        assertTrue(lines.contains("==== SQLSERVER") && lines.get(lines.size() - 1).equals("==== END")
                && lines.stream().anyMatch(l -> l.startsWith("create table audit_log_translation (") && l.contains(" text text"))
                && lines.stream().anyMatch(l -> l.startsWith("create table audit_log_translation (") && l.contains(" text nvarchar(max)")),
                String.join("\n", lines));

        // without the project folder it cannot write the file, and says so by its exit code
        Process failed = ToolProcess.builder(Files.createDirectories(dir.resolve("elsewhere")), DumpDatabaseSchema.class.getName())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(failed.waitFor(120, TimeUnit.SECONDS) && failed.exitValue() == 1);
    }
}
