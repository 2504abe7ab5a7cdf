/*
 * Holds the signed certificates from a response. getCert returns the first one whose usage
 * matches, or null when the list is null or nothing matches.
 */
package com.albenex.pss.manager.logic.ccvault.device.csr;

import com.albenex.pss.util.StringUtil;

import java.util.List;

public class CsrResponse {

  public List<SignedCert> certs;

  public SignedCert getCert(String usage) {
    if (certs != null) {
      for (SignedCert cert: certs) {
        if (StringUtil.areEqual(usage, cert.usage)) {
          return cert;
        }
      }
    }

    return null;
  }

}
