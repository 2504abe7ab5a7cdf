package com.albenex.pss.manager.logic.ccvault.device.qr;

import com.albenex.pss.manager.logic.ccvault.device.conf.Param;

/**
 * The configuration URL held by a QR code; read from the whole object, so the field is named after
 * its key ("u").
 */
public class Url implements Param {

  public String u;

}
