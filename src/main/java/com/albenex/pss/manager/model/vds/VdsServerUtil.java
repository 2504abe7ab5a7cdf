package com.albenex.pss.manager.model.vds;

import com.albenex.pss.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Helpers for the web server's addresses.
 */
public final class VdsServerUtil {
    private static final Log LOG = Log.makeLog();

    private VdsServerUtil() {
    }

    /**
     * A host name by which others can probably reach this server: the listen host when it names a
     * single interface, otherwise the first IPv4 address of an interface that is up and not a
     * loopback, otherwise the machine's host name.
     */
    public static String guessPublicHost(String listenHost) {
        if (listenHost != null && !listenHost.isBlank() && !"0.0.0.0".equals(listenHost.trim())) {
            return listenHost.trim();
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            LOG.warn("Cannot list network interfaces: %s", e.getMessage());
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
