/*
 * Pairs a usage label with the certificate text issued for it.
 */
package com.albenex.pss.manager.logic.ccvault.device.csr;

public class SignedCert {

  public String usage;
  public String cert;

}
