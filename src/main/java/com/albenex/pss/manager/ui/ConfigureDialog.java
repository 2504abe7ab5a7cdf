/*
 * Shows the manager settings dialog, with one tab for each area the user has permission to edit.
 * When OK is pressed, the dialog validates the site manager and web server tabs and asks for
 * consent to a listen address change. It then copies the tab values into the shared settings
 * object and saves them on a background task while a modal wait dialog is shown. The dialog closes
 * only when the save reports success; validation failures, refused consent and save errors leave
 * it open.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.AdminAppSettings;
import com.albenex.pss.manager.model.SettingsValidator.SettingsUpdateReport;
import com.albenex.pss.manager.model.validation.UpdateValidationError;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.SimpleWaitDialog;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.ui.vds.SiteManagerConfigTab;
import com.albenex.pss.manager.ui.vds.WebServerConfigTab;
import com.albenex.pss.manager.util.OsUtil;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

public class ConfigureDialog extends InputDialog {
    
    private static final long serialVersionUID = 1L;
    
    final AdminAppSettings settings;
    
    private InputDialogPanel filesystemTab;
    private SiteManagerConfigTab siteManagerConfigTab;
    private WebServerConfigTab webServerConfigTab;

    public ConfigureDialog(final UiFrame owner) throws Exception {
        super(owner, "Manager settings", "Settings");
        this.settings = ui.getServer().getSettings();
        initialise();
    }

    /**
     * All three tabs are created even when hidden, because okay and doUpdate call validateTab and
     * updateSettings on the site manager and web server tabs without checking permissions. The
     * storage tab only displays information. The site manager tab is linked to the web server tab
     * only when that tab is shown.
     */
    protected List<InputDialogPanel> getInputPanels() throws Exception {
        List<InputDialogPanel> tabs = new ArrayList<>();
        filesystemTab = createFilesystemTab();
        if (ui.getServer().hasPermission(PssPermission.STORAGE_CONFIG_EDIT)) {
            tabs.add(filesystemTab);
        }
        siteManagerConfigTab = new SiteManagerConfigTab(this, settings);
        if (ui.getServer().hasPermission(PssPermission.SITE_MANAGER_SETTINGS_EDIT)) {
            tabs.add(siteManagerConfigTab);
        }
        webServerConfigTab = new WebServerConfigTab(this, settings, siteManagerConfigTab);
        if (ui.getServer().hasPermission(PssPermission.WEB_SERVER_SETTINGS_EDIT)) {
            tabs.add(webServerConfigTab);
            siteManagerConfigTab.webServerTab = webServerConfigTab;
        }
        return tabs;
    }
    
    private InputDialogPanel createFilesystemTab() throws Exception {
        InputDialogPanel panel = new InputDialogPanel(this, "Storage", null);
        File infrastructureDir = ui.getServer().getInfrastructureDir();
        panel.addText("The application's database, log files, temporary files and other internal use files are stored in:");
        if (ui.isServerLocal()) {
            // For a local server the path is a link that opens the folder, or reports an error if
            // the folder is missing or not a directory; otherwise the path is shown as plain text.
            panel.addComponent(new LinkLabel(
                infrastructureDir.getPath(), new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (infrastructureDir.exists() && infrastructureDir.isDirectory()) {
                            try {
                                OsUtil.openFolder(infrastructureDir);
                            } catch (Throwable cause) {
                                error(cause);
                            }
                        } else {
                            ErrorBox.show(ConfigureDialog.this, "Unable to open",
                                "You may not have permissions to view folder: " + infrastructureDir);
                        }
                    }
                }
            ));
        } else {
            panel.addText(infrastructureDir.getPath());
        }
        return panel;
    }
    
    /**
     * The steps run in order and stop at the first one that returns false, leaving the dialog
     * open. Any exception, including a failed save, is shown in an error box and also leaves the
     * dialog open.
     */
    @Override
    protected void okay() {
        try {
            if (!siteManagerConfigTab.validateTab()) return;
            if (!webServerConfigTab.validateTab()) return;
            if (!webServerConfigTab.userConsentsToListenAddressChange()) return;
            if (!doUpdate()) return;
            dispose();
        } catch (Throwable e) {
            ErrorBox.show(this, e);
        }
    }

    /**
     * The tabs write into the same settings object that is then sent to the server. When the
     * report is not OK, the first validation error is shown, or a generic message if there is
     * none.
     */
    private boolean doUpdate() throws Exception {
        siteManagerConfigTab.updateSettings(settings);
        webServerConfigTab.updateSettings(settings);
        SettingsUpdateReport report = saveChanges();
        if (!report.isOk()) {
            UpdateValidationError error = report.getFirstError();
            if (error == null) {
                errorBox(null, "Error", "Sorry - there was a problem saving these " +
                    "settings.  If this problem continues please contact your support operator.");
            } else {
                errorBox(null, "Error", error.error);
            }
        }
        return report.isOk();
    }
    
    @Override
    protected void populateInputPanel(InputDialogPanel panel) {
        // Tabs come from getInputPanels, so this way of filling a panel is never used here.
        throw new UnsupportedOperationException("Shouldn't be calling this - input panel not populated this way in ConfigureDialog");
    }

    /**
     * The save starts only once the wait dialog has opened. Because the dialog is modal,
     * setVisible blocks until the task's finally block disposes it on the event thread, which
     * happens whether updateSettings succeeds or throws.
     */
    private SettingsUpdateReport saveChanges() throws Exception {
        
        final SimpleWaitDialog pleaseWaitDialog = new SimpleWaitDialog(
            this, "Updating settings", false, null, Dialog.ModalityType.MODELESS);
        final AtomicReference<Future<SettingsUpdateReport>> f = new AtomicReference<>();

        pleaseWaitDialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                f.set(ui.addLongTask(new Callable<SettingsUpdateReport>() {
                    @Override
                    public SettingsUpdateReport call() throws Exception {
                        SettingsUpdateReport report;
                        try {
                            report = ui.getServer().updateSettings(settings);
                        } finally {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    pleaseWaitDialog.dispose();
                                }
                            });
                        }
                        return report;
                    }
                }));
            }
        });
        pleaseWaitDialog.setModal(true);
        pleaseWaitDialog.setVisible(true);
        // By now windowOpened has stored the Future. get waits for the result and rethrows a task
        // failure wrapped in an ExecutionException.
        return f.get().get();
    }
}
