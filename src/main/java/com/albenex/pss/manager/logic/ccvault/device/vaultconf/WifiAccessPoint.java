/*
 * Describes one configured access point. The security constants are lowercase in code, are written
 * as "WPA2" or "None", and are read from either spelling.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

import com.google.gson.annotations.SerializedName;

public class WifiAccessPoint {

  public static enum SecurityType {
    @SerializedName(value="WPA2", alternate = {"wpa2"})
    wpa2,
    @SerializedName(value="None", alternate = {"none"})
    none;
  }

  public String ssid;
  public String password;
  public SecurityType security;
  public boolean hidden;

}
