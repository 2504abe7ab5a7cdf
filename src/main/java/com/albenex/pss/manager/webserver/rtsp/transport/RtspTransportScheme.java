/*
 * Parses and builds values of the RTSP Transport header. parse splits the header at commas,
 * parseEntry reads each entry's semicolon-separated parameters into a new instance, and parsePair
 * turns a port or channel range into two numbers. The fluent setters fill in a reply, and toString
 * writes an instance back as a header value. The getters return what was parsed, with null for any
 * port or channel the entry did not carry.
 */
package com.albenex.pss.manager.webserver.rtsp.transport;

import java.util.Locale;

/**
 * One RTSP Transport header entry (RFC 2326 section 12.39): RTP over UDP with client and server
 * port pairs, or RTP interleaved in the RTSP connection (RTP/AVP/TCP) with its channel pair.
 */
public class RtspTransportScheme {
    /**
     * Set from the transport spec parameter (true for RTP/AVP/TCP) or by interleaved, and selects
     * the profile toString writes.
     */
    private boolean tcp;
    private boolean multicast;
    /**
     * Port and channel fields stay null when not given; parsePair and interleaved always set an
     * RTP/RTCP pair together, while clientRtpPort can be set alone.
     */
    private Integer clientRtpPort;
    private Integer clientRtcpPort;
    private Integer serverRtpPort;
    private Integer serverRtcpPort;
    private Integer interleavedRtp;
    private Integer interleavedRtcp;
    /**
     * Kept as text: a parsed value is stored as sent, and ssrc(int) stores eight hex digits.
     */
    private String ssrc;

    /**
     * The first entry of a Transport header (a client lists the ones it accepts, separated by
     * commas) that this server can serve, else the first entry; null for a missing header.
     */
    public static RtspTransportScheme parse(String header) {
        if (header == null) {
            return null;
        }
        RtspTransportScheme first = null;
        // Entries are tried in order and the first non-multicast one wins, so for
        // "RTP/AVP;multicast,RTP/AVP/TCP;interleaved=0-1" the TCP entry is returned; when all are
        // multicast the first is returned. An empty header yields one empty entry, which parses as
        // unicast UDP with no ports.
        for (String entry : header.split(",")) {
            RtspTransportScheme t = parseEntry(entry);
            if (first == null) {
                first = t;
            }
            if (!t.multicast) {
                return t;
            }
        }
        return first;
    }

    private static RtspTransportScheme parseEntry(String entry) {
        RtspTransportScheme t = new RtspTransportScheme();
        // Parameters apply left to right, so a repeated one keeps its last value; keys are matched
        // case-insensitively, values keep their case, and unknown keys such as unicast or ttl are
        // ignored.
        for (String param : entry.trim().split(";")) {
            String p = param.trim();
            int eq = p.indexOf('=');
            String key = (eq < 0 ? p : p.substring(0, eq)).toLowerCase(Locale.ROOT);
            // A parameter without '=' has a null value, which parsePair turns into two nulls.
            String value = eq < 0 ? null : p.substring(eq + 1).trim();
            Integer[] pair;
            switch (key) {
                case "multicast": t.multicast = true; break;
                case "client_port":
                    pair = parsePair(value);
                    t.clientRtpPort = pair[0];
                    t.clientRtcpPort = pair[1];
                    break;
                case "server_port":
                    pair = parsePair(value);
                    t.serverRtpPort = pair[0];
                    t.serverRtcpPort = pair[1];
                    break;
                case "interleaved":
                    pair = parsePair(value);
                    t.interleavedRtp = pair[0];
                    t.interleavedRtcp = pair[1];
                    break;
                case "ssrc": t.ssrc = value; break;
                default:
                    // The transport spec itself: RTP/AVP and RTP/AVP/UDP give UDP, RTP/AVP/TCP
                    // gives TCP.
                    if (key.toUpperCase(Locale.ROOT).startsWith("RTP/AVP")) {
                        t.tcp = key.toUpperCase(Locale.ROOT).endsWith("/TCP");
                    }
            }
        }
        return t;
    }

    /**
     * Reads "a-b" or "a": "8000-8001" gives 8000 and 8001, a lone "8000" also gives 8000 and 8001
     * as RTCP is taken as the next number, and text such as "x-y" gives two nulls instead of an
     * exception.
     */
    private static Integer[] parsePair(String value) {
        Integer[] pair = new Integer[2];
        if (value == null) {
            return pair;
        }
        try {
            String[] bits = value.split("-");
            pair[0] = Integer.parseInt(bits[0].trim());
            pair[1] = bits.length > 1 ? Integer.parseInt(bits[1].trim()) : pair[0] + 1;
        } catch (NumberFormatException e) {
            pair[0] = null;
            pair[1] = null;
        }
        return pair;
    }

    /**
     * Sets only the RTP port; toString writes the RTCP port as this plus one unless clientRtcpPort
     * is also set.
     */
    public RtspTransportScheme clientRtpPort(int port) {
        clientRtpPort = port;
        return this;
    }

    public RtspTransportScheme clientRtcpPort(int port) {
        clientRtcpPort = port;
        return this;
    }

    public RtspTransportScheme serverPorts(int rtpPort, int rtcpPort) {
        serverRtpPort = rtpPort;
        serverRtcpPort = rtcpPort;
        return this;
    }

    /**
     * Interleaving means RTP inside the RTSP connection, so the TCP profile is set here too.
     */
    public RtspTransportScheme interleaved(int rtpChannel, int rtcpChannel) {
        tcp = true;
        interleavedRtp = rtpChannel;
        interleavedRtcp = rtcpChannel;
        return this;
    }

    /**
     * Eight uppercase hex digits with leading zeros: 255 becomes 000000FF and -1 becomes FFFFFFFF.
     */
    public RtspTransportScheme ssrc(int value) {
        ssrc = String.format("%08X", value);
        return this;
    }

    public boolean isTcp() {
        return tcp;
    }

    public boolean isMulticast() {
        return multicast;
    }

    public Integer getClientRtpPort() {
        return clientRtpPort;
    }

    public Integer getClientRtcpPort() {
        return clientRtcpPort;
    }

    public Integer getServerRtpPort() {
        return serverRtpPort;
    }

    public Integer getServerRtcpPort() {
        return serverRtcpPort;
    }

    public Integer getInterleavedRtp() {
        return interleavedRtp;
    }

    public Integer getInterleavedRtcp() {
        return interleavedRtcp;
    }

    /** The header value. */
    @Override
    public String toString() {
        // Starts with the profile and unicast or multicast, then only the parameters present; e.g.
        // interleaved(0, 1) gives "RTP/AVP/TCP;unicast;interleaved=0-1", and client port 5000
        // without an RTCP port adds client_port=5000-5001.
        StringBuilder sb = new StringBuilder(tcp ? "RTP/AVP/TCP" : "RTP/AVP");
        sb.append(multicast ? ";multicast" : ";unicast");
        if (interleavedRtp != null) {
            sb.append(";interleaved=").append(interleavedRtp).append('-').append(interleavedRtcp);
        }
        if (clientRtpPort != null) {
            sb.append(";client_port=").append(clientRtpPort).append('-').append(clientRtcpPort == null ? clientRtpPort + 1 : clientRtcpPort);
        }
        if (serverRtpPort != null) {
            sb.append(";server_port=").append(serverRtpPort).append('-').append(serverRtcpPort == null ? serverRtpPort + 1 : serverRtcpPort);
        }
        if (ssrc != null) {
            sb.append(";ssrc=").append(ssrc);
        }
        return sb.toString();
    }
}
