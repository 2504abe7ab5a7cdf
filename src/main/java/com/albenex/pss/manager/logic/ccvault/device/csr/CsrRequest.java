/*
 * Builds the certificate signing request body, which is sent together with the device information.
 */
package com.albenex.pss.manager.logic.ccvault.device.csr;

import java.util.ArrayList;
import java.util.List;

public class CsrRequest {

  public List<CsrCert> csrreq;
  public DeviceInfo devinfo;

  protected CsrRequest() {
    // For GSON.
  }

  public CsrRequest(String tlsCsr, String signingCsr, DeviceInfo deviceInfo) {
    // Entries are added with tls first, then signing.
    csrreq = new ArrayList<>();
    csrreq.add(new CsrCert("tls", tlsCsr));
    csrreq.add(new CsrCert("signing", signingCsr));
    this.devinfo = deviceInfo;
  }

}
