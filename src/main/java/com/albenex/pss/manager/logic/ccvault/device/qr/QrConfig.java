/*
 * Holds the parameters decoded from a QR code and returns the first Locale, Wifi or Url entry
 * found by scanning the list in order. Each getter returns null when the list is null or has no
 * entry of that type.
 */
package com.albenex.pss.manager.logic.ccvault.device.qr;

import com.albenex.pss.manager.logic.ccvault.device.conf.Param;

import java.util.List;

public class QrConfig {

  public List<Param> qr;

  public String getLocale() {
    if (qr != null) {
      for (Param param: qr) {
        if (param instanceof Locale) {
          return ((Locale) param).locale;
        }
      }
    }

    return null;
  }

  public Wifi getWifi() {
    if (qr != null) {
      for (Param param: qr) {
        if (param instanceof Wifi) {
          return (Wifi) param;
        }
      }
    }

    return null;
  }

  public String getUrl() {
    if (qr != null) {
      for(Param param: qr) {
        if (param instanceof Url) {
          return ((Url) param).u;
        }
      }
    }

    return null;
  }

}
