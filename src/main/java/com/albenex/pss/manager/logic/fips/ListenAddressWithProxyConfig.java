package com.albenex.pss.manager.logic.fips;

import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.util.StringUtil;

/**
 * A public address that the FIPS proxy listens on (host, port), paired with the web server's own
 * listen address that the proxy forwards that traffic to.
 */
public class ListenAddressWithProxyConfig {
    /** The web server listen address behind the proxy. */
    public final ListenAddressConfig listenAddress;
    /** The host the proxy listens on; null or empty for all interfaces. */
    public final String host;
    /** The port the proxy listens on. */
    public final int port;

    public ListenAddressWithProxyConfig(ListenAddressConfig listenAddress, String host, int port) {
        this.listenAddress = listenAddress;
        this.host = host;
        this.port = port;
    }

    @Override
    public String toString() {
        return (StringUtil.isEmpty(host) ? "*" : host) + ":" + port + " -> " + listenAddress;
    }
}
