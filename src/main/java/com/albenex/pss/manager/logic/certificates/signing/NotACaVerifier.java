/*
 * Rejects a signing request whose basic constraints extension sets the CA flag. A request without
 * extensions, or without that extension, passes unchecked.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;

import java.security.GeneralSecurityException;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Refuses a CSR that asks to be a certificate authority (basic constraints with CA set).
 */
public class NotACaVerifier {

    public void verify(PKCS10CertificationRequest csr) throws CertificateLogic.CertificateSigningException {
        try {
            Extensions extensions = CertificateUtil.getExtensionsFromCsr(csr);
            if (extensions == null) {
                return;
            }
            Extension ext = extensions.getExtension(Extension.basicConstraints);
            // getInstance throws IllegalArgumentException for a malformed constraints value, and
            // the catch turns that into a signing exception, so an unreadable constraint also
            // rejects the request.
            if (ext != null && BasicConstraints.getInstance(ext.getParsedValue()).isCA()) {
                throw new CertificateLogic.CertificateSigningException("Certificate signing request asks for a CA certificate");
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CertificateLogic.CertificateSigningException("Failed to read extensions from CSR", e);
        }
    }
}
