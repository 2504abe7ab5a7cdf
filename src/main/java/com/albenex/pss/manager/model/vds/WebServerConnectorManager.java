/*
 * Builds, replaces and removes Jetty connectors for the web server and answers questions about
 * them. addInitialConnectors creates the private connector once and then calls reconfigure without
 * starting anything. reconfigureConnectors calls reconfigure and starts new connectors only when
 * the server is already running. reconfigure matches the configured listen addresses by id against
 * the connectors map: unchanged entries are kept, changed or dropped ones are stopped, and new
 * ones are created and stored with a copy of their settings. The port, TLS and URI queries then
 * read that map, and they share it, the private connector and the TLS details under the instance
 * lock.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.certificate.forwarding.CertificateForwardingRequestCustomizer;
import com.albenex.pss.manager.model.vds.certificate.forwarding.CertificateParser;
import com.albenex.pss.manager.model.vds.customizer.AttachAddressPurposeCustomizer;
import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.util.ArrayUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.SSLEngine;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HostHeaderCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The connectors of the web server: one per configured listen address (plain or TLS with the
 * address's certificate, tagged with the address's functions), plus a private endpoint on an
 * ephemeral port of the device agent tunnel host. {@link #reconfigureConnectors()} brings the
 * running connectors in line with the current settings, replacing only the ones whose listen
 * address changed. Also answers which port and URI serve a function.
 */
public class WebServerConnectorManager {
    private static final Log LOG = Log.makeLog();

    /**
     * Idle timeout of 90,000 ms, used whenever the init setting is zero or negative.
     */
    private static final int IDLE_TIMEOUT_MS = 90 * 1000;

    private final Server webServer;
    private final Logic logic;
    private final InitSettings initSettings;
    /** The listen address connectors, in listen address order, by listen address id. */
    private final Map<String, Entry> connectors = new LinkedHashMap<>();
    /**
     * Kept outside the connectors map, so reconfigure never closes or replaces it; it is created
     * once and set back to null by stop.
     */
    private ServerConnector privateConnector;
    /**
     * Snapshot taken at the start of each reconfigure; createConnector reads each address's public
     * address from it, so it must be set before any connector is built.
     */
    private WebServerConfig config = WebServerConfig.getEmpty();
    /**
     * Both arrays are refreshed by readSslDetails after each reconfigure and stay null when no TLS
     * connector has a started context.
     */
    private String[] enabledProtocols;
    private String[] enabledCiphers;

    /**
     * The config is the copy made by copy(), so later edits to the settings objects do not change
     * what reconfigure compares against.
     */
    private static final class Entry {
        final ListenAddressConfig config;
        final ServerConnector connector;

        Entry(ListenAddressConfig config, ServerConnector connector) {
            this.config = config;
            this.connector = connector;
        }
    }

    public WebServerConnectorManager(Server webServer, Logic logic) {
        this.webServer = webServer;
        this.logic = logic;
        this.initSettings = logic.getInitSettings();
    }

    /**
     * Falls back to the empty config, so callers never get a null config.
     */
    private WebServerConfig currentConfig() {
        WebServerConfig c = logic.getSettings().vdsSettings().getWebServerConfig();
        return c == null ? WebServerConfig.getEmpty() : c;
    }

    /**
     * Adds the connectors the server starts with: the private endpoint and those of the
     * configured listen addresses.
     */
    public synchronized void addInitialConnectors() {
        // This guard keeps repeated calls from adding a second private connector.
        if (privateConnector == null) {
            privateConnector = newConnector(null);
            // Uses the tunnel host from init settings, or the loopback address when that is empty;
            // no port is set, so Jetty binds an ephemeral one.
            privateConnector.setHost(StringUtil.defaultIfEmpty(initSettings.getDevagentTunnelHost(), Hostname.LOCALHOST_ADDRESS.getHostAddress()));
            privateConnector.setName("private");
            // Has no host header override, port 0 and no TLS, and is tagged with the PRIVATE,
            // DEVICE and WEB functions.
            configureHttp(privateConnector, null, 0, false, new AttachAddressPurposeCustomizer(
                    Set.of(WebServerConfig.AddressFunction.PRIVATE, WebServerConfig.AddressFunction.DEVICE, WebServerConfig.AddressFunction.WEB)));
            webServer.addConnector(privateConnector);
        }
        // Passes false because the server has not started yet; connectors added now start together
        // with the server.
        reconfigure(false);
    }

    /**
     * Brings the running connectors in line with the current listen addresses.
     */
    public synchronized void reconfigureConnectors() {
        // A new connector is started here only when the server already runs; otherwise it starts
        // with the server.
        reconfigure(webServer.isStarted());
    }

    private void reconfigure(boolean start) {
        config = currentConfig();
        Map<String, Entry> wanted = new LinkedHashMap<>();
        List<ListenAddressConfig> toOpen = new ArrayList<>();
        for (ListenAddressConfig la : config.getListenAddresses()) {
            // Removing while matching means that whatever stays in the map after the loop is no
            // longer configured. For example, running {a,b} with config {b,c} keeps or reopens b,
            // closes a and opens c.
            Entry existing = connectors.remove(la.id);
            if (existing != null && sameListenAddress(existing.config, la)) {
                wanted.put(la.id, existing);
                continue;
            }
            if (existing != null) {
                // The id is the same but the settings differ, so the old connector is closed now
                // and a new one is opened below.
                removeConnector(existing.connector);
            }
            toOpen.add(la);
        }
        // the connectors no longer wanted are closed first, so a new address on the same port can bind
        for (Entry gone : connectors.values()) {
            removeConnector(gone.connector);
        }
        // Clearing the map here means it is rebuilt only from the kept and newly opened entries.
        connectors.clear();
        for (ListenAddressConfig la : toOpen) {
            try {
                ServerConnector c = createConnector(la);
                // Null means a TLS address without a certificate. It is not stored, so the next
                // reconfigure finds no entry for it and tries again.
                if (c == null) {
                    continue;
                }
                webServer.addConnector(c);
                if (start) {
                    try {
                        c.start();
                    } catch (Exception e) {
                        // A connector that fails to start is taken off the server and not stored.
                        // The rethrow reaches the outer catch, which logs it, and the next
                        // reconfigure retries.
                        removeConnector(c);
                        throw e;
                    }
                }
                wanted.put(la.id, new Entry(copy(la), c));
            } catch (Exception e) {
                // One failing address is logged and skipped, and the remaining addresses are still
                // opened.
                LOG.error(e, "Cannot open listen address %s", la);
            }
        }
        // Kept entries come first in config order, then newly opened ones; the port and TLS
        // lookups return the first match in this order.
        connectors.putAll(wanted);
        // Read after the connector set changes, so the reported protocols and ciphers match the
        // current connectors.
        readSslDetails();
    }

    /**
     * Compares every field that goes into building a connector; the id is left out because it is
     * the map key.
     */
    private static boolean sameListenAddress(ListenAddressConfig a, ListenAddressConfig b) {
        return Objects.equals(a.host, b.host) && a.port == b.port && a.useSsl == b.useSsl
                && Objects.equals(a.certificate, b.certificate) && Objects.equals(a.functions, b.functions)
                && a.secureProtocolPolicy == b.secureProtocolPolicy
                && a.useCertificateForwarding == b.useCertificateForwarding && a.crlCheck == b.crlCheck;
    }

    private static ListenAddressConfig copy(ListenAddressConfig la) {
        ListenAddressConfig c = new ListenAddressConfig();
        c.id = la.id;
        c.host = la.host;
        c.port = la.port;
        c.useSsl = la.useSsl;
        c.certificate = la.certificate;
        c.secureProtocolPolicy = la.secureProtocolPolicy;
        // Copied into an unmodifiable set, so a later change to the settings' own set cannot alter
        // the stored comparison value.
        c.functions = la.functions == null ? null : Set.copyOf(la.functions);
        c.useCertificateForwarding = la.useCertificateForwarding;
        c.crlCheck = la.crlCheck;
        return c;
    }

    /**
     * A stop failure is only logged, and the connector is removed from the server either way.
     */
    private void removeConnector(ServerConnector c) {
        try {
            c.stop();
        } catch (Exception e) {
            LOG.error(e, "Error stopping connector %s", c.getName());
        }
        webServer.removeConnector(c);
    }

    private ServerConnector createConnector(ListenAddressConfig la) throws Exception {
        SslContextFactory.Server ssl = null;
        if (la.useSsl) {
            if (la.certificate == null || la.certificate.isEmpty()) {
                LOG.error("Listen address %s uses TLS but has no certificate; not opened", la);
                return null;
            }
            ssl = createSslContextFactory(la);
        }
        ServerConnector c = newConnector(ssl);
        // An empty host becomes null, which makes Jetty bind all interfaces.
        c.setHost(StringUtil.defaultIfEmpty(la.host, null));
        c.setPort(la.port);
        c.setName(la.id);

        String hostHeaderAddress = initSettings.getHostHeaderAddress();
        int hostHeaderPort = initSettings.getHostHeaderPort();
        // Host header precedence: the address from init settings, then the grid's headers, then
        // this address's public address. If all three are absent, no HostHeaderCustomizer is
        // added.
        if (hostHeaderAddress == null) {
            GridLogic.HostHeaders grid = logic.gridLogic().calculateHostHeaders();
            PublicAddressConfig pub = config.getPublicAddressForListenAddress(la);
            if (grid != null) {
                hostHeaderAddress = grid.address;
                hostHeaderPort = grid.port;
            } else if (pub != null) {
                ServerAddress a = pub.parse();
                hostHeaderAddress = a.host;
                hostHeaderPort = a.port;
            }
        }
        List<HttpConfiguration.Customizer> customizers = new ArrayList<>();
        // The function tags are always attached, so request handling can tell what this address
        // serves.
        customizers.add(new AttachAddressPurposeCustomizer(la.functions));
        String forwardingHeader = initSettings.getClientCertificateForwardingHeader();
        // Certificate forwarding needs both the address's flag and a non-empty header name from
        // init settings.
        if (la.useCertificateForwarding && !StringUtil.isEmpty(forwardingHeader)) {
            customizers.add(new CertificateForwardingRequestCustomizer(forwardingHeader, CertificateParser.defaultParsers()));
        }
        configureHttp(c, hostHeaderAddress, hostHeaderPort, ssl != null, customizers.toArray(new HttpConfiguration.Customizer[0]));
        return c;
    }

    private ServerConnector newConnector(SslContextFactory.Server ssl) {
        int acceptors = initSettings.getVdsMaxAcceptors();
        int selectors = initSettings.getVdsMaxSelectors();
        ServerConnector c = ssl == null ? new ServerConnector(webServer, acceptors, selectors)
                : new ServerConnector(webServer, acceptors, selectors, ssl);
        // Acceptor and selector counts come from init settings, and the idle timeout falls back to
        // IDLE_TIMEOUT_MS.
        c.setIdleTimeout(initSettings.getWebserverSocketIdleTimeout() > 0 ? initSettings.getWebserverSocketIdleTimeout() : IDLE_TIMEOUT_MS);
        return c;
    }

    private void configureHttp(ServerConnector connector, String hostName, int hostPort, boolean secure,
            HttpConfiguration.Customizer... customizers) {
        // On a TLS connector the SslConnectionFactory is skipped here, and only the HTTP factory
        // behind it is configured.
        for (ConnectionFactory f : connector.getConnectionFactories()) {
            if (f instanceof HttpConnectionFactory hcf) {
                HttpConfiguration http = hcf.getHttpConfiguration();
                http.setRequestHeaderSize(initSettings.getHttpHeaderSize());
                http.setResponseHeaderSize(initSettings.getHttpHeaderSize());
                http.setSendServerVersion(false);
                if (secure) {
                    SecureRequestCustomizer src = new SecureRequestCustomizer();
                    // Turning this off stops Jetty from comparing the request host with the TLS
                    // SNI host.
                    src.setSniHostCheck(false);
                    http.addCustomizer(src);
                }
                if (hostName != null) {
                    http.addCustomizer(new HostHeaderCustomizer(hostName, hostPort));
                }
                Arrays.stream(customizers).forEach(http::addCustomizer);
            }
        }
    }

    private SslContextFactory.Server createSslContextFactory(ListenAddressConfig la) throws Exception {
        VdsCertificate cert = la.certificate;
        SslContextFactory.Server f = new SslContextFactory.Server();
        // Builds the key store from the certificate and its passphrase read as ISO-8859-1
        // characters; the alias selects which key to serve.
        f.setKeyStore(VdsKeyStore.createKeyStore(cert.getCertificate(), ArrayUtil.tocharArray(cert.getPassphrase(), "ISO-8859-1")));
        f.setCertAlias(cert.getAlias());
        // An empty passphrase leaves both key store and key manager passwords unset.
        String passphrase = StringUtil.defaultIfEmpty(new String(cert.getPassphrase(), "ISO-8859-1"), null);
        if (passphrase != null) {
            f.setKeyStorePassword(passphrase);
            f.setKeyManagerPassword(passphrase);
        }
        // Client certificates are requested but not required, and only on CLIENT_CERT_AUTH
        // addresses. crlCheck switches both peer validation and CRL distribution point lookup.
        if (la.functions != null && la.functions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH)) {
            f.setWantClientAuth(true);
            f.setValidatePeerCerts(la.crlCheck);
            f.setEnableCRLDP(la.crlCheck);
        }
        SSLUtil.SslInfo info = SSLUtil.getSslInfo();
        List<String> protocols = initSettings.getWebserverSSLProtocols();
        if (protocols != null) {
            // Keeps only the protocols the JVM offers, so a configured TLSv1.2 and TLSv1.3 with
            // only TLSv1.2 available yields TLSv1.2. Jetty's default exclusions are then cleared.
            f.setIncludeProtocols(protocols.stream().filter(p -> Arrays.asList(info.availableProtocols).contains(p)).toArray(String[]::new));
            f.setExcludeProtocols();
        }
        // The configured exclusions are added last, so they apply whichever include branch ran.
        f.addExcludeProtocols(initSettings.getWebserverExcludedSSLProtocols().toArray(new String[0]));
        List<String> ciphers = initSettings.getWebserverSSLCiphers();
        if (ciphers != null) {
            // Ciphers follow the same filtering. Without a list, the legacy option clears the
            // exclusions and includes every available cipher, and the configured exclusions below
            // still apply.
            f.setIncludeCipherSuites(ciphers.stream().filter(c -> Arrays.asList(info.availableCiphers).contains(c)).toArray(String[]::new));
            f.setExcludeCipherSuites();
        } else if (initSettings.getWebserverEnableLegacyCiphers()) {
            f.setExcludeCipherSuites();
            f.setIncludeCipherSuites(info.availableCiphers);
        }
        f.addExcludeCipherSuites(initSettings.getWebserverExcludedSSLCiphers().toArray(new String[0]));
        return f;
    }

    private void readSslDetails() {
        enabledProtocols = null;
        enabledCiphers = null;
        // Each started TLS connector overwrites the arrays, so the last one in map order wins; the
        // private connector is not in the map and is never read.
        for (Entry e : connectors.values()) {
            for (ConnectionFactory cf : e.connector.getConnectionFactories()) {
                if (cf instanceof SslConnectionFactory sslf && sslf.getSslContextFactory().isStarted()) {
                    SSLEngine engine = sslf.getSslContextFactory().newSSLEngine();
                    enabledProtocols = engine.getEnabledProtocols();
                    enabledCiphers = engine.getEnabledCipherSuites();
                }
            }
        }
    }

    /**
     * Stops and removes every connector.
     */
    public synchronized void stop() {
        for (Entry e : connectors.values()) {
            removeConnector(e.connector);
        }
        connectors.clear();
        // The private connector is removed too, so a later addInitialConnectors creates a fresh
        // one.
        if (privateConnector != null) {
            removeConnector(privateConnector);
            privateConnector = null;
        }
    }

    /**
     * Not synchronized; it returns the server's full list, including the private connector.
     */
    public Connector[] getConnectors() {
        return webServer.getConnectors();
    }

    public synchronized String[] getEnabledProtocols() {
        return enabledProtocols;
    }

    public synchronized String[] getEnabledCiphers() {
        return enabledCiphers;
    }

    /**
     * True when every listen address is on the loopback interface, so no other machine can
     * reach the server.
     */
    public synchronized boolean hasLoopbackListenersOnly() {
        // An empty listen address list also counts as loopback only.
        return currentConfig().getListenAddresses().stream().allMatch(la -> Hostname.isLocalhost(la.host));
    }

    private static int portOf(ServerConnector c, int configured) {
        // The bound port wins once the connector is open. For example, a configured 0 becomes the
        // ephemeral port actually bound; before binding, the configured value is returned.
        int p = c.getLocalPort();
        return p > 0 ? p : configured;
    }

    /** The port of the first listen address with the function; 0 when there is none. */
    public synchronized int getServerListenPort(WebServerConfig.AddressFunction af) {
        for (Entry e : connectors.values()) {
            if (e.config.functions != null && e.config.functions.contains(af)) {
                return portOf(e.connector, e.config.port);
            }
        }
        return 0;
    }

    public synchronized boolean getServerListenIsSsl(WebServerConfig.AddressFunction af) {
        for (Entry e : connectors.values()) {
            if (e.config.functions != null && e.config.functions.contains(af)) {
                return e.config.useSsl;
            }
        }
        return false;
    }

    public synchronized int getPrivateEndpointListenPort() {
        // Returns 0 before the connector is created or after stop; otherwise returns the port
        // Jetty reports.
        return privateConnector == null ? 0 : privateConnector.getLocalPort();
    }

    public String getRedirectUri(String path) {
        // Redirects are absolute only when the init setting asks for them; otherwise the path is
        // returned as given.
        return initSettings.getWebserverAbsoluteRedirect() ? getServerUri(path) : path;
    }

    public String getServerUri(String path) {
        String base = getBaseUri();
        return path.startsWith(base) ? path : base + path;
    }

    public String getDeviceServerUri(String path) {
        String base = currentConfig().getDevicePublicAddressOrFallback().url;
        // Under JUnit the public URL's ":0" is replaced with the DEVICE connector's bound port,
        // because port 0 binds an ephemeral port.
        if (OsUtil.RUNNING_IN_JUNIT) {
            base = base.replace(":0", ":" + getServerListenPort(WebServerConfig.AddressFunction.DEVICE));
        }
        return path.startsWith(base) ? path : base + path;
    }

    public String getBaseUri() {
        String base = currentConfig().getWebPublicAddressOrFallback().url;
        if (OsUtil.RUNNING_IN_JUNIT) {
            base = base.replace(":0", ":" + getServerListenPort(WebServerConfig.AddressFunction.WEB));
        }
        return base;
    }
}
