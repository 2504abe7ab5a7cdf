/*
 * Pairs a certificate usage label with its signing request text.
 */
package com.albenex.pss.manager.logic.ccvault.device.csr;

public class CsrCert {

  public String usage;
  public String csr;

  protected CsrCert() {
    // For GSON.
  }

  public CsrCert(String usage, String csr) {
    this.usage = usage;
    this.csr = csr;
  }

}
