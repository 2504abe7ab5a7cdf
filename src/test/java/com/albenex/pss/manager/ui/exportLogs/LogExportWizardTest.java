/*
 * Runs the log export wizard from the console menu, waits for the message box that reports the
 * result, and then finds the new pss_logs_ zip on the desktop. The zip's service.log entry must
 * mention PssService, and the zip is deleted afterwards.
 */
package com.albenex.pss.manager.ui.exportLogs;

import com.albenex.pss.manager.ui.ConsoleScreensTest;
import com.albenex.pss.manager.util.OsUtil;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The log export wizard, opened from the main window: the service's log, fetched through the console's session,
 * zipped on the desktop.
 */
class LogExportWizardTest {

    @Test
    void exportZipsTheServiceLogOnTheDesktop() throws Exception {
        ConsoleScreensTest.console();
        // The desktop listing taken before the export, so the new zip can be told apart from older
        // ones.
        File[] before = OsUtil.getDesktopFolder().listFiles();
        ConsoleScreensTest.menu("Export log files...");
        JDialog wizard = ConsoleScreensTest.showing(JDialog.class, d -> "Export Logs Wizard".equals(d.getTitle()));
        ConsoleScreensTest.onEdt(() -> ConsoleScreensTest.find(wizard.getContentPane(), JButton.class).stream()
                .filter(b -> "Next >".equals(b.getText())).findFirst().orElseThrow().doClick());
        // the export runs on its own thread and tells its result in a message box
        JDialog result = ConsoleScreensTest.showing(JDialog.class, d -> d.getTitle().startsWith("Export log"));
        String[] shown = new String[2];
        ConsoleScreensTest.onEdt(() -> {
            shown[0] = String.valueOf(ConsoleScreensTest.find(result.getContentPane(), JOptionPane.class).get(0).getMessage());
            // The wizard's text areas, kept only as failure diagnostics.
            shown[1] = ConsoleScreensTest.find(wizard.getContentPane(), JTextArea.class).stream().map(JTextArea::getText).toList().toString();
            result.dispose();
            wizard.dispose();
        });
        assertTrue(shown[0].startsWith("The logs have been successfully exported"), shown[0] + " " + shown[1]);
        File zip = null;
        for (File f : OsUtil.getDesktopFolder().listFiles()) {
            // Takes a matching zip that was not listed before; if several are new, the last one
            // iterated wins.
            if (f.getName().startsWith("pss_logs_") && f.getName().endsWith(".zip") && !Arrays.asList(before).contains(f)) {
                zip = f;
            }
        }
        assertNotNull(zip, shown[1]);
        try (ZipFile z = new ZipFile(zip)) {
            // The first entry whose name ends in service.log; orElseThrow fails the test if there
            // is none.
            ZipEntry serviceLog = z.stream().filter(e -> e.getName().endsWith("service.log")).findFirst().orElseThrow();
            String text = new String(z.getInputStream(serviceLog).readAllBytes());
            assertTrue(text.contains("PssService"), text);
        } finally {
            // In finally, so the zip is removed even when an assertion fails.
            zip.delete();
        }
    }
}
