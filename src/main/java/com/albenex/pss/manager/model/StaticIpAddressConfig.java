/*
 * Holds the five IPv4 addresses of a device's fixed network setup, compares configs by value, and
 * has a nested type that ties the class to a JSON column.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.net.Inet4Address;
import java.util.Objects;

/**
 * A fixed IPv4 network setup for a device: its address, netmask, gateway and two DNS servers.
 * Stored as JSON in the device row.
 */
public class StaticIpAddressConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Binds this class to a JSON column.
     */
    public static class StaticIpAddressConfigUserType extends JsonUserType<StaticIpAddressConfig> {
        public StaticIpAddressConfigUserType() {
            // Gives the generic base the concrete class, which its type parameter alone does not
            // carry at run time.
            super(StaticIpAddressConfig.class);
        }
    }

    /**
     * Each address field may be null, and each setter stores whatever it is given.
     */
    private Inet4Address ip;
    private Inet4Address mask;
    private Inet4Address gateway;
    private Inet4Address dnsServer1;
    private Inet4Address dnsServer2;

    /**
     * Leaves all five fields null until the setters fill them.
     */
    public StaticIpAddressConfig() {
    }

    public Inet4Address getIp() {
        return ip;
    }

    public void setIp(Inet4Address ip) {
        this.ip = ip;
    }

    public Inet4Address getMask() {
        return mask;
    }

    public void setMask(Inet4Address mask) {
        this.mask = mask;
    }

    public Inet4Address getGateway() {
        return gateway;
    }

    public void setGateway(Inet4Address gateway) {
        this.gateway = gateway;
    }

    public Inet4Address getDnsServer1() {
        return dnsServer1;
    }

    public void setDnsServer1(Inet4Address dnsServer1) {
        this.dnsServer1 = dnsServer1;
    }

    public Inet4Address getDnsServer2() {
        return dnsServer2;
    }

    public void setDnsServer2(Inet4Address dnsServer2) {
        this.dnsServer2 = dnsServer2;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when all five addresses match, where two nulls count as equal; null or
        // another class gives false.
        return obj instanceof StaticIpAddressConfig that && Objects.equals(ip, that.ip) && Objects.equals(mask, that.mask)
                && Objects.equals(gateway, that.gateway) && Objects.equals(dnsServer1, that.dnsServer1)
                && Objects.equals(dnsServer2, that.dnsServer2);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal configs share a hash code.
        return Objects.hash(ip, mask, gateway, dnsServer1, dnsServer2);
    }
}
