package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * IPv4 settings of an interface, as dotted-quad strings: address, mask, gateway and two DNS
 * servers. A device reports them in its IP status; the server sends them for static addressing.
 */
public class Ipv4Settings implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ip;
    private String mask;
    private String gateway;
    private String dnsServer1;
    private String dnsServer2;

    /** Settings with nothing set yet. */
    public static Ipv4Settings defaultSettings() {
        return new Ipv4Settings();
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getDnsServer1() {
        return dnsServer1;
    }

    public void setDnsServer1(String dnsServer1) {
        this.dnsServer1 = dnsServer1;
    }

    public String getDnsServer2() {
        return dnsServer2;
    }

    public void setDnsServer2(String dnsServer2) {
        this.dnsServer2 = dnsServer2;
    }

    @Override
    public String toString() {
        return ip + "/" + mask + " gw " + gateway;
    }
}
