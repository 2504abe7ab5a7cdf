/*
 * Opens the admin console's main window once, on an administrator's RMI session with the started
 * service, and drives its screens through Swing. Tests find components by walking container trees
 * and act on them on the event dispatch thread through onEdt. Clicks that open modal windows are
 * queued with invokeLater, and the test then polls the showing windows until the expected one
 * appears. A Ui subclass records what the console would have shown as errors in a shared list,
 * which is cleared before each test. ui, session and mainWindow are static and reused by every
 * test, so a window left open affects later tests.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.RmiUiClientTest;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.manager.ui.audit.AuditLogViewer;
import com.albenex.pss.manager.ui.monitor.AppStatusBrowser;
import com.albenex.pss.manager.ui.monitor.AppStatusButton;
import com.albenex.pss.manager.ui.search.SearchLogDialog;
import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The admin console's main window on the administrator's RMI session with the started service, each screen opened
 * from it. Windows need a display (e.g. xvfb-run); without one the tests are skipped.
 */
public class ConsoleScreensTest {

    /** What the console would have shown the user as errors. */
    public static final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * Set once by console together with session and mainWindow; null means the console has not
     * been opened yet in this JVM.
     */
    public static Ui ui;
    public static PssServerSession session;
    public static MainWindow mainWindow;

    /**
     * Every test starts from the open console with an empty error list.
     */
    @BeforeEach
    void setUp() throws Exception {
        console();
    }

    /** The console's main window on the administrator's session, with no errors shown yet. */
    public static void console() throws Exception {
        // When no display is present this marks the test as skipped rather than failed, before any
        // RMI session is opened.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // Only the first test to run opens the session and the main window; later tests reuse
        // them.
        if (ui == null) {
            session = RmiUiClientTest.adminSession();
            // Port 1099 is the standard RMI registry port, on the local host where the started
            // service runs.
            ui = new Ui(UiBundle.getAccessor(UiBundle.FALLBACK_LOCALE_NAME), new ServerAddress("127.0.0.1", 1099, false), session) {
                // Errors are recorded as strings instead of being shown, so no error box blocks
                // the test and tests can compare exact messages.
                @Override
                public void error(Throwable t) {
                    errors.add(String.valueOf(t));
                }

                @Override
                public void errorBox(Component parent, String title, String message) {
                    errors.add(title + ": " + message);
                }
            };
            // The main window is built and shown on the event dispatch thread, as Swing requires.
            onEdt(() -> {
                mainWindow = new MainWindow(ui);
                mainWindow.setVisible(true);
            });
        }
        // Cleared on every call, so the list holds only what the current test caused.
        errors.clear();
    }

    /**
     * Depth-first search that also descends into matching containers; get(0) on the result is the
     * first match in that pre-order, and no match gives an empty list.
     */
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

    /** Runs Swing work on the event dispatch thread (off it, Swing may deadlock), rethrowing what it threw. */
    public static void onEdt(Executable work) throws Exception {
        // One-element array so the lambda can hand the throwable back to the calling thread.
        Throwable[] thrown = new Throwable[1];
        // invokeAndWait blocks until the work has run; it cannot be called from the event dispatch
        // thread itself.
        SwingUtilities.invokeAndWait(() -> {
            try {
                work.execute();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        // Assertion errors and exceptions thrown on the event thread are rethrown here, so a
        // failed assertEquals inside onEdt fails the test instead of being lost.
        if (thrown[0] instanceof Exception) {
            throw (Exception) thrown[0];
        } else if (thrown[0] != null) {
            throw (Error) thrown[0];
        }
    }

    /** Chooses the main window's menu item (later, on the event thread: the window it opens may be modal). */
    public static void menu(String item) {
        // invokeLater returns at once, so a modal window opened by the click does not block the
        // test thread; callers then wait for it with showing.
        SwingUtilities.invokeLater(() -> {
            // Only the first menu is searched; an item text that is not found clicks nothing, and
            // the following showing call then fails after its wait.
            JMenu tools = mainWindow.getJMenuBar().getMenu(0);
            for (int i = 0; i < tools.getItemCount(); i++) {
                // Every item whose text matches exactly is clicked.
                if (item.equals(tools.getItem(i).getText())) {
                    tools.getItem(i).doClick();
                }
            }
        });
    }

    /** The showing window that the test looks for, waited for up to 30 s. */
    public static <T extends Window> T showing(Class<T> type, Predicate<T> which) throws Exception {
        // 300 polls at 100 ms each give the 30 s limit; each poll reads the window list on the
        // event thread.
        for (int i = 0; i < 300; i++) {
            List<T> found = new ArrayList<>();
            onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    // isShowing skips windows that were disposed or hidden, such as those left
                    // over from earlier tests.
                    if (type.isInstance(w) && w.isShowing() && which.test(type.cast(w))) {
                        found.add(type.cast(w));
                    }
                }
            });
            if (!found.isEmpty()) {
                // If several windows match, the first in Window.getWindows order is returned.
                return found.get(0);
            }
            Thread.sleep(100);
        }
        // The recorded errors are included because an error the console reported usually explains
        // why the window never appeared.
        throw new AssertionError("no " + type.getSimpleName() + " shown; " + errors);
    }

    public static <T extends Window> T showing(Class<T> type) throws Exception {
        return showing(type, w -> true);
    }

    /**
     * First button whose text is exactly this; orElseThrow fails the test when there is none.
     */
    private static JButton button(Container in, String text) {
        return find(in, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    @Test
    void loginRefusesAWrongPasswordAndAsksAgain() throws Exception {
        // logIn runs on its own thread because it blocks until its dialog is answered, which the
        // test does from here.
        Future<PssServerSession> login = Executors.newSingleThreadExecutor().submit(() -> MainWindow.logIn(RmiUiClientTest.connect()));
        // The login dialog is recognised by its password field.
        JDialog dialog = showing(JDialog.class, d -> !find(d.getContentPane(), JPasswordField.class).isEmpty());
        onEdt(() -> {
            // The first text field is filled in as the user name.
            find(dialog.getContentPane(), JTextField.class).get(0).setText(StartedService.ADMIN);
            find(dialog.getContentPane(), JPasswordField.class).get(0).setText("wrong");
            button(dialog.getContentPane(), "OK").doClick();
        });
        // A wrong password brings up the refusal dialog; disposing it lets the login ask again.
        JDialog refused = showing(JDialog.class, d -> "Login refused".equals(d.getTitle()));
        onEdt(refused::dispose);
        JDialog again = showing(JDialog.class, d -> !find(d.getContentPane(), JPasswordField.class).isEmpty());
        onEdt(() -> {
            // The second prompt must not keep the rejected password.
            assertEquals("", new String(find(again.getContentPane(), JPasswordField.class).get(0).getPassword()));
            button(again.getContentPane(), "Cancel").doClick();
        });
        // Cancelling the second prompt makes logIn return null, waited for at most 30 s.
        assertNull(login.get(30, TimeUnit.SECONDS));
    }

    @Test
    void homePanelOpensTheServersWebAddress() throws Exception {
        // Clicks the first button found inside the home panel.
        onEdt(() -> find(find(mainWindow.getContentPane(), HomePanel.class).get(0), JButton.class).get(0).doClick());
        // no browser on this display: the console says which address it could not open
        assertEquals(List.of("Browser error: Unable to open web browser for " + session.getMainWebUri()), errors);
    }

    @Test
    void exportsPanelListsAnExportJobAndCancelsIt() throws Exception {
        // a job awaiting confirmation (made in the database: creating one needs the incidents licence)
        String signature = "CON" + System.nanoTime();
        // The id is the largest existing id plus 1000 (42 gives 1042, an empty table gives 1000),
        // and a nanoTime signature makes the job unique to this run.
        try (Connection db = StartedService.get().database(); PreparedStatement insert = db.prepareStatement("insert into export_job (id, "
                + "version, automatic, for_dmz_export_server, content_flags, failed_retry_count, created_by, description, signature, state, "
                + "priority, job_creation_time_stamp, owner_id, export_profile_id) select coalesce(max(j.id), 0) + 1000, 0, false, false, 0, 0, "
                + "?, 'console export', ?, 6, 1, now(), (select id from pss_user where username = ?), (select id from export_profile where "
                + "type = ? limit 1) from export_job j")) {
            insert.setString(1, StartedService.ADMIN);
            insert.setString(2, signature);
            insert.setString(3, StartedService.ADMIN);
            // The profile type is matched by enum ordinal, so this lookup depends on the order of
            // ExportProfileType's constants.
            insert.setInt(4, ExportProfileType.EVIDENCE_EXPORT.ordinal());
            insert.executeUpdate();
        }
        List<Object> row = new ArrayList<>();
        onEdt(() -> {
            ExportsPanel panel = find(mainWindow.getContentPane(), ExportsPanel.class).get(0);
            // typing a signature searches for it
            find(panel, JTextField.class).get(0).setText(signature);
            JTable table = find(panel, JTable.class).get(0);
            // Reads the first five columns of the first row, assuming the signature search leaves
            // this job first in the table.
            for (int c = 0; c < 5; c++) {
                row.add(table.getValueAt(0, c));
            }
            // Cancel job acts on the selected row, so row 0 is selected first.
            table.setRowSelectionInterval(0, 0);
            button(panel, "Cancel job").doClick();
        });
        assertEquals(List.of(signature, "console export", ExportProfileType.EVIDENCE_EXPORT, ExportJob.ExportJobState.AWAITING_CONFIRMATION,
                StartedService.ADMIN), row);
        assertTrue(errors.isEmpty(), errors.toString());
        // Checks through the RMI session that the cancel reached the server, not just the table.
        assertEquals(ExportJob.ExportJobState.CANCELLED, session.findExportJobs(true, true, signature, null).get(0).getState());
        // the web API lists it too, with its profile and owner
        HttpResponse<String> list = StartedService.get().send("GET", "/api/exports?includeOld=true", null);
        // The web API lists the same job, including old ones.
        assertTrue(list.statusCode() == 200 && list.body().contains(signature), list.body());
    }

    @Test
    void auditLogViewerShowsThisWeeksEntries() throws Exception {
        // The menu item is found by its exact English text.
        menu("Audit log...");
        AuditLogViewer viewer = showing(AuditLogViewer.class);
        onEdt(() -> {
            // at least the administrator's logins; each entry is shown and, when selected, described
            JTable table = find(viewer.getContentPane(), JTable.class).get(0);
            // Column 3 holds the user; any row naming the administrator is enough.
            boolean admin = false;
            for (int r = 0; r < table.getRowCount(); r++) {
                admin |= String.valueOf(table.getValueAt(r, 3)).contains(StartedService.ADMIN);
                // Selecting each row in turn makes the viewer describe every entry, and any
                // failure while doing so would show up in errors.
                table.setRowSelectionInterval(r, r);
            }
            // The viewer is disposed before asserting, so a failure does not leave it open for
            // later tests.
            viewer.dispose();
            assertTrue(admin, table.getRowCount() + " entries");
        });
        assertTrue(errors.isEmpty(), errors.toString());
    }

    @Test
    void auditLogViewerShowsTheOutputOfAReport() throws Exception {
        // a finished sites report, which writes an HTML page; its audit entries name the report job
        StartedService s = StartedService.get();
        // A nanoTime suffix makes the report name unique, so the audit row found below belongs to
        // this report.
        String name = "console-" + System.nanoTime();
        HttpResponse<String> created = s.send("POST", "/api/reports/create", "{\"reportType\":\"SITES\",\"name\":\""
                + name + "\",\"startDate\":\"" + LocalDate.now().minusDays(7) + "\",\"endDate\":\"" + LocalDate.now() + "\"}");
        assertEquals(200, created.statusCode(), created.body());
        String report = "/api/reports/" + JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsLong();
        // Polls up to 60 times at 500 ms until the status is READY or FAILED; (?s) lets .* match
        // across line breaks in the body.
        for (int i = 0; i < 60 && !s.send("GET", report, null).body().matches("(?s).*\"status\":\"(READY|FAILED)\".*"); i++) {
            Thread.sleep(500);
        }
        // The service log is included in the failure message to explain a failed or unfinished
        // report.
        assertTrue(s.send("GET", report, null).body().contains("\"status\":\"READY\""), "see " + s.log());
        String page = s.send("GET", report + "/view/report.html", null).body();

        menu("Audit log...");
        AuditLogViewer viewer = showing(AuditLogViewer.class);
        JButton[] view = new JButton[1];
        onEdt(() -> {
            JTable table = find(viewer.getContentPane(), JTable.class).get(0);
            // The loop stops at the first row whose column 4 contains the report name, because the
            // selection is no longer -1 after that.
            for (int r = 0; r < table.getRowCount() && table.getSelectedRow() == -1; r++) {
                if (String.valueOf(table.getValueAt(r, 4)).contains(name)) {
                    table.setRowSelectionInterval(r, r);
                }
            }
            view[0] = button(viewer.getContentPane(), "View this file");
            // The View this file button must be visible and enabled for the selected entry; the
            // row index and errors explain a failure.
            assertTrue(view[0].isVisible() && view[0].isEnabled(), "row " + table.getSelectedRow() + ", " + errors);
        });
        // the file opens in a modal dialog
        SwingUtilities.invokeLater(view[0]::doClick);
        ViewFileDialog file = showing(ViewFileDialog.class);
        String[] shown = new String[1];
        onEdt(() -> {
            shown[0] = find(file.getContentPane(), JTextArea.class).get(0).getText();
            file.dispose();
            viewer.dispose();
        });
        // Both texts are stripped because leading and trailing whitespace may differ between the
        // web page and the text area.
        assertEquals(page.strip(), shown[0].strip());
        assertTrue(shown[0].contains(name), shown[0]);
        assertTrue(errors.isEmpty(), errors.toString());
    }

    @Test
    void searchLogDialogNarrowsTheAuditLogToAUser() throws Exception {
        menu("Audit log...");
        AuditLogViewer viewer = showing(AuditLogViewer.class);
        // The click is queued because the search dialog may be modal and would otherwise block the
        // test thread.
        SwingUtilities.invokeLater(button(viewer.getContentPane(), "Search...")::doClick);
        SearchLogDialog dialog = showing(SearchLogDialog.class);
        onEdt(() -> {
            // device, type and user choices, each with its "any" entry first; the users hold the administrator
            JComboBox<?> users = find(dialog.getContentPane(), JComboBox.class).stream()
                    .filter(c -> c.getItemCount() > 0 && "Any user".equals(String.valueOf(c.getItemAt(0)))).findFirst().orElseThrow();
            // Starts at 1 to skip the Any user entry; if several users match, the last one stays
            // selected.
            for (int i = 1; i < users.getItemCount(); i++) {
                // Entries after the first are read as AuditFilterUser, whose full name may include
                // more than the user name.
                if (((AuditFilterUser) users.getItemAt(i)).getFullUsername().contains(StartedService.ADMIN)) {
                    users.setSelectedIndex(i);
                }
            }
            // Fails if no entry named the administrator, so the selection stayed on Any user.
            assertTrue(users.getSelectedIndex() > 0, "no administrator among " + users.getItemCount() + " users");
            ((InputDialog) dialog).okay();
        });
        // the viewer searches again with the dialog's terms once the dialog is closed
        onEdt(() -> {
            // Once the dialog is closed the viewer has searched again, and every row must name the
            // administrator in column 3.
            JTable table = find(viewer.getContentPane(), JTable.class).get(0);
            // Disposed before the assertions, so a failure does not leave the viewer open.
            viewer.dispose();
            assertTrue(table.getRowCount() > 0);
            for (int r = 0; r < table.getRowCount(); r++) {
                assertTrue(String.valueOf(table.getValueAt(r, 3)).contains(StartedService.ADMIN), String.valueOf(table.getValueAt(r, 3)));
            }
        });
        assertTrue(errors.isEmpty(), errors.toString());
    }

    @Test
    void settingsDialogSavesTheSettingsBack() throws Exception {
        // Opens the dialog by the exact menu text; showing waits for it because it may be modal.
        menu("Manager settings...");
        ConfigureDialog dialog = showing(ConfigureDialog.class);
        // okay is called on the event thread, like a click on the dialog's OK button.
        onEdt(dialog::okay);
        assertTrue(errors.isEmpty(), errors.toString());
        // closed (no longer displayable) only once the server took the settings
        onEdt(() -> assertFalse(dialog.isDisplayable()));
    }

    @Test
    void appStatusButtonOpensTheServersWarnings() throws Exception {
        // Clicks the first status button found in the main window.
        onEdt(() -> find(mainWindow.getContentPane(), AppStatusButton.class).get(0).doClick());
        AppStatusBrowser browser = showing(AppStatusBrowser.class);
        int[] rows = new int[1];
        onEdt(() -> {
            rows[0] = find(browser.getContentPane(), JTable.class).get(0).getRowCount();
            browser.dispose();
        });
        // Compares with the server's warning count read after the browser closed, which assumes
        // the count did not change in between.
        assertEquals(session.getAppStatusWarningCount(), rows[0]);
    }
}
