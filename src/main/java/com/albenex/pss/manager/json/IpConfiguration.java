package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * The IPv4 configuration of one connection.
 */
public class IpConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    public ConnectionHandle connection;
    public Ipv4Configuration ipv4;

    public IpConfiguration(ConnectionHandle connection, Ipv4Configuration ipv4) {
        this.connection = connection;
        this.ipv4 = ipv4;
    }

    /**
     * For a device that is the access point: its address is the router address of the DHCP range
     * it serves ({@link DhcpServerConfiguration#forAccessPointMode()}), with that subnet mask.
     */
    public static Ipv4Configuration forAccessPointMode() {
        DhcpServerConfiguration dhcp = DhcpServerConfiguration.forAccessPointMode();
        Ipv4Settings settings = Ipv4Settings.defaultSettings();
        settings.setIp(dhcp.router);
        settings.setMask(dhcp.subnet);
        return new Ipv4Configuration(Ipv4Mode.static_, settings, dhcp);
    }
}
