package com.albenex.pss.manager.config;

/**
 * A static IPv4 configuration (dotted decimal addresses); a null ip means the address is
 * obtained automatically.
 */
public class StaticIpAddressConfigCdto {
    public String ip;
    public String mask;
    public String gateway;
    public String dnsServer1;
    public String dnsServer2;
}
