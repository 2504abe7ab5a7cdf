package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * The IPv4 configuration the server sends for one connection: the mode, the static settings (for
 * static mode) and, when the device serves addresses itself (access point mode), its DHCP server.
 */
public class Ipv4Configuration implements Serializable {
    private static final long serialVersionUID = 1L;

    public Ipv4Mode mode;
    public Ipv4Settings settings;
    public DhcpServerConfiguration dhcpServer;

    public Ipv4Configuration(Ipv4Mode mode) {
        this(mode, null, null);
    }

    public Ipv4Configuration(Ipv4Mode mode, Ipv4Settings settings, DhcpServerConfiguration dhcpServer) {
        this.mode = mode;
        this.settings = settings;
        this.dhcpServer = dhcpServer;
    }
}
