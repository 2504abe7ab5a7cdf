/*
 * Builds a VmAppClientCertificateGenerator from an issuer's stored certificate and private key, a
 * subject X500Name and an optional public web URI, passing all four through unchanged on each
 * call.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.create.VmAppClientCertificateGenerator;
import com.albenex.pss.manager.model.security.StoredCertificate;

import java.security.PrivateKey;

import org.bouncycastle.asn1.x500.X500Name;

public class VmCaClientCertificateGeneratorFactory {

  public VmAppClientCertificateGenerator get(StoredCertificate issuerStoredCertificate, PrivateKey issuerPrivateKey,
      X500Name x500Name, String publicWebUriOrNull) {
    return new VmAppClientCertificateGenerator(issuerStoredCertificate, issuerPrivateKey, x500Name, publicWebUriOrNull);
  }

}
