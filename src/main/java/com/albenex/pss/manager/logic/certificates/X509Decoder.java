/*
 * Decodes a stored certificate's bytes into an X509Certificate, turning any
 * GeneralSecurityException into a logged CertificateSigningException whose message carries the
 * cause, so signing callers handle one failure type.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public class X509Decoder {

  private static final Log LOG = Log.makeLog();

  public X509Certificate decode(StoredCertificate source) throws CertificateLogic.CertificateSigningException {
    try {
      return CertificateUtil.decodeCert(source.getCertificate());
    } catch (GeneralSecurityException e) {
      LOG.error(e, "Failed to decode issuer certificate");
      throw new CertificateLogic.CertificateSigningException("Failed to decode issuer certificate: " + e.getMessage());
    }
  }

}
