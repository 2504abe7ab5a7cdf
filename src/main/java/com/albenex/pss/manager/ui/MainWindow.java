/*
 * Holds the admin console's entry point and main window. main starts logging and the look and
 * feel, connects over RMI to the address in the RMI settings, and asks the user to log in through
 * logIn. It then builds the window on the event thread. The constructor registers itself and the
 * application monitor with Ui, adds the two panels as tabs and the warnings button, and sets up
 * the Tools menu. Closing the window shuts the Ui down and ends the process.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.ClientConnectInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.RmiHelper;
import com.albenex.pss.manager.clientserver.RmiOverrideSocketFactory;
import com.albenex.pss.manager.clientserver.RmiUiClient;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.manager.ui.audit.AuditLogViewer;
import com.albenex.pss.manager.ui.audit.TraceFileDialog;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.ui.components.UiMenu;
import com.albenex.pss.manager.ui.components.UiMenuItem;
import com.albenex.pss.manager.ui.exportLogs.LogExportWizard;
import com.albenex.pss.manager.ui.monitor.AppStatusButton;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.service.PssServerRemote;
import com.albenex.pss.service.RmiSettings;
import com.albenex.pss.util.PssLog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.rmi.RemoteException;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The admin console's start and main window. The start finds the service over RMI (at the address of its RMI
 * settings), logs in, and opens this window: the home and exports panels as tabs, the application warnings
 * button, and a menu that opens the console's other windows.
 */
public class MainWindow extends UiFrame {
    private static final long serialVersionUID = 1L;
    private static final int LIST_SIZE = 10;

    /**
     * Ui gets the window and the application monitor before the panels are built, as the panels
     * are handed this window.
     */
    public MainWindow(Ui ui) throws RemoteException {
        super(ui, Brand.getManagerName());
        setIconImages(ui.getIconImages());
        ui.setMainWindow(this);
        ui.setAppMonitor(ui.getServer());
        HomePanel homePanel = new HomePanel(this, LIST_SIZE);
        ExportsPanel exportsPanel = new ExportsPanel(this, LIST_SIZE);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Home", homePanel);
        tabs.addTab("Exports", exportsPanel);
        add(tabs, BorderLayout.CENTER);
        AppStatusButton appStatusButton = new AppStatusButton(this);
        JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        statusBar.add(appStatusButton);
        add(statusBar, BorderLayout.SOUTH);

        UiMenu tools = new UiMenu(this, UiBundle.Key.ConsoleMenuTools);
        // The Audit log and Settings entries go through open, so a failure while opening them is
        // shown to the user rather than escaping from the menu listener.
        tools.add(new UiMenuItem(this, UiBundle.Key.ConsoleMenuAuditLog, e -> open(() -> new AuditLogViewer(ui).setVisible(true))));
        tools.add(new UiMenuItem(this, UiBundle.Key.ConsoleMenuTraceFile, e -> new TraceFileDialog(this).setVisible(true)));
        tools.add(new UiMenuItem(this, UiBundle.Key.ConsoleMenuSettings, e -> open(() -> new ConfigureDialog(this).open())));
        tools.add(new UiMenuItem(this, UiBundle.Key.ConsoleMenuExportLogs, e -> LogExportWizard.start(this)));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(tools);
        setJMenuBar(menuBar);

        // Disposing fires windowClosed, which is where ui.shutdown runs.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                ui.shutdown();
            }
        });
        pack();
        setLocationByPlatform(true);

        // The panels and the status button are told that setup is done only after the window is
        // laid out.
        homePanel.logicInitComplete();
        exportsPanel.logicInitComplete();
        appStatusButton.setAppMonitor(ui.getServer());
        appStatusButton.serverSessionInitialised();
    }

    private interface Opener {
        void open() throws Exception;
    }

    /**
     * Any exception from the opener is passed to ui.error rather than propagated.
     */
    private void open(Opener opener) {
        try {
            opener.open();
        } catch (Exception x) {
            ui.error(x);
        }
    }

    /**
     * Asks for a user name and password until the service accepts them (a refusal is shown); null when the user
     * cancels.
     */
    public static PssServerSession logIn(PssServerRemote server) throws Exception {
        JTextField user = new JTextField(20);
        JPasswordField password = new JPasswordField(20);
        // Describes this client to the service by the local OS account name, host name and OS
        // name.
        ClientConnectInfo client = new ClientConnectInfo(new DomainUser(System.getProperty("user.name"), null),
                InetAddress.getLocalHost().getHostName(), OsUtil.getOsName());
        // Each OK tries the service. A successful login returns the session at once, while Cancel
        // or closing the prompt ends the loop with null.
        while (JOptionPane.showConfirmDialog(null, new Object[] { "User name", user, "Password", password },
                Brand.getManagerName() + " login", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            try {
                return server.getServerSession(Credentials.forAppUser(user.getText(), password.getPassword()), client);
            } catch (PssLoginException x) {
                ErrorBox.show(null, "Login refused", x.getBestDescription());
                // After a refusal the password is cleared and the user name kept, so the next
                // prompt only needs the password again.
                password.setText("");
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        PssLog.initialiseLogging();
        OsUtil.setLookAndFeel();
        ServerAddress address = new RmiSettings().getRmiServiceAddress();
        // The same socket factory goes to both the connection call and the RmiHelper.
        RmiOverrideSocketFactory socketFactory = new RmiOverrideSocketFactory(null);
        PssServerRemote server = RmiUiClient.connectToPssServer(address, socketFactory, new RmiHelper(socketFactory));
        // A null server means no service answered at the address; the process then exits with
        // status 1.
        if (server == null) {
            ErrorBox.show(null, "Not connected", "No " + Brand.getManagerName() + " service answers on " + address + ".");
            System.exit(1);
        }
        PssServerSession session = logIn(server);
        // A cancelled login exits with status 0, as a normal end.
        if (session == null) {
            System.exit(0);
        }
        // The UI text comes from the fallback locale's bundle.
        Ui ui = new Ui(UiBundle.getAccessor(UiBundle.FALLBACK_LOCALE_NAME), address, session);
        // The window is built and shown on the event thread, and main waits until that is done.
        SwingUtilities.invokeAndWait(() -> {
            try {
                MainWindow window = new MainWindow(ui);
                window.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        // Closing the main window ends the process after ui.shutdown has run in
                        // the constructor's listener.
                        System.exit(0);
                    }
                });
                window.setVisible(true);
            } catch (RemoteException x) {
                ErrorBox.show(null, x);
                System.exit(1);
            }
        });
    }
}
