/*
 * Holds the certificate request URL and the certificates to request.
 */
package com.albenex.pss.manager.logic.ccvault.device.conf;

import java.util.List;

public class CsrParams implements Param {

  public String csrrequrl;
  public List<Cert> certs;

}
