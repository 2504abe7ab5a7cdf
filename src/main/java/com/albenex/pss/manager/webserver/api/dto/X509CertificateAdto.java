/*
 * Carries a list of certificate strings with a private key, its algorithm and a thumbprint; the
 * key is tagged for JSON redaction.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.metadata.JsonRedact;

import java.util.List;

public class X509CertificateAdto {
  public List<String> certificates;
  public String privateKeyAlgorithm;
  @JsonRedact
  public String privateKey;
  public String thumbprint;

  @Override
  public String toString() {
    // Prints <redacted> for a set key and null otherwise.
    return "X509CertificateAdto{" +
        "certificates=" + certificates +
        ", privateKeyAlgorithm='" + privateKeyAlgorithm + '\'' +
        ", privateKey='" + (privateKey != null ? "<redacted>" : null) + '\'' +
        ", thumbprint='" + thumbprint + '\'' +
        '}';
  }
}
