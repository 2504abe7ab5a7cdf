/*
 * Builds the site manager tab of the settings dialog from the stored Settings, checks it in
 * validateTab and writes it back with updateSettings. The connect box drives the rest: it enables
 * or disables the other inputs, skips every check when cleared, and decides whether updateSettings
 * passes on the entered values or only a false connect flag with nulls. updateSettings reads the
 * address through getAsServerAddress, which throws on invalid input, so it has to follow a
 * successful validateTab.
 */
package com.albenex.pss.manager.ui.vds;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.AdminAppSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.ui.InputDialog;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.NetworkAddressField;
import com.albenex.pss.util.StringUtil;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Settings tab for connecting this site to a site manager: whether to connect, the manager's
 * address, this site's identifier and password, and whether the site secret is fetched from the
 * manager. A blank password keeps the stored one.
 */
public class SiteManagerConfigTab extends InputDialogPanel {
    private static final long serialVersionUID = 1L;

    /** The web server tab, when the user may edit it; used to spot a manager address that is this site's own. */
    public WebServerConfigTab webServerTab;

    private final JCheckBox connectCheckBox;
    private final NetworkAddressField serverAddressField;
    private final JTextField siteIdentifierField;
    private final JPasswordField sitePasswordField;
    private final JCheckBox fetchSiteSecretCheckBox;

    public SiteManagerConfigTab(InputDialog dialog, AdminAppSettings adminSettings) {
        super(dialog, "Site manager", null);
        Settings settings = adminSettings.getSettings();
        addText(StringUtil.html("This site can connect to a site manager, which then manages its configuration and receives its "
            + "footage and incidents.", 70));

        connectCheckBox = new JCheckBox("Connect to a site manager", settings.getVdsConnectToServer());
        // Runs updateEnabled on each click so the inputs below follow the box.
        connectCheckBox.addActionListener(e -> updateEnabled());
        addComponent(connectCheckBox);

        serverAddressField = new NetworkAddressField(this,
            new ServerAddress(settings.getCvmHost(), settings.cvmPort(), settings.getCvmUseSsl()));
        addInput("Site manager address", serverAddressField);

        siteIdentifierField = new JTextField(StringUtil.defaultIfEmpty(settings.getVdsSiteIdentifier(), ""), 20);
        addInput("Site identifier", siteIdentifierField);

        // Starts empty rather than showing the stored password; the tooltip tells which case
        // applies.
        sitePasswordField = new JPasswordField(20);
        sitePasswordField.setToolTipText(StringUtil.isEmpty(settings.getVdsSitePassword())
            ? "No password is stored" : "Leave blank to keep the stored password");
        addInput("Site password", sitePasswordField);

        fetchSiteSecretCheckBox = new JCheckBox("Fetch the site secret from the site manager", settings.getVdsFetchSiteSecret());
        addComponent(fetchSiteSecretCheckBox);

        // Called once after all inputs exist, so their enabled state matches the stored connect
        // setting from the start.
        updateEnabled();
    }

    private void updateEnabled() {
        boolean connect = connectCheckBox.isSelected();
        serverAddressField.setEnabled(connect);
        siteIdentifierField.setEnabled(connect);
        sitePasswordField.setEnabled(connect);
        fetchSiteSecretCheckBox.setEnabled(connect);
    }

    public boolean isConnectingToServer() {
        return connectCheckBox.isSelected();
    }

    /**
     * The manager's address, site identifier and a valid port are needed only when connecting.
     */
    @Override
    public boolean validateTab() {
        if (!isConnectingToServer()) {
            return true;
        }
        // Checks run in the order address, identifier, own address, and only the first failure is
        // reported.
        String error = serverAddressField.getInputError();
        if (error != null) {
            inputDialog.errorBox(this, "Site manager address", error);
            return false;
        }
        if (InputDialog.trimAndNull(siteIdentifierField) == null) {
            inputDialog.errorBox(this, "Site identifier", "Please enter the identifier of this site on the site manager.");
            return false;
        }
        // Cannot throw here, because the address error was already checked above.
        ServerAddress address = serverAddressField.getAsServerAddress();
        ServerAddress own = webServerTab == null ? null : webServerTab.getListenAddress();
        // Rejects only an exact match of the same port and the same host ignoring case, so
        // Localhost:8080 against localhost:8080 fails; no web server tab, or no own host, skips
        // the check.
        if (own != null && own.port == address.port && own.host != null && own.host.equalsIgnoreCase(address.host)) {
            inputDialog.errorBox(this, "Site manager address", "The site manager address is this site's own web address.");
            return false;
        }
        return true;
    }

    /**
     * Writes the tab's values into the settings; disconnecting keeps the stored address.
     */
    public void updateSettings(AdminAppSettings adminSettings) {
        Settings settings = adminSettings.getSettings();
        if (!isConnectingToServer()) {
            // Only the false connect flag is passed on; none of the entered values reach the
            // settings.
            settings.updateVdsSiteSettings(false, null, null, null, null, null, null);
            return;
        }
        ServerAddress address = serverAddressField.getAsServerAddress();
        // An empty password field is passed as null rather than an empty string, and the password
        // is not trimmed, unlike the identifier.
        String password = new String(sitePasswordField.getPassword());
        settings.updateVdsSiteSettings(true, address.host, address.port, address.useSsl,
            InputDialog.trimAndNull(siteIdentifierField), password.isEmpty() ? null : password,
            fetchSiteSecretCheckBox.isSelected());
    }
}
