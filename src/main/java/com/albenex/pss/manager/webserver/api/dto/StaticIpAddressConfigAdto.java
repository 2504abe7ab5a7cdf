/*
 * Holds a static IPv4 configuration copied from StaticIpAddressConfig: address, netmask, gateway
 * and two DNS servers. Equality is value-based over those five addresses.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.StaticIpAddressConfig;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.Inet4Address;
import java.util.Objects;

public class StaticIpAddressConfigAdto {

   @Schema(description = "IP address")
   public Inet4Address ip;

   @Schema(description = "Netmask")
   public Inet4Address mask;

   @Schema(description = "Network gateway")
   public Inet4Address gateway;

   @Schema(description = "Network DNS server 1")
   public Inet4Address dnsServer1;

   @Schema(description = "Network DNS server 2")
   public Inet4Address dnsServer2;

   public StaticIpAddressConfigAdto() {}

   public StaticIpAddressConfigAdto(StaticIpAddressConfig config) {
      ip = config.getIp();
      mask = config.getMask();
      gateway = config.getGateway();
      dnsServer1 = config.getDnsServer1();
      dnsServer2 = config.getDnsServer2();
   }

   /**
    * Equality requires the exact same class, so a subclass instance never equals a base instance.
    * It then compares each address with ObjectUtil.areEqual and stops at the first mismatch.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      StaticIpAddressConfigAdto other = (StaticIpAddressConfigAdto) obj;
      if (!ObjectUtil.areEqual(ip, other.ip)) return false;
      if (!ObjectUtil.areEqual(mask, other.mask)) return false;
      if (!ObjectUtil.areEqual(gateway, other.gateway)) return false;
      if (!ObjectUtil.areEqual(dnsServer1, other.dnsServer1)) return false;
      if (!ObjectUtil.areEqual(dnsServer2, other.dnsServer2)) return false;
      return true;
   }

   /**
    * Hashes the same five fields that equals compares, so equal configs hash alike; Objects.hash
    * accepts null fields.
    */
   @Override
   public int hashCode() {
      return Objects.hash(ip, mask, gateway, dnsServer1, dnsServer2);
   }
}
