/*
 * Shows every application status warning known to the monitor session in a frame: a table of
 * warnings above a detail pane, with a Close button. setAppMonitor loads the current list, and
 * open then shows the frame and can preselect one warning. When a row is selected, its full report
 * goes to the WarningDisplay and, if it was unread, the session is told it has been read. Update
 * events from the session add or update rows as they arrive. serverLost clears the table, drops
 * the session and disposes of the frame on the Swing event thread.
 */
package com.albenex.pss.manager.ui.monitor;

import com.albenex.pss.manager.model.monitor.AppMonitorSession;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateEvent;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateListener;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.ui.ListTable;
import com.albenex.pss.manager.ui.Ui;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Dialog for viewing all the known application status warnings. */
public class AppStatusBrowser extends UiFrame
                              implements ActionListener, AppMonitorUpdateListener {
    private static final long serialVersionUID = 1L;

    private final static Log LOG = Log.makeLog();

    /**
     * Null until setAppMonitor is called, and null again after serverLost; open does nothing while
     * it is null.
     */
    private transient AppMonitorSession appMonitor;
    private WarningsTableModel warningTableModel;
    private ListTable<Warning> warningTable;
    private transient WarningDisplay warningDisplay;
    private JButton closeBtn;

    public AppStatusBrowser(Ui ui) {
        super(ui, "Application Warnings");
        // Registers for warning add, delete and update events before the table model exists;
        // initialise creates the model a few lines later.
        this.ui.addListener(AppMonitorUpdateListener.class, this);
        this.setIconImages(ui.getIconImages());
        initialise();
        // pack sizes the frame from the preferred sizes of the table, the split pane and the
        // button row built by initialise.
        pack();
        setLocationByPlatform(true);
    }

    public void setAppMonitor(AppMonitorSession appMonitor) throws RemoteException {
        this.appMonitor = appMonitor;
        // The session's warnings are copied into a fresh list before the table is refreshed. This
        // must happen before open, or open shows nothing.
        warningTableModel.refresh(new ArrayList<Warning>(appMonitor.getAppStatusWarnings()));
    }

    public void open(Warning atWarning) {
        // Without a session the call is ignored, so the frame never opens empty. The row is
        // selected after the frame is visible, and that selection triggers warningSelected through
        // the selection listener.
        if (appMonitor != null) {
            this.setVisible(true);
            if (atWarning != null) {
                warningTable.setSelectedRow(atWarning);
            }
        }
    }

    private void initialise() {
        Container container = new Container();
        container.setLayout(new BorderLayout());
        container.add(getInputPane(),   BorderLayout.CENTER);
        container.add(getButtonPanel(), BorderLayout.SOUTH);
        this.setContentPane(container);
    }

    private Container getInputPane() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        //Warnings table -----------------

        warningTableModel = new WarningsTableModel(ui.getBundle());
        warningTable = new ListTable<Warning>(warningTableModel, 5);
        warningTable.setCellRenderer(new WarningsTableCellRenderer(warningTableModel));
        warningTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        warningTable.setFillsViewportHeight(true);
        warningTable.setRowSelectionAllowed(true);
        warningTable.setSelectionBackground(new Color(0xFF, 0xFF, 0x80));
        warningTable.setSelectionForeground(Color.BLACK);

        // Intermediate events fired while the selection is still adjusting are skipped, so the
        // display and the read marking react once per final selection.
        warningTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    Warning warning = getSelectedWarning();
                    warningSelected(warning);
                }
            }
        });

        JScrollPane scrWarnings = new JScrollPane(warningTable,
                            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // JSplitPane honours minimum sizes, so the divider cannot squeeze the table below this
        // size.
        scrWarnings.setMinimumSize(new Dimension(350, 100));

        warningDisplay = new WarningDisplay(this);
        warningDisplay.setEmptyWarningMessage("Select a status message entry to see its full report.");

        JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                                       scrWarnings, warningDisplay.getDisplayComponent());
        panel.add(sp, BorderLayout.CENTER);

        // Fills the detail pane with the empty-warning message. Passing null also skips the
        // session call in warningSelected, which matters because no session is set while the
        // constructor runs.
        warningSelected(null/*no initial selection*/);

        return panel;
    }

    /** Get the selected warning. */
    private Warning getSelectedWarning() {
        // getSelectedRow returns -1 when no row is selected, and the result then depends on how
        // getRow treats that index.
        return warningTableModel.getRow(warningTable.getSelectedRow());
    }

    private Component getButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        closeBtn = new JButton("Close");
        closeBtn.addActionListener(this);
        panel.add(closeBtn);
        return panel;
    }

    /** Event handler - called when the user selects a warning
     * from the table (or when the dialog opens and the initial
     * warning is selected).
     */
    private void warningSelected(Warning warning) {
        // The display is updated first, so it still shows the warning even if reporting it as read
        // fails below.
        warningDisplay.setWarning(warning);
        // Only a warning that is non-null and still unread is reported to the session, so
        // reselecting a read warning makes no remote call.
        if ((warning != null) && !warning.isRead()) {
            try {
                appMonitor.appStatusWarningRead(warning);
            } catch (RemoteException x) {
                // A remote failure is reported through the Ui, not thrown, so the selection
                // listener keeps working.
                ui.error(x);
            }
        }
    }

    /** Implements ActionListener to be notified if the buttons were clicked */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == closeBtn) {
            // Close only hides the frame, so it can be shown again by open; disposal happens only
            // in serverLost.
            setVisible(false);
        }
    }

    public void quit() {
        serverLost();
    }

    private void serverLost() {
        LOG.info("Server lost...");
        // The teardown is posted to the Swing event thread, so quit can be called from any thread.
        // Inside it the table is emptied and the frame hidden before the session is cleared and
        // the frame disposed.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                warningTableModel.refresh(new ArrayList<Warning>());
                setVisible(false);
                // After this, open ignores further calls because appMonitor is null.
                appMonitor = null;
                dispose();
                LOG.info("AppStatusBrowser disposed of.");
            }
        });
    }

    // AppMonitorUpdateListener interface -------------------------------------

    /** Implements AppMonitorUpdateListener interface to be advised of changes
     * to the application status warning set.
     */
    public void appMonitorEvent(AppMonitorUpdateEvent event) {
        // Added warnings are inserted, while deleted and updated ones both go through update and
        // differ only in the flag passed; other event types are ignored.
        switch (event.eventType) {

            case WARNING_ADDED:
                LOG.info("appMonitorWarningAdded");
                warningTableModel.add(event.warning, true);
                break;

            case WARNING_DELETED:
                LOG.info("appMonitorWarningDeleted");
                warningTableModel.update(event.warning, true);
                break;

            case WARNING_UPDATED:
                LOG.info("appMonitorWarningUpdated");
                warningTableModel.update(event.warning, false);
                break;

            default:
                //NOP
        }
    }
}
