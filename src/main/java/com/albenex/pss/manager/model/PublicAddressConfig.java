package com.albenex.pss.manager.model;

import com.albenex.pss.manager.clientserver.ServerAddress;

import java.io.Serializable;
import java.net.URI;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

/**
 * An address by which clients reach the server from outside (for example through a proxy), as a
 * URL, with the functions it is used for.
 */
public class PublicAddressConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String url;
    public Set<WebServerConfig.AddressFunction> functions = EnumSet.noneOf(WebServerConfig.AddressFunction.class);

    public PublicAddressConfig() {
    }

    /**
     * A new public address with a new id.
     */
    public static PublicAddressConfig create() {
        return create(UUID.randomUUID().toString());
    }

    public static PublicAddressConfig create(String id) {
        PublicAddressConfig ret = new PublicAddressConfig();
        ret.id = (id == null) ? UUID.randomUUID().toString() : id;
        return ret;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The host, port and SSL use of the URL; the port defaults to 443 for https and 80 otherwise.
     */
    public ServerAddress parse() {
        URI uri = URI.create(url.trim());
        boolean ssl = "https".equalsIgnoreCase(uri.getScheme()) || "wss".equalsIgnoreCase(uri.getScheme());
        int port = (uri.getPort() > 0) ? uri.getPort() : (ssl ? 443 : 80);
        return new ServerAddress(uri.getHost(), port, ssl);
    }

    @Override
    public String toString() {
        return url + " " + functions;
    }
}
