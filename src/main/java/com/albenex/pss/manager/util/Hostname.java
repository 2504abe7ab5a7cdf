package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The name of this host, and recognising the local host.
 */
public class Hostname {

    private static final Log LOG = Log.makeLog();

    /** The IPv4 loopback address, 127.0.0.1. */
    public static final InetAddress LOCALHOST_ADDRESS = loopback();

    private static InetAddress loopback() {
        try {
            return Inet4Address.getByAddress("localhost", new byte[] {127, 0, 0, 1});
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /** This host's name, or "localhost" if it can't be found. */
    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOG.warn("Can't find the host name: %s", e.getMessage());
            return "localhost";
        }
    }

    /** True for "localhost" and loopback addresses such as 127.0.0.1 and ::1. */
    public static boolean isLocalhost(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        if ("localhost".equalsIgnoreCase(host) || host.startsWith("127.") || "::1".equals(host) || "[::1]".equals(host)) {
            return true;
        }
        return false;
    }
}
