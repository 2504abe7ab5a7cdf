package com.albenex.pss.manager.ui.vds;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.AdminAppSettings;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.ui.InputDialog;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.NetworkAddressField;
import com.albenex.pss.util.StringUtil;

import javax.swing.JOptionPane;

/**
 * Settings tab for the address the web server listens on for the web client (the first listen
 * address serving the web); an empty host listens on every address of this computer. The other
 * listen and public addresses are edited in the web client.
 */
public class WebServerConfigTab extends InputDialogPanel {
    private static final long serialVersionUID = 1L;

    private final SiteManagerConfigTab siteManagerTab;
    private final ServerAddress originalAddress;
    private final NetworkAddressField listenAddressField;

    public WebServerConfigTab(InputDialog dialog, AdminAppSettings adminSettings, SiteManagerConfigTab siteManagerTab) {
        super(dialog, "Web server", null);
        this.siteManagerTab = siteManagerTab;
        ListenAddressConfig listen = webListenAddress(adminSettings);
        originalAddress = listen == null ? null : new ServerAddress(listen.host == null ? "" : listen.host, listen.port, listen.useSsl);

        addText(StringUtil.html("The web server of this site listens for the web client and devices on this address. "
            + "Leave the host empty to listen on every network address of this computer.", 70));
        listenAddressField = new NetworkAddressField(this, originalAddress);
        listenAddressField.setAllowEmptyHost(true);
        addInput("Listen address", listenAddressField);
        if (listen == null) {
            addText("No web listen address is configured yet.");
        }
    }

    private static ListenAddressConfig webListenAddress(AdminAppSettings adminSettings) {
        WebServerConfig config = adminSettings.getSettings().getWebServerConfig();
        return config == null ? null : config.getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.WEB);
    }

    /**
     * The address entered, null if it is not valid.
     */
    public ServerAddress getListenAddress() {
        return listenAddressField.getInputError() == null ? listenAddressField.getAsServerAddress() : null;
    }

    @Override
    public boolean validateTab() {
        String error = listenAddressField.getInputError();
        if (error != null) {
            inputDialog.errorBox(this, "Web server address", error);
            return false;
        }
        return true;
    }

    /**
     * Asks the user to confirm a change of the listen address, since web clients and devices then
     * lose their connection; true if unchanged or confirmed.
     */
    public boolean userConsentsToListenAddressChange() {
        ServerAddress address = getListenAddress();
        if (address == null || address.equals(originalAddress)) {
            return true;
        }
        inputDialog.setTab(this);
        String message = "The web server will listen on " + (StringUtil.isEmpty(address.host) ? "every address" : address.host)
            + " port " + address.port + (address.useSsl ? " (SSL)" : "") + ".\n \n"
            + "Web clients and devices connected to the old address will lose their connection.";
        if (siteManagerTab != null && siteManagerTab.isConnectingToServer()) {
            message += "\nThe site manager will reach this site on the new address once it reconnects.";
        }
        return JOptionPane.showConfirmDialog(getWindow(), StringUtil.wrap(message, 70), "Change web server address",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
    }

    /**
     * Writes the address into the web listen address of the settings, creating that address
     * (serving the default functions) when there is none.
     */
    public void updateSettings(AdminAppSettings adminSettings) {
        ServerAddress address = getListenAddress();
        if (address == null || address.equals(originalAddress)) {
            return;
        }
        WebServerConfig config = adminSettings.getSettings().getWebServerConfig();
        if (config == null) {
            config = WebServerConfig.getEmpty();
            adminSettings.getSettings().setWebServerConfig(config);
        }
        ListenAddressConfig listen = config.getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.WEB);
        if (listen == null) {
            listen = ListenAddressConfig.create();
            listen.functions.addAll(WebServerConfig.DEFAULT_FUNCTIONS);
            config.listenAddresses.add(listen);
        }
        listen.host = address.host;
        listen.port = address.port;
        listen.useSsl = address.useSsl;
    }
}
