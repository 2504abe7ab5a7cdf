package com.albenex.pss.manager.clientserver;

import com.albenex.pss.util.Log;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A host, port and SSL flag that a server listens on or a client connects to. An empty host (or
 * 0.0.0.0) means every address of this machine.
 */
public class ServerAddress implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log LOG = Log.makeLog();

    public final String host;
    public final int port;
    public final boolean useSsl;

    public ServerAddress(String host, int port, boolean useSsl) {
        this.host = host;
        this.port = port;
        this.useSsl = useSsl;
    }

    /**
     * True for a loopback host (127.x.x.x, ::1 or localhost).
     */
    public boolean isLocal() {
        if (host == null || host.isEmpty()) {
            return false;
        }
        return host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("::1")
                || host.equals("0:0:0:0:0:0:0:1");
    }

    /**
     * True when the address stands for every address of this machine.
     */
    public boolean isAnyAddress() {
        return host == null || host.trim().isEmpty() || host.equals("0.0.0.0") || host.equals("::")
                || host.equals("0:0:0:0:0:0:0:0");
    }

    /**
     * True when host and port are the same; the SSL flag is compared too when checkSsl is set.
     */
    public boolean sameAddress(ServerAddress other, boolean checkSsl) {
        if (other == null) {
            return false;
        }
        if (port != other.port || !Objects.equals(normalHost(), other.normalHost())) {
            return false;
        }
        return !checkSsl || useSsl == other.useSsl;
    }

    private String normalHost() {
        return host == null ? "" : host.trim().toLowerCase();
    }

    /**
     * The addresses of this machine's network interfaces that are up (loopback excluded), as text.
     */
    public static List<String> getAddresses() {
        List<String> addresses = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    addresses.add(address.getHostAddress());
                }
            }
        } catch (SocketException e) {
            LOG.warn("Cannot list the network interfaces: %s", e);
        }
        return addresses;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServerAddress)) {
            return false;
        }
        return sameAddress((ServerAddress) o, true);
    }

    @Override
    public int hashCode() {
        return Objects.hash(normalHost(), port, useSsl);
    }

    @Override
    public String toString() {
        return (useSsl ? "ssl://" : "") + (host == null ? "" : host) + ":" + port;
    }
}
