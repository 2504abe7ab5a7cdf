/*
 * Holds the locale string parsed from a QR configuration.
 */
package com.albenex.pss.manager.logic.ccvault.device.qr;

import com.albenex.pss.manager.logic.ccvault.device.conf.Param;

public class Locale implements Param {
  public String locale;
}
