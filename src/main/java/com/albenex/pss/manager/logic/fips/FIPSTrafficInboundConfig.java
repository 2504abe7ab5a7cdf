package com.albenex.pss.manager.logic.fips;

import com.albenex.pss.util.StringUtil;

/**
 * One inbound route of the FIPS proxy: where it listens, and the local web server port it forwards
 * to.
 */
public class FIPSTrafficInboundConfig {
    /** Plainest working value: the web server connector behind the proxy is reached on loopback. */
    private static final String TARGET_HOST = "127.0.0.1";

    public final String listenHost;
    public final int listenPort;
    public final boolean useSsl;
    public final String targetHost;
    public final int targetPort;

    public FIPSTrafficInboundConfig(String listenHost, int listenPort, boolean useSsl, String targetHost, int targetPort) {
        this.listenHost = listenHost;
        this.listenPort = listenPort;
        this.useSsl = useSsl;
        this.targetHost = targetHost;
        this.targetPort = targetPort;
    }

    /**
     * The route for a proxied listen address, forwarding to the port that the matching web server
     * connector actually got.
     */
    public static FIPSTrafficInboundConfig from(ListenAddressWithProxyConfig conf, int mappedPort) {
        return new FIPSTrafficInboundConfig(StringUtil.isEmpty(conf.host) ? null : conf.host, conf.port,
                conf.listenAddress != null && conf.listenAddress.useSsl, TARGET_HOST, mappedPort);
    }

    /**
     * The route as one argument of the proxy's command line: listenHost:listenPort:ssl|plain:targetHost:targetPort
     * (an empty listen host means all interfaces).
     */
    public String toArgument() {
        return (listenHost == null ? "" : listenHost) + ":" + listenPort + ":" + (useSsl ? "ssl" : "plain") + ":" + targetHost + ":" + targetPort;
    }

    @Override
    public String toString() {
        return (listenHost == null ? "*" : listenHost) + ":" + listenPort + (useSsl ? " (ssl)" : "") + " -> " + targetHost + ":" + targetPort;
    }
}
