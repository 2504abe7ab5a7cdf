/*
 * Serializable DHCP server settings kept in public fields, with a factory that fills them for
 * access-point mode.
 */
package com.albenex.pss.manager.json;

import java.io.Serializable;

public class DhcpServerConfiguration implements Serializable {

   private static final long serialVersionUID = -8715586008660514800L;

   public static String DEFAULT_DHCP_RANGE_START = "192.168.42.10";
   public static String DEFAULT_DHCP_RANGE_END = "192.168.42.19";

   public boolean en;
   public String start;
   public String end;
   public String subnet;
   public String router;
   public String dns1;
   public String dns2;


   /**
    * Enables the server with the default lease range, a /24 netmask and a fixed router address;
    * dns1 and dns2 stay null.
    */
   public static DhcpServerConfiguration forAccessPointMode() {
      DhcpServerConfiguration dhcpServerConfig = new DhcpServerConfiguration();
      dhcpServerConfig.en = true;
      dhcpServerConfig.start = DEFAULT_DHCP_RANGE_START;
      dhcpServerConfig.end = DEFAULT_DHCP_RANGE_END;
      dhcpServerConfig.subnet = "255.255.255.0";
      dhcpServerConfig.router = "192.168.42.1";
      return dhcpServerConfig;
   }
}
