/*
 * Holds Wi-Fi settings from a QR code; the password, keys and country fields use the short JSON
 * keys p, k and co.
 */
package com.albenex.pss.manager.logic.ccvault.device.qr;

import com.albenex.pss.manager.logic.ccvault.device.conf.Param;
import com.google.gson.annotations.SerializedName;

public class Wifi implements Param {
  public String ssid;
  @SerializedName("p")
  public String password;
  @SerializedName("k")
  public String keys;
  @SerializedName("co")
  public String country;
}
