/*
 * Converts a parsed X509Certificate to a PEM string by delegating to CertificateUtil.
 */
package com.albenex.pss.manager.logic.certificates;

import java.security.cert.X509Certificate;

public class X509ToPemEncoder {

  public String toPem(X509Certificate x509Certificate) {
    return CertificateUtil.certToPem(x509Certificate);
  }

}
