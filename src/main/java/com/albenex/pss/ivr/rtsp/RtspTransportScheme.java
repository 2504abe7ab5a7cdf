package com.albenex.pss.ivr.rtsp;

/**
 * The Transport header of an RTSP SETUP (RFC 2326 section 12.39) for unicast RTP over UDP: the
 * client's RTP and RTCP ports in the request, and the server's in the response.
 */
public class RtspTransportScheme {
    private Integer clientRtpPort;
    private Integer clientRtcpPort;
    private Integer serverRtpPort;
    private Integer serverRtcpPort;

    public RtspTransportScheme clientRtpPort(int port) {
        clientRtpPort = port;
        return this;
    }

    public RtspTransportScheme clientRtcpPort(int port) {
        clientRtcpPort = port;
        return this;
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

    /**
     * Reads a Transport header such as "RTP/AVP;unicast;client_port=4588-4589;server_port=6256-6257".
     * Only the first of several comma-separated transports is read; a missing or bad port range
     * leaves its ports null.
     */
    public static RtspTransportScheme parse(String header) {
        RtspTransportScheme t = new RtspTransportScheme();
        if (header == null) {
            return t;
        }
        String first = header.split(",")[0];
        for (String param : first.split(";")) {
            String p = param.trim();
            if (p.startsWith("client_port=")) {
                Integer[] ports = parsePorts(p.substring(12));
                t.clientRtpPort = ports[0];
                t.clientRtcpPort = ports[1];
            } else if (p.startsWith("server_port=")) {
                Integer[] ports = parsePorts(p.substring(12));
                t.serverRtpPort = ports[0];
                t.serverRtcpPort = ports[1];
            }
        }
        return t;
    }

    private static Integer[] parsePorts(String range) {
        Integer[] ports = new Integer[2];
        String[] bits = range.split("-");
        try {
            ports[0] = Integer.valueOf(bits[0].trim());
            if (bits.length > 1) {
                ports[1] = Integer.valueOf(bits[1].trim());
            }
        } catch (NumberFormatException e) {
            // left null
        }
        return ports;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RTP/AVP;unicast");
        if (clientRtpPort != null) {
            sb.append(";client_port=").append(clientRtpPort);
            if (clientRtcpPort != null) {
                sb.append('-').append(clientRtcpPort);
            }
        }
        if (serverRtpPort != null) {
            sb.append(";server_port=").append(serverRtpPort);
            if (serverRtcpPort != null) {
                sb.append('-').append(serverRtcpPort);
            }
        }
        return sb.toString();
    }
}
