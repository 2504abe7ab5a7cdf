/*
 * Holds a network interface's MAC bytes, their dash-separated text and a sorted set of addresses,
 * and derives altered MAC bytes from an index. Interfaces order by MAC text and addresses by the
 * hex text of their IPv4 bytes.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.util.Ipv4Util;
import com.albenex.pss.util.StringUtil;

import java.util.Set;
import java.util.TreeSet;

public class RtspNetworkInterface implements Comparable<RtspNetworkInterface> {

    public static class Addr implements Comparable<Addr> {

        public Addr(String address) {
            this.address = address;
        }

        String mac;
        String address;

        @Override
        public int compareTo(Addr o) {
            // TreeSet uses this comparison for equality, so two Addr objects with the same address
            // count as one element whatever their mac.
            String myAddress = StringUtil.toHex(Ipv4Util.toIPv4AddressBytes(address));
            return myAddress.compareTo(StringUtil.toHex(Ipv4Util.toIPv4AddressBytes(o.address)));
        }

    }

    byte[] mac;
    String macAddress;

    Set<Addr> addresses;

    public RtspNetworkInterface(byte[] mac) {
        this.mac = mac.clone();
        this.macAddress = StringUtil.toMac(mac, "-");
        addresses = new TreeSet<Addr>();
    }

    /**
     * Example: index 250 adds 1 to byte 1, 2 to byte 2 and 51 to byte 3; byte arithmetic wraps
     * past 255.
     */
    public byte[] rotate(int index) {
        byte[] rotated = mac.clone();

        rotated[1] += 1 + (index / 40000);
        rotated[2] += 1 + (index / 200);
        rotated[3] += 1 + (index % 200);

        return rotated;
    }

    @Override
    public int compareTo(RtspNetworkInterface o) {
        return macAddress.compareTo(o.macAddress);
    }
}
