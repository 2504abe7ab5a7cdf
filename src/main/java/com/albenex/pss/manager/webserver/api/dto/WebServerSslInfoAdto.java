/*
 * Lists each Jetty server connector that has an SSL connection factory, with its name, host, port,
 * and supported protocols and cipher suites. Each protocol and cipher carries an enabled flag. It
 * probes each SSL factory by creating a fresh SSLEngine from its context factory and reading the
 * supported and enabled lists. Connectors without SSL are left out, and sslEnabled becomes true
 * once any connector is kept.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLEngine;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class WebServerSslInfoAdto
{

    public static class Entry
    {
        public String name;
        public boolean enabled;
    }

    public static class ConnectorInfo
    {
        public String name;
        public String host;
        public int port;

        public List<Entry> protocols;
        public List<Entry> ciphers;
    }

    public boolean sslEnabled;
    public List<ConnectorInfo> connectors;

    public WebServerSslInfoAdto(Connector[] connectors)
    {
        // With no connectors it returns early, leaving connectors null rather than empty and
        // sslEnabled false.
        if (connectors == null || connectors.length <= 0)
        {
            return;
        }
        
        this.connectors = new ArrayList<>();
        // This is set to true once a connector that uses SSL is found.
        this.sslEnabled = false;

        for (Connector connector : connectors)
        {
            // Only ServerConnector instances are examined; other Connector types are skipped.
            if (connector instanceof ServerConnector sc)
            {
                ConnectorInfo ci = new ConnectorInfo();
                ci.name = sc.getName();
                ci.host = sc.getHost();
                ci.port = sc.getPort();

                for (ConnectionFactory cf : sc.getConnectionFactories())
                {
                    // If a connector has several SSL factories, the lists from the last one
                    // replace earlier ones.
                    if (cf instanceof SslConnectionFactory sslf)
                    {
                        SslContextFactory sslContextFactory = sslf.getSslContextFactory();
                        SSLEngine engine = sslContextFactory.newSSLEngine();
                        
                        ci.protocols = buildList(engine.getSupportedProtocols(), engine.getEnabledProtocols());
                        ci.ciphers = buildList(engine.getSupportedCipherSuites(), engine.getEnabledCipherSuites());
                    }
                }

                // A connector with no SSL factory keeps both lists null and is omitted.
                if (!CollectionUtil.isEmpty(ci.protocols) || !CollectionUtil.isEmpty(ci.ciphers))
                {
                    this.connectors.add(ci);
                    this.sslEnabled = true;
                }
            }
        }

    }
    
    /**
     * Builds one entry per supported name, in supported order, flagged when the enabled array
     * contains it. Enabled names missing from the supported array are dropped, and a null enabled
     * array marks every entry disabled. Example: available [TLSv1.2, TLSv1.3] with enabled
     * [TLSv1.3] gives TLSv1.2 disabled and TLSv1.3 enabled.
     */
    private List<Entry> buildList(String[] available, String[] enabled)
    {
        return Arrays.stream(available).map(n -> {
            Entry e = new Entry();
            e.name = n;
            e.enabled = (enabled != null) && Arrays.asList(enabled).contains(n);
            return e;
        }).collect(Collectors.toList());
    }
}
