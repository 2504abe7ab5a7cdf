package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.grid.GridNodeType;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.model.vds.VdsServerUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.net.URI;

/**
 * A snapshot of the settings that decide how this server runs its web server and talks to a
 * central server: the web server's addresses, the web listen and public address in use, the
 * connection to the central server and this site's credentials there. Built from Settings and
 * InitSettings whenever the settings change.
 */
public class VdsSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This site's credentials at the central server.
     */
    public static class VdsSiteConfig implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String identifier;
        public final String password;

        public VdsSiteConfig(String identifier, String password) {
            this.identifier = identifier;
            this.password = password;
        }
    }

    /**
     * Where the central server is.
     */
    public static class CvmConnectionConfig implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String host;
        public final int port;
        public final boolean useSsl;

        public CvmConnectionConfig(String host, int port, boolean useSsl) {
            this.host = host;
            this.port = port;
            this.useSsl = useSsl;
        }

        public URI getUri() {
            return URI.create(WebServerConfig.getWebUri(host, port, useSsl));
        }
    }

    private final WebServerConfig webServerConfig;
    private final boolean vdsConnectToServer;
    private final boolean fetchSiteSecret;
    private final VdsSiteConfig vdsSiteConfig;
    private final CvmConnectionConfig cvmConnectionConfig;
    private final boolean externalAgentServer;
    private final boolean worker;

    private VdsSettings(WebServerConfig webServerConfig, boolean vdsConnectToServer, boolean fetchSiteSecret,
            VdsSiteConfig vdsSiteConfig, CvmConnectionConfig cvmConnectionConfig, boolean externalAgentServer,
            boolean worker) {
        this.webServerConfig = webServerConfig;
        this.vdsConnectToServer = vdsConnectToServer;
        this.fetchSiteSecret = fetchSiteSecret;
        this.vdsSiteConfig = vdsSiteConfig;
        this.cvmConnectionConfig = cvmConnectionConfig;
        this.externalAgentServer = externalAgentServer;
        this.worker = worker;
    }

    public static VdsSettings from(Settings settings, InitSettings initSettings) {
        WebServerConfig wsc = settings.getWebServerConfig() != null ? settings.getWebServerConfig() : WebServerConfig.getEmpty();
        return new VdsSettings(wsc,
                settings.getVdsConnectToServer(),
                settings.getVdsFetchSiteSecret(),
                new VdsSiteConfig(settings.getVdsSiteIdentifier(), settings.getVdsSitePassword()),
                new CvmConnectionConfig(settings.getCvmHost(), settings.cvmPort(), settings.getCvmUseSsl()),
                initSettings.getWebserverIsExternalAgentServer(),
                initSettings.getGridNodeType() == GridNodeType.WORKER);
    }

    /**
     * A host name by which others can probably reach this server.
     */
    public static String guessPublicHost(String listenHost) {
        return VdsServerUtil.guessPublicHost(listenHost);
    }

    public WebServerConfig getWebServerConfig() {
        return webServerConfig;
    }

    public boolean vdsConnectToServer() {
        return vdsConnectToServer;
    }

    public boolean getFetchSiteSecret() {
        return fetchSiteSecret;
    }

    public VdsSiteConfig getVdsSiteConfig() {
        return vdsSiteConfig;
    }

    public CvmConnectionConfig cvmConnectionConfig() {
        return cvmConnectionConfig;
    }

    public boolean isExternalAgentServer() {
        return externalAgentServer;
    }

    public boolean isWorker() {
        return worker;
    }

    private ListenAddressConfig webListenAddress() {
        return webServerConfig.getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.WEB);
    }

    /**
     * The host the web application is served on; null or empty for all interfaces.
     */
    public String webserverListenHost() {
        ListenAddressConfig la = webListenAddress();
        return la == null ? null : la.host;
    }

    public int webserverListenPort() {
        ListenAddressConfig la = webListenAddress();
        return la == null ? 0 : la.port;
    }

    public boolean webserverListenSsl() {
        ListenAddressConfig la = webListenAddress();
        return la != null && la.useSsl;
    }

    /**
     * True when the web listen address allows protocol versions older than the provider's default.
     */
    public boolean enableOldSslProtocols() {
        ListenAddressConfig la = webListenAddress();
        return la != null && la.secureProtocolPolicy != null && la.secureProtocolPolicy != SecureProtocolPolicy.PROVIDER_DEFAULT;
    }

    public VdsCertificate getVdsCertificate() {
        ListenAddressConfig la = webListenAddress();
        return la == null ? null : la.certificate;
    }

    private PublicAddressConfig webPublicAddress() {
        return webServerConfig.getWebPublicAddressOrFallback();
    }

    public String webserverPublicHost() {
        PublicAddressConfig pa = webPublicAddress();
        return (pa == null || StringUtil.isEmpty(pa.url)) ? null : pa.parse().host;
    }

    public int webserverPublicPort() {
        PublicAddressConfig pa = webPublicAddress();
        return (pa == null || StringUtil.isEmpty(pa.url)) ? 0 : pa.parse().port;
    }

    public boolean webserverPublicSsl() {
        PublicAddressConfig pa = webPublicAddress();
        return pa != null && !StringUtil.isEmpty(pa.url) && pa.parse().useSsl;
    }

    /**
     * True when the web server must run: it has an address to listen on.
     */
    public boolean getRequiresWebServer() {
        return !webServerConfig.getListenAddresses().isEmpty();
    }

    /**
     * True when addresses for users (the web application) are to be listened on; a worker only
     * serves the grid.
     */
    public boolean getRequiresUserListenPorts() {
        return !worker;
    }

    /**
     * True when the web application itself is served, as opposed to only the API of an external
     * agent server or a worker.
     */
    public boolean getEnableWebApplication() {
        return !worker && !externalAgentServer;
    }
}
