/*
 * Converts raw X.509 certificate bytes to PEM text via CertificateUtil.
 */
package com.albenex.pss.manager.logic.certificates;

public class X509PemEncoder {

  public String bytesToPem(byte[] x509CertificateBytes) {
    return CertificateUtil.certToPem(x509CertificateBytes);
  }

}
