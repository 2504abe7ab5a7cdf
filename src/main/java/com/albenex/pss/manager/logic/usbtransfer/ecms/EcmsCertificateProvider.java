package com.albenex.pss.manager.logic.usbtransfer.ecms;

/**
 * Supplies the certificates the evidence management client (ECMS) is configured with.
 */
public interface EcmsCertificateProvider {

    /** The base64 DER form of the root (or below root) certificate the client trusts. */
    String getBase64EncodedRootCertificate() throws EcmsConfigGenerationException;

    /** Creates a client certificate and returns it with its private key as a base64 keystore protected by the password. */
    String getBase64EncodedClientCertificate(String password) throws EcmsConfigGenerationException;
}
