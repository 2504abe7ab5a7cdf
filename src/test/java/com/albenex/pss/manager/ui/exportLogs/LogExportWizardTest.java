package com.albenex.pss.manager.ui.exportLogs;

import com.albenex.pss.manager.ui.ConsoleScreensTest;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.util.OsUtil;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The log export wizard's export: the service's log, fetched through the console's session, zipped on the desktop. */
class LogExportWizardTest {

    @Test
    void exportZipsTheServiceLogOnTheDesktop() throws Exception {
        ConsoleScreensTest.console();
        LogExportWizard wizard = new LogExportWizard(new UiFrame(ConsoleScreensTest.ui, "logs"));
        File[] before = OsUtil.getDesktopFolder().listFiles();
        wizard.doLogExport("test notes");
        assertEquals(LogExportWizard.Status.OK, wizard.status, wizard.progressField.getText());
        File zip = null;
        for (File f : OsUtil.getDesktopFolder().listFiles()) {
            if (f.getName().startsWith("pss_logs_") && f.getName().endsWith(".zip") && !java.util.Arrays.asList(before).contains(f)) {
                zip = f;
            }
        }
        assertNotNull(zip, wizard.progressField.getText());
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry serviceLog = z.stream().filter(e -> e.getName().endsWith("service.log")).findFirst().orElseThrow();
            String text = new String(z.getInputStream(serviceLog).readAllBytes());
            assertTrue(text.contains("PssService"), text);
        } finally {
            zip.delete();
        }
    }
}
