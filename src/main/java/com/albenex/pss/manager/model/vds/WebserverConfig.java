/*
 * Turns VdsSettings into the web server's listen, public and certificate settings, choosing the
 * listen endpoint from the FIPS proxy mode passed in. In INBOUND_AND_OUTBOUND mode the configured
 * listen host and port go to the fips inbound fields, and the server itself listens on loopback at
 * an ephemeral port without SSL. In any other mode the configured listen values are used directly
 * and the fips inbound fields stay null and 0. Every field except fipsState is final and set once
 * in the constructor.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.logic.fips.FIPSProxyLogic;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.util.StringUtil;

class WebserverConfig {
    
    public static final int EPHEMERAL_PORT = 0;
    private static final String LOCALHOST_IP = "127.0.0.1";
    
    final boolean newWebServerEnabled;
    final boolean newUserListenPortsEnabled;
    final boolean newEnableWebApplication;
    final String newWebListenHost;
    final int newWebListenPort;
    final boolean newWebListenUseSsl;
    final boolean newEnableOldSslProtocols;
    final String newWebPublicHost;
    final int newWebPublicPort;
    final boolean newWebPublicUseSsl;
    final VdsCertificate certificate;
    
    final String fipsInboundListenHost;
    final int fipsInboundListenPort;

    public FIPSProxyLogic.Mode fipsState;
    
    WebserverConfig(VdsSettings vdsSettings, FIPSProxyLogic.Mode fipsState) {
        this.fipsState = fipsState;
        // fipsState must not be null, because equals is called on it and a null mode would throw
        // NullPointerException.
        if(this.fipsState.equals(FIPSProxyLogic.Mode.INBOUND_AND_OUTBOUND)) {
            // A host that StringUtil.isEmpty reports as empty is stored as the empty string.
            this.fipsInboundListenHost = StringUtil.isEmpty(vdsSettings.webserverListenHost())
                    ? "" : vdsSettings.webserverListenHost();
            this.fipsInboundListenPort = vdsSettings.webserverListenPort();
            this.newWebListenHost = LOCALHOST_IP;
            // Port 0 lets the operating system pick a free port when the listener binds.
            this.newWebListenPort = EPHEMERAL_PORT;
            this.newWebListenUseSsl = false;
            this.newEnableOldSslProtocols = false;
        } else {
            this.newWebListenHost = vdsSettings.webserverListenHost();
            this.newWebListenPort = vdsSettings.webserverListenPort();
            this.newWebListenUseSsl = vdsSettings.webserverListenSsl();
            this.newEnableOldSslProtocols = vdsSettings.enableOldSslProtocols();
            this.fipsInboundListenHost = null;
            this.fipsInboundListenPort = 0;
        }
        this.newWebPublicHost = vdsSettings.webserverPublicHost();
        this.newWebPublicPort = vdsSettings.webserverPublicPort();
        this.newWebPublicUseSsl = vdsSettings.webserverPublicSsl();
        this.newWebServerEnabled = vdsSettings.getRequiresWebServer();
        this.newUserListenPortsEnabled = vdsSettings.getRequiresUserListenPorts();
        this.newEnableWebApplication = vdsSettings.getEnableWebApplication();
        this.certificate = vdsSettings.getVdsCertificate();
    }
}
