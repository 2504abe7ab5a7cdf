package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.util.StringUtil;

import java.util.EnumSet;

/**
 * The web server configuration a new installation starts with: a listen address on the default
 * web host and port serving the web application and devices (and sites, on a central manager),
 * a separate device address when the default device port differs, and a public address for
 * each.
 */
public class DefaultWebServerConfigProvider {

    private final InitSettings initSettings;
    private final Site site;

    public DefaultWebServerConfigProvider(InitSettings initSettings, Site site) {
        this.initSettings = initSettings;
        this.site = site;
    }

    /**
     * The default configuration; with guessPublicHost the public addresses name a host others
     * can probably reach (else the listen host, or localhost for all interfaces).
     */
    public WebServerConfig get(boolean guessPublicHost) {
        WebServerConfig config = new WebServerConfig();
        String host = StringUtil.defaultIfEmpty(initSettings.getDefaultWebserverHost(), InitSettings.DEFAULT_WEBSERVER_HOST);
        boolean ssl = InitSettings.DEFAULT_WEBSERVER_SSL;
        int webPort = initSettings.getDefaultWebserverPort();
        int devicePort = initSettings.getDefaultDeviceWebserverPort();

        EnumSet<WebServerConfig.AddressFunction> webFunctions = EnumSet.of(WebServerConfig.AddressFunction.WEB);
        if (site != null && site.getDefaultCentralManager()) {
            webFunctions.add(WebServerConfig.AddressFunction.CVM);
        }
        if (devicePort == webPort) {
            webFunctions.add(WebServerConfig.AddressFunction.DEVICE);
        }
        add(config, host, webPort, ssl, webFunctions, guessPublicHost);
        if (devicePort != webPort) {
            add(config, host, devicePort, ssl, EnumSet.of(WebServerConfig.AddressFunction.DEVICE), guessPublicHost);
        }
        return config;
    }

    private static void add(WebServerConfig config, String host, int port, boolean ssl,
            EnumSet<WebServerConfig.AddressFunction> functions, boolean guessPublicHost) {
        ListenAddressConfig la = ListenAddressConfig.create();
        la.host = host;
        la.port = port;
        la.useSsl = ssl;
        la.certificate = VdsCertificate.EMPTY_CERTIFICATE;
        la.functions = EnumSet.copyOf(functions);
        config.listenAddresses.add(la);

        PublicAddressConfig pa = PublicAddressConfig.create();
        String publicHost = guessPublicHost ? VdsServerUtil.guessPublicHost(host)
                : (StringUtil.isEmpty(host) ? "localhost" : host);
        pa.url = WebServerConfig.getWebUri(publicHost, port, ssl);
        pa.functions = EnumSet.copyOf(functions);
        config.publicAddresses.add(pa);
    }
}
