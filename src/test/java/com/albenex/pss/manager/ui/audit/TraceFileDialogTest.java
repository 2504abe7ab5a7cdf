/*
 * Drives the trace-by-checksum dialog against the running console. An export event carrying one
 * temp file's digest is logged, and then the dialog searches once for that file and once for a
 * file with other contents. trace opens the dialog from the menu and submits it on the event
 * thread. It then polls the status label until the search ends and returns the report text. The
 * known file's report must hold the logged text, the unknown file's must say there is no record,
 * and the console's error list must stay empty.
 */
package com.albenex.pss.manager.ui.audit;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.filesystem.PssFileDigester;
import com.albenex.pss.manager.ui.ConsoleScreensTest;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tracing a file by its checksum: a file whose checksum the server audited (here the console logs an audit log
 * export with the file's digest) is found again; a file the server never saw is reported unknown.
 */
class TraceFileDialogTest {

    @Test
    void auditedFileIsTracedByItsChecksum() throws Exception {
        ConsoleScreensTest.console();
        File known = Files.createTempFile("trace-known", ".mp4").toFile();
        // The nanoTime suffix makes the contents differ from files of earlier runs and from the
        // other file here.
        Files.writeString(known.toPath(), "traced " + System.nanoTime());
        File unknown = Files.createTempFile("trace-unknown", ".mp4").toFile();
        Files.writeString(unknown.toPath(), "never seen " + System.nanoTime());
        String text = "Audit log exported to " + known.getName();
        // The entry carries the first digest in preference order, and its text is what the known
        // file's report is checked for.
        ConsoleScreensTest.session.log(AuditLog.exportEvent(AuditEntry.EventType.EXPORT_AUDIT_LOG, ConsoleScreensTest.session.getAuditSession(),
                null, text, PssFileDigester.createDigests(known, DigestController.DIGESTS_BY_PREFERENCE).get(0)));

        // trace polls with no limit of its own, so this timeout stops a search that never
        // finishes.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            String found = trace(known);
            assertTrue(found.contains(text), found);
            String notFound = trace(unknown);
            assertTrue(notFound.contains("There is no record of a file"), notFound);
        });
        assertTrue(ConsoleScreensTest.errors.isEmpty(), ConsoleScreensTest.errors.toString());
    }

    /** Searches for the file in the dialog opened from the main window (driven on the event thread); the report shown (its white space as single blanks). */
    private static String trace(File file) throws Exception {
        ConsoleScreensTest.menu("Trace file by checksum...");
        TraceFileDialog[] dialog = {ConsoleScreensTest.showing(TraceFileDialog.class)};
        SwingUtilities.invokeAndWait(() -> {
            // The first text field takes the path and the Search button is clicked, both on the
            // event thread.
            ConsoleScreensTest.find(dialog[0].getContentPane(), JTextField.class).get(0).setText(file.getPath());
            ConsoleScreensTest.find(dialog[0].getContentPane(), JButton.class).stream().filter(b -> "Search".equals(b.getText()))
                    .findFirst().orElseThrow().doClick();
        });
        // A one-element array, because the lambda below reassigns the status.
        String[] status = {""};
        // Polls every 100 ms until a label starts with either closing phrase; "" means no such
        // label yet.
        while (!status[0].startsWith("The following") && !status[0].startsWith("Checksum search complete")) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> status[0] = ConsoleScreensTest.find(dialog[0].getContentPane(), JLabel.class).stream()
                    .map(JLabel::getText).filter(t -> t != null && (t.startsWith("The following") || t.startsWith("Checksum search complete")))
                    .findFirst().orElse(""));
        }
        // A short pause after the status appears, before the table and report are read.
        Thread.sleep(200);
        Object[] shown = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            // The dialog is disposed first, and its content pane is still read afterwards.
            dialog[0].dispose();
            shown[0] = ConsoleScreensTest.find(dialog[0].getContentPane(), JTable.class).get(0).getRowCount();
            shown[1] = ConsoleScreensTest.find(dialog[0].getContentPane(), JEditorPane.class).get(0).getText();
        });
        // "The following" must go with a non-empty result table, and "Checksum search complete"
        // with an empty one.
        assertEquals(status[0].startsWith("The following"), (int) shown[0] > 0, status[0]);
        // Collapses whitespace, e.g. "Audit log\n   exported" becomes "Audit log exported", so
        // contains(text) matches across line breaks.
        return ((String) shown[1]).replaceAll("\\s+", " ");
    }
}
