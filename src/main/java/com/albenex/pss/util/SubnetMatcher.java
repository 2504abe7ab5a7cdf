package com.albenex.pss.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether an IP address lies in one of a set of subnets, each written in CIDR form
 * ("10.1.0.0/16", "fd00::/8") or as a single address. Subnets in the text may be separated by
 * ';' or whitespace.
 */
public class SubnetMatcher {

    private final List<Subnet> subnets;

    private SubnetMatcher(List<Subnet> subnets) {
        this.subnets = subnets;
    }

    /**
     * Parses the subnets; throws NumberFormatException for text that is not an IP address or
     * prefix length (host names are not looked up).
     */
    public static SubnetMatcher forSubnets(String text) {
        List<Subnet> subnets = new ArrayList<>();
        if (text != null) {
            for (String part : text.trim().split("[;\\s]+")) {
                if (!part.isEmpty()) {
                    subnets.add(Subnet.parse(part));
                }
            }
        }
        return new SubnetMatcher(subnets);
    }

    /**
     * True when the address (an IP literal) is in one of the subnets; false for anything else.
     */
    public boolean matches(String address) {
        if (address == null) {
            return false;
        }
        byte[] bytes;
        try {
            bytes = literalBytes(address.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        return matches(bytes);
    }

    public boolean matches(InetAddress address) {
        return address != null && matches(address.getAddress());
    }

    private boolean matches(byte[] bytes) {
        for (Subnet subnet : subnets) {
            if (subnet.contains(bytes)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return subnets.toString();
    }

    /**
     * The bytes of an IPv4 or IPv6 literal, without any name lookup. An IPv4-mapped IPv6 address
     * comes back as its 4 IPv4 bytes.
     */
    private static byte[] literalBytes(String text) {
        String literal = text.startsWith("[") && text.endsWith("]") ? text.substring(1, text.length() - 1) : text;
        boolean ipv4 = literal.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        boolean ipv6 = literal.contains(":") && literal.matches("[0-9A-Fa-f:.%\\w]+");
        if (!ipv4 && !ipv6) {
            throw new NumberFormatException("Not an IP address: " + text);
        }
        try {
            // a literal is parsed without a lookup
            return InetAddress.getByName(literal).getAddress();
        } catch (UnknownHostException e) {
            throw new NumberFormatException("Not an IP address: " + text);
        }
    }

    private static final class Subnet {
        private final byte[] network;
        private final int prefixLength;
        private final String text;

        private Subnet(byte[] network, int prefixLength, String text) {
            this.network = network;
            this.prefixLength = prefixLength;
            this.text = text;
        }

        static Subnet parse(String text) {
            int slash = text.indexOf('/');
            byte[] address = literalBytes(slash < 0 ? text : text.substring(0, slash));
            int bits = address.length * 8;
            int prefix = slash < 0 ? bits : Integer.parseInt(text.substring(slash + 1));
            if (prefix < 0 || prefix > bits) {
                throw new NumberFormatException("Bad prefix length in " + text);
            }
            return new Subnet(address, prefix, text);
        }

        boolean contains(byte[] address) {
            if (address.length != network.length) {
                return false;
            }
            int fullBytes = prefixLength / 8;
            for (int i = 0; i < fullBytes; i++) {
                if (address[i] != network[i]) {
                    return false;
                }
            }
            int remainingBits = prefixLength % 8;
            if (remainingBits == 0) {
                return true;
            }
            int mask = (0xFF << (8 - remainingBits)) & 0xFF;
            return (address[fullBytes] & mask) == (network[fullBytes] & mask);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
