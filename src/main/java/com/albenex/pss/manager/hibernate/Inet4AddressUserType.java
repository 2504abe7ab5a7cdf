package com.albenex.pss.manager.hibernate;

import java.net.Inet4Address;

/**
 * Conversion of IPv4 addresses to the integers that integer address columns hold.
 */
public class Inet4AddressUserType {

    private Inet4AddressUserType() {
    }

    /** The address as a 32-bit integer, first octet in the high byte. */
    public static int addressToInt(Inet4Address address) {
        byte[] b = address.getAddress();
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }
}
