package com.albenex.pss.manager.db;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * RestoreDatabase (which restores into the server's own bundled PostgreSQL, not present here) checks and unpacks the
 * backup, then asks before it destroys the database: an answer other than yes cancels with nothing touched.
 */
class RestoreDatabaseTest {

    @Test
    void asksBeforeReplacingTheDatabase(@TempDir Path dir) throws Exception {
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("pss-backup.sql.gz")))) {
            out.write("select 1;\n".getBytes());
        }
        Path answer = Files.writeString(dir.resolve("answer"), "no\n");
        String output = ToolProcess.run(ToolProcess.builder(dir, RestoreDatabase.class.getName(), "--pss-backup", "pss-backup.sql.gz")
                .redirectInput(answer.toFile()), 60);
        assertTrue(output.contains("Restore PSS database from backup file: 'pss-backup.sql'")
                && output.contains("This will DESTROY THE EXISTING DATABASE.")
                && output.contains("Cause: User cancelled the restore operation"), output);
    }

    /** A cancelled restore is reported as failed, by its banner and by its exit status. */
    @Test
    void cancelledRestoreIsReportedAsFailed(@TempDir Path dir) throws Exception {
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("pss-backup.sql.gz")))) {
            out.write("select 1;\n".getBytes());
        }
        Path answer = Files.writeString(dir.resolve("answer"), "no\n");
        Path log = dir.resolve("restore.log");
        Process process = ToolProcess.builder(dir, RestoreDatabase.class.getName(), "--pss-backup", "pss-backup.sql.gz")
                .redirectInput(answer.toFile()).redirectOutput(log.toFile()).start();
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        if (!ended) {
            process.destroyForcibly().waitFor();
        }
        String output = Files.readString(log);
        assertTrue(ended && process.exitValue() != 0 && output.contains("Database restore FAILED")
                && !output.contains("Database restore SUCCEEDED"), output);
    }
}
