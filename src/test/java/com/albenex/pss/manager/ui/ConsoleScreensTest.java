package com.albenex.pss.manager.ui;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.RmiUiClientTest;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.manager.ui.audit.AuditLogViewer;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.ui.monitor.AppStatusBrowser;
import com.albenex.pss.manager.ui.search.SearchLogDialog;
import com.albenex.pss.manager.model.search.LogSearchTerms;
import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The admin console's screens on the administrator's RMI session with the started service. Windows need a display
 * (e.g. xvfb-run); without one the tests are skipped.
 */
public class ConsoleScreensTest {

    /** What the console would have shown the user as errors. */
    public static final List<String> errors = new CopyOnWriteArrayList<>();
    public static Ui ui;
    public static PssServerSession session;

    @BeforeEach
    void setUp() throws Exception {
        console();
    }

    /** The console on the administrator's session, with no errors shown yet. */
    public static void console() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        if (ui == null) {
            session = RmiUiClientTest.adminSession();
            ui = new Ui(UiBundle.getAccessor(UiBundle.FALLBACK_LOCALE_NAME), new ServerAddress("127.0.0.1", 1099, false), session) {
                @Override
                public void error(Throwable t) {
                    errors.add(String.valueOf(t));
                }

                @Override
                public void errorBox(Component parent, String title, String message) {
                    errors.add(title + ": " + message);
                }
            };
            ui.setAppMonitor(session);
        }
        errors.clear();
    }

    public static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    @Test
    void homePanelOpensTheServersWebAddress() throws Exception {
        HomePanel panel = new HomePanel(new UiFrame(ui, "home"), 5);
        panel.logicInitComplete();
        panel.launchWebSite();
        // no browser on this display: the console says which address it could not open
        assertEquals(List.of("Browser error: Unable to open web browser for " + session.getMainWebUri()), errors);
    }

    @Test
    void exportsPanelListsTheServersExportJobs() throws Exception {
        ExportsPanel panel = new ExportsPanel(new UiFrame(ui, "exports"), 5);
        // a failed search shows a modal error box
        assertTimeoutPreemptively(Duration.ofSeconds(30), panel::logicInitComplete);
        assertEquals(session.findExportJobs(false, false, null, null).size(), find(panel, JTable.class).get(0).getRowCount());
        assertTrue(errors.isEmpty(), errors.toString());
    }

    @Test
    void auditLogViewerShowsThisWeeksEntries() throws Exception {
        AuditLogViewer viewer = new AuditLogViewer(ui);
        viewer.setVisible(true);
        viewer.setVisible(false);
        // at least the administrator's logins; each entry is shown and, when selected, described
        JTable table = find(viewer.getContentPane(), JTable.class).get(0);
        boolean admin = false;
        for (int r = 0; r < table.getRowCount(); r++) {
            admin |= String.valueOf(table.getValueAt(r, 3)).contains(StartedService.ADMIN);
            table.setRowSelectionInterval(r, r);
        }
        assertTrue(admin, table.getRowCount() + " entries");
        assertTrue(errors.isEmpty(), errors.toString());
    }

    @Test
    void searchLogDialogNarrowsTheAuditLogToAUser() throws Exception {
        SearchLogDialog dialog = new SearchLogDialog(new UiFrame(ui, "search"), LogSearchTerms.forLastWeek());
        // device, type and user choices, each with its "any" entry first; the users hold the administrator
        JComboBox<?> users = find(dialog.getContentPane(), JComboBox.class).stream()
                .filter(c -> c.getItemCount() > 0 && "Any user".equals(String.valueOf(c.getItemAt(0)))).findFirst().orElseThrow();
        for (int i = 1; i < users.getItemCount(); i++) {
            if (((AuditFilterUser) users.getItemAt(i)).getFullUsername().contains(StartedService.ADMIN)) {
                users.setSelectedIndex(i);
            }
        }
        assertTrue(users.getSelectedIndex() > 0, "no administrator among " + users.getItemCount() + " users");
        ((InputDialog) dialog).okay();
        assertTrue(dialog.wasOkPressed(), errors.toString());

        AuditLogViewer viewer = new AuditLogViewer(ui, null, dialog.getSearchTerms());
        viewer.setVisible(true);
        viewer.setVisible(false);
        JTable table = find(viewer.getContentPane(), JTable.class).get(0);
        assertTrue(table.getRowCount() > 0);
        for (int r = 0; r < table.getRowCount(); r++) {
            assertTrue(String.valueOf(table.getValueAt(r, 3)).contains(StartedService.ADMIN), String.valueOf(table.getValueAt(r, 3)));
        }
        assertTrue(errors.isEmpty(), errors.toString());
    }

    @Test
    void settingsDialogSavesTheSettingsBack() throws Exception {
        ConfigureDialog dialog = new ConfigureDialog(new UiFrame(ui, "settings"));
        dialog.pack();
        assertTimeoutPreemptively(Duration.ofSeconds(60), dialog::okay);
        assertTrue(errors.isEmpty(), errors.toString());
        // closed (no longer displayable) only once the server took the settings
        assertFalse(dialog.isDisplayable());
    }

    @Test
    void appStatusBrowserShowsTheServersWarnings() throws Exception {
        AppStatusBrowser browser = new AppStatusBrowser(ui);
        browser.setAppMonitor(session);
        browser.dispose();
        assertEquals(session.getAppStatusWarningCount(), find(browser.getContentPane(), JTable.class).get(0).getRowCount());
    }
}
