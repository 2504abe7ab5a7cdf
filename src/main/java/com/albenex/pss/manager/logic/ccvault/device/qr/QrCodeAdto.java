/*
 * Carries a QR code string as a single field.
 */
package com.albenex.pss.manager.logic.ccvault.device.qr;

public class QrCodeAdto {
  public String qrcode;
}
