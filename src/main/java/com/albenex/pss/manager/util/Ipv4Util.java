package com.albenex.pss.manager.util;

import com.albenex.pss.util.StringUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 address helpers: checking and parsing dotted decimal text (without any name lookup),
 * CIDR notation and network names.
 */
public class Ipv4Util {

    /** True if the text is a dotted decimal IPv4 address, such as "192.168.0.1". */
    public static boolean isIPv4Address(String text) {
        return text != null && parseBytes(text.trim(), false) != null;
    }

    /**
     * The four bytes of a dotted decimal IPv4 address.
     * @throws IllegalArgumentException if the text is not one
     */
    public static byte[] toIPv4AddressBytes(String text) {
        byte[] bytes = text == null ? null : parseBytes(text.trim(), false);
        if (bytes == null) {
            throw new IllegalArgumentException("Not an IPv4 address: " + text);
        }
        return bytes;
    }

    /**
     * Parses a dotted decimal IPv4 address.
     * @param allowEmpty give null for empty text instead of failing
     * @param strict reject parts written with leading zeros (such as "010"), which some readers take as octal
     */
    public static Inet4Address parseIPv4Address(String text, boolean allowEmpty, boolean strict) throws StringUtil.IpAddressParseException {
        if (StringUtil.isBlank(text)) {
            if (allowEmpty) {
                return null;
            }
            throw new StringUtil.IpAddressParseException("Empty IPv4 address");
        }
        byte[] bytes = parseBytes(text.trim(), strict);
        if (bytes == null) {
            throw new StringUtil.IpAddressParseException("Not an IPv4 address: " + text);
        }
        try {
            return (Inet4Address) InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new StringUtil.IpAddressParseException("Not an IPv4 address: " + text, e);
        }
    }

    private static byte[] parseBytes(String text, boolean strict) {
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            String p = parts[i];
            if (p.isEmpty() || p.length() > 3 || !p.chars().allMatch(Character::isDigit)) {
                return null;
            }
            if (strict && p.length() > 1 && p.charAt(0) == '0') {
                return null;
            }
            int v = Integer.parseInt(p);
            if (v > 255) {
                return null;
            }
            bytes[i] = (byte) v;
        }
        return bytes;
    }

    /**
     * The address in CIDR notation: "a.b.c.d/n" is checked and kept, a plain address gets "/32".
     * @throws IllegalArgumentException if the address or prefix length is not valid
     */
    public static String convertToCidr(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No IPv4 address");
        }
        String t = text.trim();
        int slash = t.indexOf('/');
        String address = slash < 0 ? t : t.substring(0, slash);
        int prefix = 32;
        if (slash >= 0) {
            try {
                prefix = Integer.parseInt(t.substring(slash + 1));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad prefix length in " + text);
            }
            if (prefix < 0 || prefix > 32) {
                throw new IllegalArgumentException("Bad prefix length in " + text);
            }
        }
        if (!isIPv4Address(address)) {
            throw new IllegalArgumentException("Not an IPv4 address: " + text);
        }
        return address + "/" + prefix;
    }

    /**
     * The name of the network that an address belongs to, as "network/prefix" (such as
     * "192.168.1.0/24"); null for an address that is not IPv4.
     */
    public static String getNetworkName(byte[] address, int prefixLength) {
        if (address == null || address.length != 4 || prefixLength < 0 || prefixLength > 32) {
            return null;
        }
        int value = ((address[0] & 0xff) << 24) | ((address[1] & 0xff) << 16) | ((address[2] & 0xff) << 8) | (address[3] & 0xff);
        int mask = prefixLength == 0 ? 0 : -1 << (32 - prefixLength);
        int network = value & mask;
        return ((network >>> 24) & 0xff) + "." + ((network >>> 16) & 0xff) + "." + ((network >>> 8) & 0xff) + "."
                + (network & 0xff) + "/" + prefixLength;
    }
}
