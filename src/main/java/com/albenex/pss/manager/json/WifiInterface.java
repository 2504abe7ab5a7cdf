/*
 * Records the state of one Wi-Fi interface on a device, keyed by its MAC address; only the event
 * tag can change after construction.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.util.DataEvent;

import java.io.Serializable;

public class WifiInterface  implements Serializable {
  private static final long serialVersionUID = 915602431509721398L;
  private String mac;
  private DataEvent event;
  private boolean enabled;
  private WifiPowerMode powerMode;
  private boolean scanning;
  private WifiConnectionStatus connectionStatus;
  private WifiSSID ssid;
  
  /**
   * Leaves mac null; hashCode and equals need it set before use.
   */
  protected WifiInterface(){}
  public WifiInterface(String mac) {
    this.mac = mac;
  }
  
  /**
   * Identity rests on the MAC alone, so snapshots of the same interface with different enabled,
   * scanning or connection state are equal and hash alike.
   */
  @Override
  public int hashCode() {
    return mac.hashCode();
  }
  
  @Override
  public boolean equals(Object obj) {
    return obj == this || (obj instanceof WifiInterface && ((WifiInterface)obj).mac.equals(mac));
  }
  
  @Override
  public String toString() {
    return event + " " + mac;
  }
  
  public String getMac() {
    return mac;
  }
  
  public DataEvent getEvent() {
    return event;
  }
  
  public void setEvent(DataEvent event) {
    this.event = event;
  }
  
  public boolean isEnabled() {
    return enabled;
  }
  
  public WifiPowerMode getPowerMode() {
    return powerMode;
  }
  
  public boolean isScanning() {
    return scanning;
  }
  
  public WifiConnectionStatus getConnectionStatus() {
    return connectionStatus;
  }
  
  public WifiSSID getSsid() {
    return ssid;
  }
}
