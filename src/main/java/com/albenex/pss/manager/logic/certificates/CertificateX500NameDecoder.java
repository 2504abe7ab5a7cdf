/*
 * Decodes the encoded certificate and converts its subject principal to a Bouncy Castle X500Name.
 */
package com.albenex.pss.manager.logic.certificates;

import java.security.GeneralSecurityException;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * Reads the subject name of an encoded certificate.
 */
public class CertificateX500NameDecoder {

    /**
     * Decoding errors pass to the caller unchanged, since nothing here catches them.
     */
    public X500Name decode(byte[] certificate) throws GeneralSecurityException {
        return CertificateUtil.convertX500PrincipalToX500Name(CertificateUtil.decodeCert(certificate).getSubjectX500Principal());
    }
}
