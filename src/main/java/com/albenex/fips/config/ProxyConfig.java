/*
 * Holds the listener and forwarding settings for one proxy direction. Inbound configs take HTTPS
 * on a port and forward to a given HTTP address. Outbound configs listen on the loopback address
 * with no fixed target. Port strings from the factory methods are parsed leniently, and valid()
 * later rejects a bad result.
 */
package com.albenex.fips.config;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyConfig implements Config {

    /**
     * The direction chosen by each factory method; httpProtocol(), websocketScheme(), toString()
     * and valid() all branch on it.
     */
    public enum Mode {
        HTTP_TO_HTTPS,
        HTTPS_TO_HTTP;
    }

    private static final Logger LOG = LoggerFactory.getLogger(ProxyConfig.class);

    public final Optional<String> listenHost;
    public final int listenPort;
    public final Mode mode;
    public final Optional<String> proxyTo;

    private ProxyConfig(final Optional<String> listenHost, final int listenPort, final Optional<String> proxyTo, final Mode mode) {
        this.listenHost = listenHost;
        this.listenPort = listenPort;
        this.proxyTo = proxyTo;
        this.mode = mode;
    }

    public String httpProtocol() {
        return mode.equals(Mode.HTTP_TO_HTTPS) ? "https://" : "http://";
    }

    /**
     * WebSocket counterpart of httpProtocol(), without the "://" suffix.
     */
    public String websocketScheme() {
        return mode.equals(Mode.HTTP_TO_HTTPS) ? "wss" : "ws";
    }

    public static ProxyConfig inboundSslConfig(final String inboundHost, final String inboundPort, final String addressOfProxiedToVideoManager) {
        return new ProxyConfig(Optional.of(inboundHost), parseIntOrReturn(inboundPort, -1), Optional.of(addressOfProxiedToVideoManager), Mode.HTTPS_TO_HTTP);
    }

    public static ProxyConfig inboundSslConfig(final String inboundPort, final String addressOfProxiedToVideoManager) {
        return new ProxyConfig(Optional.empty(), parseIntOrReturn(inboundPort, -1), Optional.of(addressOfProxiedToVideoManager), Mode.HTTPS_TO_HTTP);
    }

    /**
     * The listener is bound to the loopback address, and the target is left empty.
     */
    public static ProxyConfig outboundSslConfig(final String proxyListenPort) {
        return new ProxyConfig(Optional.of("127.0.0.1"), parseIntOrReturn(proxyListenPort, -1), Optional.empty(), Mode.HTTP_TO_HTTPS);
    }

    /**
     * For example, "8443" gives 8443, while "abc", "" or null log a warning and give the default
     * (-1 at every call site).
     */
    private static int parseIntOrReturn(final String in, final int defaultValue) {
        try {
            return Integer.parseInt(in);
        } catch ( NumberFormatException nfe ) {
            LOG.warn(String.format("Invalid int passed in (%s), will return default %s", in, defaultValue));
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        if ( mode.equals(Mode.HTTPS_TO_HTTP) ) {
            // An absent target prints as "?".
            return String.format("%s: Proxying HTTPS traffic received on port %s to HTTP %s", mode.name(), listenPort, proxyTo.orElse("?"));
        } else {
            return String.format("%s: Receiving traffic on port %s and rewriting to HTTP", mode.name(), listenPort);
        }
    }

    @Override
    public boolean valid() {
        final boolean validHost = listenHost.isEmpty() || listenHost.isPresent() && !listenHost.get().isBlank();
        // Outbound proxies need no target; inbound ones need a usable host and a non-blank target
        final boolean validProxyTarget = mode.equals(Mode.HTTP_TO_HTTPS) || (validHost && (proxyTo.isPresent() && !proxyTo.get().isBlank()));
        // listenPort > 0 rejects the -1 fallback from an unparsable port, as well as zero.
        return validProxyTarget && listenPort > 0;
    }

}
