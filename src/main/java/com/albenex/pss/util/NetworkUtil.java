package com.albenex.pss.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network facts of this computer.
 */
public class NetworkUtil {

    /**
     * The IPv4 address that services are offered on: the first site-local address of an
     * interface that is up, else the first other non-loopback one, else 127.0.0.1.
     */
    public static String getPreferredBaseAddress() throws SocketException {
        String other = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
                    if (a.isSiteLocalAddress()) {
                        return a.getHostAddress();
                    }
                    if (other == null) {
                        other = a.getHostAddress();
                    }
                }
            }
        }
        return other != null ? other : "127.0.0.1";
    }
}
