/*
 * Describes one Wi-Fi BSS seen by a device interface, with its mode, security, frequency and
 * signal, plus a settable event tag. Its identity is the reporting interface MAC, SSID and BSSID
 * together.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.util.DataEvent;

import java.io.Serializable;

public class WifiBSS  implements Serializable {
  private static final long serialVersionUID = 2623842183982708132L;
  private String interfaceMac; // Id of the interface that sent this info through.
  private WifiSSID ssid;
  private String bssid;
  private DataEvent event;
  private WifiMode mode;
  private WifiSecurity security;
  private int frequency;
  private int signal_mbm;
  
  protected WifiBSS(){}

  /**
   * Sums the same three fields that equals compares, so equal objects hash alike; all three must
   * be non-null here and in equals.
   */
  @Override
  public int hashCode() {
    return interfaceMac.hashCode() + ssid.hashCode() + bssid.hashCode();
  }
  
  /**
   * Mode, security, frequency and signal are left out, so two reports of the same BSS with new
   * readings are equal.
   */
  @Override
  public boolean equals(Object obj) {
    return obj == this || ((obj instanceof WifiBSS)
        && ((WifiBSS)obj).interfaceMac.equals(interfaceMac)
        && ((WifiBSS)obj).ssid.equals(ssid)
        && ((WifiBSS)obj).bssid.equals(bssid));
  }

  @Override
  public String toString() {
    return event + " " + interfaceMac + "/" + ssid + "/" + bssid;
  }
  
  public String getInterfaceMac() {
    return interfaceMac;
  }

  public WifiSSID getSsid() {
    return ssid;
  }
    
  public String getBssid() {
    return bssid;
  }
  
  public DataEvent getEvent() {
    return event;
  }
  
  public void setEvent(DataEvent event) {
    this.event = event;
  }
  
  public WifiMode getMode() {
    return mode;
  }

  public WifiSecurity getSecurity() {
    return security;
  }

  public int getFrequency() {
    return frequency;
  }

  public int getSignal_mbm() {
    return signal_mbm;
  }
}
