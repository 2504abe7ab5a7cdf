/*
 * Holds the allowed Wi-Fi access points and flags for in-car Wi-Fi configuration and uploads.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

import java.util.List;

public class NetworkPolicy {

  public List<WifiAccessPoint> wifiAccessPoints;
  public boolean allowIncarWifiConfig;
  public boolean autoUploadAtBase;
  public boolean allowLanUpload;

}
