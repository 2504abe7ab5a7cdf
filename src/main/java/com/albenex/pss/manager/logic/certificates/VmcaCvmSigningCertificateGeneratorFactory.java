/*
 * Creates a new VmcaCvmSigningCertificateGenerator on each call from a validity duration, the VM
 * CA private key, a subject X500Name and an optional public web URI, forwarding them unchanged.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.create.VmcaCvmSigningCertificateGenerator;

import java.security.PrivateKey;
import java.time.Duration;

import org.bouncycastle.asn1.x500.X500Name;

public class VmcaCvmSigningCertificateGeneratorFactory {

  public VmcaCvmSigningCertificateGenerator get(Duration duration, PrivateKey vmCaPrivateKey,
      X500Name x500Name, String publicWebUriOrNull) {
    return new VmcaCvmSigningCertificateGenerator(duration, vmCaPrivateKey, x500Name, publicWebUriOrNull);
  }

}
