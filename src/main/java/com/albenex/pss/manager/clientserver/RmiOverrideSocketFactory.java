package com.albenex.pss.manager.clientserver;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The RMI socket factory of the service and its local clients. Client sockets to a port can be
 * redirected to a fixed host (the stubs the service hands out may name a host the client cannot
 * reach), and all sockets can be switched to SSL. Server sockets bind to the given address, or to
 * every address when it is null.
 */
public class RmiOverrideSocketFactory implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable {

    private static final long serialVersionUID = 1L;

    private final String bindHost;
    private final Map<Integer, String> clientRedirects = new ConcurrentHashMap<>();
    private volatile boolean useSsl;

    public RmiOverrideSocketFactory(String bindHost) {
        this.bindHost = bindHost;
    }

    /**
     * Forgets every client redirect.
     */
    public void clearOverrides() {
        clientRedirects.clear();
    }

    /**
     * Client sockets to the port go to the host, whatever host the caller names.
     */
    public void addClientSocketRedirect(int port, String host) {
        clientRedirects.put(port, host);
    }

    /**
     * Switches new sockets to or from SSL; fails if the default SSL context cannot be had.
     */
    public void setUseSsl(boolean useSsl) throws Exception {
        if (useSsl) {
            // fails here, before any connection, when SSL is not set up
            javax.net.ssl.SSLContext.getDefault();
        }
        this.useSsl = useSsl;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        String target = clientRedirects.getOrDefault(port, host);
        if (useSsl) {
            return SSLSocketFactory.getDefault().createSocket(target, port);
        }
        return new Socket(target, port);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        InetAddress bindAddress = bindHost == null || bindHost.isEmpty() ? null : InetAddress.getByName(bindHost);
        if (useSsl) {
            return SSLServerSocketFactory.getDefault().createServerSocket(port, 50, bindAddress);
        }
        return new ServerSocket(port, 50, bindAddress);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RmiOverrideSocketFactory && ((RmiOverrideSocketFactory) o).useSsl == useSsl
                && java.util.Objects.equals(((RmiOverrideSocketFactory) o).bindHost, bindHost);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(bindHost, useSsl);
    }
}
